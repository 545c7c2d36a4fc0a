/*
 * Static accessors for client settings; DPI is read through ServiceUtil's integer resources, the
 * version joins a localized label with a fixed suffix, and the rest are constants.
 */
package com.miveren.faxlinebot.member.client.common.util;

import org.apache.log4j.Logger;

public class ServiceConfig {
	private static final Logger log = Logger.getLogger(ServiceConfig.class);

	public static int getDPI() {
		return ServiceUtil.getIntResourceByKey("DPI");
	}

	public static int getSessionIdleTimeout() {
		// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
		return 24 * 60 * 60 * 1000;
	}

	public static String  getPrivateKey() {
		return "PRIVATE_KEY_PLACEHOLDER";
	}

	public static String version() {
		return ServiceUtil.multiLanguageResource.getString("Line外掛傳真快")+" v240910-2124";
	}
	
	public static String  getServerTargetURL() {
		return "ws://member.example:8080/entrance";
	}
	
	public static void main(String[] args) {
		// Logs the DPI lookup so the resource read can be checked on its own.
		log.info(getDPI());
	}

}
