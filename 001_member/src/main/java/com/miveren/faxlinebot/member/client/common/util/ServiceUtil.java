/*
 * Shared helpers: the current language bundle, integer settings from the config bundle, the
 * timestamp format, HTTPS downloads into files and printer queue counts. The language bundle is a
 * static field that setLanguage replaces, so texts read after that call come from the new
 * language.
 */
package com.miveren.faxlinebot.member.client.common.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.QueuedJobCount;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ServiceUtil {

	private static final Logger log = Logger.getLogger(ServiceUtil.class);
	/**
	 * Base name prefix; the language and config bundles are .properties files under it.
	 */
	private static final String RESOURCE = "com.miveren.faxlinebot.member.client.view.resource.";
	/**
	 * The texts of ServiceInfo.language; Chinese until setLanguage() is called.
	 */
	public static ResourceBundle multiLanguageResource = loadLanguage("中文");

	/**
	 * Loads the texts of ServiceInfo.language. Any value other than the three foreign languages
	 * gives Chinese.
	 */
	public static void setLanguage() {
		multiLanguageResource = loadLanguage(ServiceInfo.language);
	}

	private static ResourceBundle loadLanguage(String language) {
		// Locale.ROOT selects the base bundle with no locale suffix. For example, "English" picks
		// the en bundle, while "中文" or any unknown name gets the base bundle.
		Locale locale = Locale.ROOT;
		if (language.equals("English")) {
			locale = Locale.ENGLISH;
		} else if (language.equals("Tiếng Việt")) {
			locale = new Locale("vi");
		} else if (language.equals("แบบไทย")) {
			locale = new Locale("th");
		}
		// No fallback to the machine's locale: a missing text falls back to Chinese only.
		return ResourceBundle.getBundle(RESOURCE + "language", locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	public static int getIntResourceByKey(String key) {
		// Reads the config bundle on every call and trims before parsing, so a value of " 5 "
		// gives 5; a missing key or a non-number throws.
		return Integer.parseInt(ResourceBundle.getBundle(RESOURCE + "config").getString(key).trim());
	}

	public static String nowDateTime() {
		// A new formatter on each call, since SimpleDateFormat instances are not safe to share
		// across threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Downloads a picture into the picture folder "pic". False when the server answers other than
	 * 200.
	 */
	public static boolean getImageSSLURL(String url, String fileName)
			throws KeyManagementException, NoSuchAlgorithmException, IOException {
		return download(url, new File("pic", fileName));
	}

	/**
	 * Downloads an update file into the working folder.
	 */
	public static boolean getUpdateSSLURL(String url, String fileName)
			throws KeyManagementException, NoSuchAlgorithmException, IOException {
		return download(url, new File(fileName));
	}

	private static boolean download(String url, File target)
			throws KeyManagementException, NoSuchAlgorithmException, IOException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key and trust managers make the context use the platform's default keys and trust
		// store.
		sslContext.init(null, null, new SecureRandom());
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		// Allows 10 s to connect and 30 s between reads; either timeout throws
		// SocketTimeoutException to the caller.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			log.info("下載失敗 → " + url + " " + connection.getResponseCode());
			return false;
		}
		// Writes the body to target, replacing any existing file of that name.
		FileUtils.copyInputStreamToFile(connection.getInputStream(), target);
		return true;
	}

	/**
	 * The number of jobs waiting in the named printer's queue; 0 for an unknown printer.
	 */
	public static int getPrinterJobQueueCount(String printerName) {
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (service.getName().equals(printerName)) {
				// The first service with exactly that name is used, and one that does not report
				// the attribute counts as 0.
				QueuedJobCount count = service.getAttribute(QueuedJobCount.class);
				return count == null ? 0 : count.getValue();
			}
		}
		return 0;
	}
}
