/*
 * Builds the command-name-to-handler table once, in the constructor, and answers lookups from it.
 * Keys are the wire strings from APIScriptNameMap, so a lookup must use the same string the
 * service sends.
 */
package com.miveren.faxlinebot.member.client.common.manager;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.handler.MemberChangePasswordHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberDeleteLineFriendHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberLineFriendsListUpdateHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberLinePicPushHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberLoginHandler;
import com.miveren.faxlinebot.member.client.common.handler.MemberModifyLineFriendNameHandler;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each command name that the member service sends to its handler.
 */
public class CommandRegister {

	/**
	 * Filled only in the constructor and only read afterwards.
	 */
	private final Map<String, ICommandHandler> handlers = new HashMap<String, ICommandHandler>();

	/**
	 * MEMBER_OUT_OF_DATE_USAGE and MEMBER_UPDATE_INFO_ADMIN get no handler here, so lookups for
	 * their names return null.
	 */
	public CommandRegister() {
		register(APIScriptNameMap.MEMBER_LOGIN, new MemberLoginHandler());
		register(APIScriptNameMap.MEMBER_CHANGE_MEMBER_PASSWORD, new MemberChangePasswordHandler());
		register(APIScriptNameMap.MEMBER_LINE_FRIEND_LIST_UPDATE, new MemberLineFriendsListUpdateHandler());
		register(APIScriptNameMap.MEMBER_LINE_FRIEND_DELETE, new MemberDeleteLineFriendHandler());
		register(APIScriptNameMap.MEMBER_MODIFY_LINE_FRIEND_NAME, new MemberModifyLineFriendNameHandler());
		register(APIScriptNameMap.MEMBER_LINE_PIC_PUSH, new MemberLinePicPushHandler());
	}

	private void register(APIScriptNameMap command, ICommandHandler handler) {
		// HashMap.put replaces an existing entry, so if a name is registered twice the later
		// handler wins.
		handlers.put(command.getAPIScriptNameMap(), handler);
	}

	/**
	 * Returns null for a command with no handler.
	 */
	public ICommandHandler getCommandHandler(String command) {
		return handlers.get(command);
	}
}
