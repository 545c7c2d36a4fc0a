/*
 * The contract every command handler meets; CommandRegister stores implementations by command
 * name.
 */
package com.miveren.faxlinebot.member.client.common.interfaced;

import org.json.JSONObject;

/**
 * Handles one command that the member service sends; data is the whole decrypted message.
 */
public interface ICommandHandler {

	void handleCommand(JSONObject data);
}
