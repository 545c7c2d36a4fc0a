/*
 * Names each command that the client and the member service exchange. CommandRegister keys its
 * handlers by the wire string, so the string, not the constant's name, must match what the service
 * sends.
 */
package com.miveren.faxlinebot.member.client.common.entity;

/**
 * The commands exchanged with the member service, each with its name on the wire.
 */
public enum APIScriptNameMap {

	MEMBER_LOGIN("memberLogin"),
	MEMBER_OUT_OF_DATE_USAGE("memberOutOfDateUsage"),
	MEMBER_CHANGE_MEMBER_PASSWORD("changeMemberPassword"),
	MEMBER_LINE_FRIEND_LIST_UPDATE("lineFriendsListUpdate"),
	MEMBER_LINE_FRIEND_DELETE("deleteLineFriend"),
	MEMBER_MODIFY_LINE_FRIEND_NAME("modifyLineFriendName"),
	MEMBER_UPDATE_INFO_ADMIN("memberUpdateInfoAdmin"),
	MEMBER_LINE_PIC_PUSH("linePicPush");

	private final String apiScriptName;

	private APIScriptNameMap(String apiScriptName) {
		this.apiScriptName = apiScriptName;
	}

	public String getAPIScriptNameMap() {
		return apiScriptName;
	}
}
