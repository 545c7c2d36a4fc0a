/*
 * Keeps one received-picture row for the report table as string properties built once in the
 * constructor. The print status and print time setters change those existing properties rather
 * than replacing them, so a cell bound to either updates in place.
 */
package com.miveren.faxlinebot.member.client.view.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One received picture: record UUID, picture number, sender, file name, time received, printed or
 * not, print time.
 */
public class PicDownloadReportDataModel {

	private final StringProperty uuid;
	private final StringProperty picNO;
	private final StringProperty senderName;
	private final StringProperty picName;
	private final StringProperty timestamp;
	private final StringProperty picPrintStatus;
	private final StringProperty printTime;

	/**
	 * Times and the picture number are held as text, so a column sorted through these properties
	 * orders them as strings: picture "10" sorts before "9".
	 */
	public PicDownloadReportDataModel(String uuid, String picNO, String senderName, String picName,
			String timestamp, String picPrintStatus, String printTime) {
		this.uuid = new SimpleStringProperty(uuid);
		this.picNO = new SimpleStringProperty(picNO);
		this.senderName = new SimpleStringProperty(senderName);
		this.picName = new SimpleStringProperty(picName);
		this.timestamp = new SimpleStringProperty(timestamp);
		this.picPrintStatus = new SimpleStringProperty(picPrintStatus);
		this.printTime = new SimpleStringProperty(printTime);
	}

	public StringProperty getUUID() {
		return uuid;
	}

	public StringProperty getPicNO() {
		return picNO;
	}

	public StringProperty getSenderName() {
		return senderName;
	}

	public StringProperty getPicName() {
		return picName;
	}

	public StringProperty getTimestamp() {
		return timestamp;
	}

	public StringProperty getPicPrintStatus() {
		return picPrintStatus;
	}

	public void setPicPrintStatus(String picPrintStatus) {
		this.picPrintStatus.set(picPrintStatus);
	}

	public StringProperty getPrintTime() {
		return printTime;
	}

	/**
	 * Print time is independent of print status here, so setting one leaves the other as it was.
	 */
	public void setPrintTime(String printTime) {
		this.printTime.set(printTime);
	}
}
