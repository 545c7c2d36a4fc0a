/*
 * Pairs a sender name with the number of pictures received from that sender, as JavaFX properties
 * a summary table can bind to.
 */
package com.miveren.faxlinebot.member.client.view.model;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Pictures received from one sender.
 */
public class PicDownloadTotalDataModel {

	private final StringProperty senderName;
	private final IntegerProperty downloadTotalCount;

	/**
	 * The count is an integer property, so a column of it sorts numerically.
	 */
	public PicDownloadTotalDataModel(String senderName, int downloadTotalCount) {
		this.senderName = new SimpleStringProperty(senderName);
		this.downloadTotalCount = new SimpleIntegerProperty(downloadTotalCount);
	}

	public StringProperty getSenderName() {
		return senderName;
	}

	public IntegerProperty getDownloadTotalCount() {
		return downloadTotalCount;
	}
}
