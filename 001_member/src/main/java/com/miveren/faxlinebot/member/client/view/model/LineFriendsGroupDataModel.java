/*
 * Keeps one friend-group row as JavaFX properties. The getters hand out the live properties, so a
 * table column bound to them sees any later change.
 */
package com.miveren.faxlinebot.member.client.view.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One friend-group row: checked or not, group name, group ID ("0" is all friends).
 */
public class LineFriendsGroupDataModel {

	private final BooleanProperty selection;
	private final StringProperty groupName;
	private final StringProperty groupID;

	/**
	 * Each row builds its own properties, so no two rows share state. Null text is kept as a null
	 * value.
	 */
	public LineFriendsGroupDataModel(boolean selection, String groupName, String groupID) {
		this.selection = new SimpleBooleanProperty(selection);
		this.groupName = new SimpleStringProperty(groupName);
		this.groupID = new SimpleStringProperty(groupID);
	}

	public StringProperty getGroupName() {
		return groupName;
	}

	public StringProperty getGroupID() {
		return groupID;
	}
}
