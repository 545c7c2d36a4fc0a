/*
 * Checks the language switch and the message cipher without a running client. setLanguage must
 * pick its bundle from ServiceInfo.language alone, and every translation must differ from the
 * Chinese base text. encrypt and decrypt must round-trip, and the DPI must come from the settings.
 */
package com.miveren.faxlinebot.member.client.common.util;

import static org.junit.jupiter.api.Assertions.*;

import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ServiceUtilTest {

	@Test
	void languageFallsBackToChineseNotToTheMachineLocale() {
		// The machine locale is set to English so that a fallback to it would show; with zh-TW the
		// key "登入" must map to itself.
		Locale.setDefault(Locale.ENGLISH);
		ServiceInfo.language = "zh-TW";
		ServiceUtil.setLanguage();
		assertEquals("登入", ServiceUtil.multiLanguageResource.getString("登入"));
		ServiceInfo.language = "แบบไทย";
		ServiceUtil.setLanguage();
		assertEquals("เข้าสู่ระบบ", ServiceUtil.multiLanguageResource.getString("登入"));
	}

	@Test
	void everyLanguageHoldsEveryText() {
		// Locale.ROOT gives the base bundle, and its keys are the list every language must cover.
		ResourceBundle chinese = ResourceBundle.getBundle("com.miveren.faxlinebot.member.client.view.resource.language", Locale.ROOT);
		for (String language : new String[] { "English", "Tiếng Việt", "แบบไทย" }) {
			ServiceInfo.language = language;
			ServiceUtil.setLanguage();
			for (String key : chinese.keySet()) {
				// A value equal to the Chinese one means the text is untranslated; the message
				// names the language and key.
				assertNotEquals(chinese.getString(key), ServiceUtil.multiLanguageResource.getString(key), language + " " + key);
			}
		}
	}

	@Test
	void messagesSurviveTheCipherAndNeedTheKey() throws Exception {
		String message = "{\"command\":\"memberLogin\",\"data\":{\"login_account\":\"帳號\"}}";
		String sent = WebsocketServiceHandler.encrypt(message);
		assertNotEquals(message, sent);
		assertEquals(message, WebsocketServiceHandler.decrypt(sent));
		// Text encrypted under another AES key must fail with a padding error instead of
		// decrypting to something.
		Cipher otherKey = Cipher.getInstance("AES/ECB/PKCS5Padding");
		otherKey.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("ANOTHER_KEY_1234".getBytes(), "AES"));
		String foreign = Base64.getEncoder().encodeToString(otherKey.doFinal(message.getBytes(StandardCharsets.UTF_8)));
		assertThrows(BadPaddingException.class, () -> WebsocketServiceHandler.decrypt(foreign));
	}

	@Test
	void dpiIsReadFromTheSettings() {
		assertEquals(300, ServiceConfig.getDPI());
	}
}
