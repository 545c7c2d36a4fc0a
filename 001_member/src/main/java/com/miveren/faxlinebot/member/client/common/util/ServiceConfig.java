/*
 * Supplies fixed client settings through static getters: DPI read from a resource key via
 * ServiceUtil, the session idle timeout, the version label and the server endpoint.
 */
package com.miveren.faxlinebot.member.client.common.util;

import org.apache.log4j.Logger;

public class ServiceConfig {

	private static final Logger log = Logger.getLogger(ServiceConfig.class);
	
	public static int getDPI(){
		return ServiceUtil.getIntResourceByKey("DPI");
	}
	
	public static int getSessionIdleTimeout(){
		// 60 × 60 × 24 × 1000 = 86,400,000 ms, one day.
		return 60 * 60 * 24 * 1000;
	}
	
	public static String getPrivateKey() {
		return "YOUR_PRIVATE_KEY";
	}
	
	public static String version(){
		return ServiceUtil.multiLanguageResource.getString("Line外掛傳真快") + " v241109-2002";
	}
	
	public static String getServerTargetURL(){
		return "ws://member.service.example:8080/entrance";
	}
	
	
	public static void main(String[] args){
		log.info(getDPI());
	}
}
