/*
 * Receives the member service's websocket events. Connect and close store or clear the session and
 * set ServiceInfo.connectionStatus, which the reconnect loop polls. Each text message is
 * decrypted, parsed as JSON and routed by its command field to the handler registered in
 * icommandreg. Outgoing messages leave through sendMessage on the stored session.
 */
package com.miveren.faxlinebot.member.client.websocket;

import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.manager.CommandRegister;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.json.JSONObject;

/**
 * The client end of the member-service connection: hands each incoming command to its handler.
 */
@WebSocket
public class EntranceEventSocket {

	private static final Logger log = Logger.getLogger(EntranceEventSocket.class);
	/**
	 * Static and shared by every socket the reconnect loop creates. It must hold the registry
	 * before the first message arrives.
	 */
	public static CommandRegister icommandreg = null;
	private Session session = null;

	@OnWebSocketConnect
	public void onConnect(Session session) {
		this.session = session;
		ServiceInfo.connectionStatus = true;
		ServiceInfo.setOnlineStatus();
		log.info("連線服務器成功");
	}

	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		this.session = null;
		ServiceInfo.connectionStatus = false;
		ServiceInfo.setOnlineStatus();
		log.info("連線中斷 → " + statusCode + " " + reason);
	}

	@OnWebSocketError
	public void onError(Throwable cause) {
		log.info("連線異常 → " + cause);
	}

	@OnWebSocketMessage
	public void onMessage(String message) {
		// Decryption, parse and handler failures are all caught and logged, so no exception leaves
		// this callback.
		try {
			JSONObject data = new JSONObject(WebsocketServiceHandler.decrypt(message));
			ICommandHandler handler = icommandreg.getCommandHandler(data.getString("command"));
			if (handler == null) {
				log.info("未知的指令 → " + data.getString("command"));
				return;
			}
			handler.handleCommand(data);
		} catch (Exception e) {
			log.info("解析訊息異常", e);
		}
	}

	/**
	 * Synchronized, so concurrent callers write one whole message at a time. After onClose clears
	 * the session, it throws IOException instead.
	 */
	public synchronized void sendMessage(String message) throws IOException {
		if (session == null) {
			throw new IOException("未連線服務器");
		}
		session.getRemote().sendString(message);
	}
}
