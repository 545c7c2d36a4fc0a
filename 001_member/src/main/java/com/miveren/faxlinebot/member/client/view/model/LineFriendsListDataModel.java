/*
 * Keeps one LINE friend row as JavaFX properties that table cells bind to. Each getter returns the
 * live property, not a copy of its value.
 */
package com.miveren.faxlinebot.member.client.view.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One LINE friend row: checked or not, name, friend ID.
 */
public class LineFriendsListDataModel {

	private final BooleanProperty selection;
	private final StringProperty friendName;
	private final StringProperty friendUID;

	public LineFriendsListDataModel(boolean selection, String friendName, String friendUID) {
		this.selection = new SimpleBooleanProperty(selection);
		this.friendName = new SimpleStringProperty(friendName);
		this.friendUID = new SimpleStringProperty(friendUID);
	}

	/**
	 * A checkbox cell can bind to this property both ways, so ticking the box changes the row
	 * itself.
	 */
	public BooleanProperty getSelection() {
		return selection;
	}

	public StringProperty getFriendName() {
		return friendName;
	}

	public StringProperty getFriendUID() {
		return friendUID;
	}
}
