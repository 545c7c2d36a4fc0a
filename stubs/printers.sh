#!/usr/bin/env bash
# Stand-in for the member's printers (a device, not rebuilt): CUPS with two PDF printers.
# Each page printed on either lands as a PDF file in the printing user's ~/PDF/.
set -e
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || [ ! -e /usr/lib/cups/backend/cups-pdf ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups cups-bsd printer-driver-cups-pdf >/dev/null
fi
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 1 30); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 1; done
for printer in PDF_Printer_1 PDF_Printer_2; do
	lpadmin -p "$printer" -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
done
lpstat -p
