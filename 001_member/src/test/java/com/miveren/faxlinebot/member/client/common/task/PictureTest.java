/*
 * Drives one logged-in client through pictures pushed by the member service. It checks that each
 * picture is downloaded, recorded in the database, counted in the labels and tables, and then
 * printed. The setup serves one PNG over HTTPS, copies the print task's log lines into printedOn,
 * and logs in with two friends. The ordered steps then share that client, its database file and
 * the pic folder. Each step relies on what the previous one left: the first picture stays
 * unprinted until step four unpauses printing, and step five counts on it being printed already.
 */
package com.miveren.faxlinebot.member.client.common.task;

import static com.miveren.faxlinebot.member.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.miveren.faxlinebot.member.client.ClientTestSupport.MemberService;
import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import javafx.scene.control.ComboBox;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Pictures pushed by the member service, downloaded over HTTPS, recorded, and printed by the print
 * checker on the CUPS PDF printers of stubs/printers.sh. One logged-in client, steps in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PictureTest {

	/**
	 * Every step uses this one instance: replies are queued on it before the client asks for them,
	 * and send pushes commands to the client.
	 */
	static MemberService service;
	/**
	 * Holds one "name #serial" entry per print, parsed from the print task's log. It is
	 * copy-on-write because the appender adds entries on whatever thread logs, while the test
	 * thread reads and clears the list.
	 */
	static final List<String> printedOn = new CopyOnWriteArrayList<String>();

	@BeforeAll
	static void logIn() throws Exception {
		// Starting with no database file and no pic folder makes the counters and the first table
		// row belong to this run alone.
		new File("FaxLinebotMember.db").delete();
		FileUtils.deleteDirectory(new File("pic"));
		Files.createDirectories(Path.of("served"));
		// A blank 120 by 160 RGB image is the only file served; step one compares its bytes with
		// the downloaded copy.
		ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "png", new File("served/fax.png"));
		httpsServer(8443, Path.of("served"));
		// Printing is observed through the print task's log rather than through the printers, and
		// only messages holding the printer-name label are kept.
		Logger.getLogger(PrintImageDocumentOperatorTask.class).addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				String message = event.getRenderedMessage();
				if (message.contains("打印機名稱:")) {
					// The regex keeps the word after each of the two labels, so a message naming
					// PDF_Printer_1 with serial 1 becomes "PDF_Printer_1 #1".
					printedOn.add(message.replaceAll(".*打印機名稱:(\\S+).*序號:(\\S+).*", "$1 #$2"));
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		startFx();
		service = new MemberService().start();
		// Replies are queued before the client starts, so the login and friend-list requests it
		// sends first find an answer waiting.
		service.reply("memberLogin", 1, loginData(LocalDate.now().toString(), "3", friends("U1", "Amy", "U2", "Bob")));
		service.reply("lineFriendsListUpdate", 1, new JSONObject().put("friends_list", friends("U1", "Amy", "U2", "Bob")));
		startClientAndLogIn(service, 2);
	}

	/**
	 * Pushes a linePicPush command as the service would. The file is fetched by name from the
	 * HTTPS server and saved as uuid.png. no also becomes the minute digit of the timestamp, so it
	 * must be a single digit.
	 */
	static void push(String file, String uuid, String no, String sender) throws Exception {
		service.send(new JSONObject().put("command", "linePicPush").put("status", 1).put("data", new JSONObject()
				.put("url", "https://pic.updates.example:8443/" + file).put("file_name", uuid + ".png").put("uuid", uuid)
				.put("pic_no", no).put("sender_name", sender).put("timestamp", "2026-12-15 10:0" + no + ":00")));
	}

	/**
	 * Reads the downloaded, not-printed and printed labels on the FX thread as one string, for
	 * example "1 1 0" after the first download.
	 */
	static String counters() throws Exception {
		return onFx(() -> ServiceInfo.totalDownloadCountLabel.getText() + " " + ServiceInfo.totalNotPrintLabel.getText()
				+ " " + ServiceInfo.totalPrintedLabel.getText());
	}

	/**
	 * Sets both printer combo boxes on the FX thread; an empty second value leaves only the first
	 * printer chosen.
	 */
	static void choosePrinters(String first, String second) throws Exception {
		runFx(() -> {
			((ComboBox<String>) ServiceInfo.primaryStage.getScene().lookup("#printer1ComboBox")).setValue(first);
			((ComboBox<String>) ServiceInfo.primaryStage.getScene().lookup("#printer2ComboBox")).setValue(second);
		});
	}

	@Test
	@Order(1)
	void aPushedPictureIsDownloadedRecordedAndReported() throws Exception {
		// The first push leaves one record that is downloaded but not printed, which shows as "1 1
		// 0" in the labels and as one not-printed picture in the admin report.
		push("fax.png", "P1", "1", "Amy");
		waitFor(() -> ServiceInfo.picDownloadReportTableView.getItems().size() == 1);
		// Equal bytes show the file was saved unchanged under its uuid in pic.
		assertArrayEquals(Files.readAllBytes(Path.of("served/fax.png")), Files.readAllBytes(Path.of("pic/P1.png")));
		assertEquals("否", onFx(() -> ServiceInfo.picDownloadPrintTableView.getItems().get(0).getPicPrintStatus().get()));
		assertEquals("1 1 0", counters());
		assertEquals(1, onFx(() -> ServiceInfo.picDownloadTotalTableView.getItems().get(0).getDownloadTotalCount().get()));
		assertEquals("1", service.next("memberUpdateInfoAdmin").getJSONObject("data").getString("not_print_count"));
		assertEquals("P1", BusinessDBLogic.getPicRecordFilterByUnPrint().getJSONObject(0).getString("uuid"));
	}

	@Test
	@Order(2)
	void aFailedDownloadIsKeptForARetryOnly() throws Exception {
		// missing.png is not served, so this download fails and the record must reach the retry
		// table and nowhere else.
		push("missing.png", "P9", "9", "Bob");
		String retry = "";
		// Polls the SQLite file directly, 100 tries of 100 ms, so about ten seconds at most.
		for (int i = 0; i < 100 && retry.isEmpty(); i++) {
			Thread.sleep(100);
			try (ResultSet rs = DriverManager.getConnection("jdbc:sqlite:FaxLinebotMember.db").createStatement()
					.executeQuery("SELECT uuid || ' ' || pic_sender FROM line_pic_reget_record")) {
				retry = rs.next() ? rs.getString(1) : "";
			}
		}
		assertEquals("P9 Bob", retry);
		// The report table still holds only P1, and no file was written for P9.
		assertEquals(1, onFx(() -> ServiceInfo.picDownloadReportTableView.getItems().size()));
		assertFalse(new File("pic/P9.png").exists());
	}

	@Test
	@Order(3)
	void nothingIsSentToAFullQueueOrWhilePaused() throws Exception {
		// With the queue limit at 0 nothing may be sent even though a printer is chosen; three
		// seconds gives the checker time to act if it would.
		ServiceInfo.printQueueLimitStopPrint = 0;
		choosePrinters("PDF_Printer_1", "");
		Thread.sleep(3000);
		// Pausing with the limit back at 5 must also hold the picture back, so after both waits no
		// print was logged and one record is still unprinted.
		ServiceInfo.pausePrint = true;
		ServiceInfo.printQueueLimitStopPrint = 5;
		Thread.sleep(3000);
		assertTrue(printedOn.isEmpty());
		assertEquals(1, BusinessDBLogic.getPicNotPrintCount());
	}

	@Test
	@Order(4)
	void onePrinterPrintsAndMarksTheRecord() throws Exception {
		// Unpausing lets the waiting P1 go to the one chosen printer, and its serial 1 shows in
		// the log entry.
		ServiceInfo.pausePrint = false;
		waitFor(() -> ServiceInfo.picDownloadReportTableView.getItems().get(0).getPicPrintStatus().get().equals("是"));
		assertEquals(List.of("PDF_Printer_1 #1"), printedOn);
		assertEquals(1, BusinessDBLogic.getPicPrintedCount());
		// A printed record gains a non-empty print_time.
		assertFalse(BusinessDBLogic.getPicRecordList().getJSONObject(0).getString("print_time").isEmpty());
		waitFor(() -> ServiceInfo.totalPrintedLabel.getText().equals("1"));
	}

	@Test
	@Order(5)
	void twoPrintersTakeTurns() throws Exception {
		// Printing stays paused while P2 and P3 arrive, so both are waiting when two printers are
		// set. Each push waits for its own row, so the records are stored in order.
		ServiceInfo.pausePrint = true;
		push("fax.png", "P2", "2", "Amy");
		waitFor(() -> ServiceInfo.picDownloadReportTableView.getItems().size() == 2);
		push("fax.png", "P3", "3", "Bob");
		waitFor(() -> ServiceInfo.picDownloadReportTableView.getItems().size() == 3);
		choosePrinters("PDF_Printer_1", "PDF_Printer_2");
		// Clearing after choosing the printers drops the earlier P1 entry. The expected list shows
		// the first printer takes serial 2 and the second takes serial 3.
		printedOn.clear();
		ServiceInfo.pausePrint = false;
		waitFor(() -> printedOn.size() == 2);
		assertEquals(List.of("PDF_Printer_1 #2", "PDF_Printer_2 #3"), printedOn);
		// In the end all three records are printed, so the labels read 0 not printed and 3
		// printed.
		waitFor(() -> ServiceInfo.totalNotPrintLabel.getText().equals("0") && ServiceInfo.totalPrintedLabel.getText().equals("3"));
	}
}
