/*
 * Runs on its own thread as a reconnect loop: once a second it checks
 * ServiceInfo.connectionStatus, which the socket callbacks keep current, and connects when it is
 * false, pausing five seconds after a failed attempt. One WebSocketClient is created lazily and
 * kept in ServiceInfo.client, while each attempt makes a new socket in ServiceInfo.source. The
 * loop ends when endConnection turns true or the back-off sleep is interrupted, and then it stops
 * the client.
 */
package com.miveren.faxlinebot.member.client.websocket.controller;

import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.websocket.EntranceEventSocket;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Keeps the connection to the member service open until ServiceInfo.endConnection is set. After a
 * reconnect it logs in again with the stored account and password.
 */
public class WebsocketConnectionController implements Runnable {

	private static final Logger log = Logger.getLogger(WebsocketConnectionController.class);
	/**
	 * Lets the finally block enable the login button only once, whether the first attempt
	 * connected or threw.
	 */
	private boolean firstAttempt = true;

	@Override
	public void run() {
		while (!ServiceInfo.endConnection) {
			try {
				if (!ServiceInfo.connectionStatus) {
					connect();
				}
				Thread.sleep(1000);
			} catch (Exception e) {
				log.info("連線服務器失敗，5秒後重試 → " + e);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					break;
				}
			}
		}
		try {
			if (ServiceInfo.client != null) {
				ServiceInfo.client.stop();
			}
		} catch (Exception e) {
			log.info("關閉連線異常", e);
		}
		log.info("連線處理程序停止");
	}

	private void connect() throws Exception {
		try {
			if (ServiceInfo.client == null) {
				ServiceInfo.client = new WebSocketClient();
				ServiceInfo.client.setMaxIdleTimeout(ServiceConfig.getSessionIdleTimeout());
				ServiceInfo.client.start();
			}
			log.info("連線服務器 → " + ServiceConfig.getServerTargetURL());
			ServiceInfo.source = new EntranceEventSocket();
			// Blocks for the handshake for up to ten seconds. A timeout throws, so run waits five
			// seconds before the next try.
			ServiceInfo.client.connect(ServiceInfo.source, new URI(ServiceConfig.getServerTargetURL())).get(10, TimeUnit.SECONDS);
			if (!ServiceInfo.firstTimeLogin) {
				log.info("重新登入 → " + ServiceInfo.loginAccount);
				WebsocketServiceHandler.memberLogin(ServiceInfo.loginAccount, ServiceInfo.loginPassword);
			}
		} finally {
			// The login view keeps its button disabled until the first attempt has ended.
			if (firstAttempt) {
				firstAttempt = false;
				Platform.runLater(() -> ServiceInfo.loginButton.setDisable(false));
			}
		}
	}
}
