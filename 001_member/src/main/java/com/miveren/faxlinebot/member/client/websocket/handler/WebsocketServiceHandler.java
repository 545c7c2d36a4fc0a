/*
 * Builds the client's requests: each public method puts its arguments into a data object under
 * fixed keys. send then adds the command name and the current ServiceInfo.token before encrypting
 * and writing through ServiceInfo.source. decrypt undoes encrypt for incoming messages, and both
 * make a new Cipher from the configured key on every call. None of these methods waits for an
 * answer; replies come back as separate socket messages.
 */
package com.miveren.faxlinebot.member.client.websocket.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the member's requests to the member service. Every message is a JSON object
 * {command, token, data}, AES-encrypted with ServiceConfig.getPrivateKey() and sent as Base64 text.
 */
public class WebsocketServiceHandler {

	/**
	 * The reconnect loop also calls this with the stored account and password, so a re-login sends
	 * the same two keys.
	 */
	public static void memberLogin(String account, String password) throws JSONException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		JSONObject data = new JSONObject();
		data.put("login_account", account);
		data.put("login_password", password);
		send(APIScriptNameMap.MEMBER_LOGIN, data);
	}

	public static void lineFriendsListUpdate() throws JSONException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		send(APIScriptNameMap.MEMBER_LINE_FRIEND_LIST_UPDATE, new JSONObject());
	}

	/**
	 * Both counts travel as JSON strings, because they are passed in as text.
	 */
	public static void memberUpdateInfoAdmin(String totalDownloadCount, String notPrintCount) throws JSONException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		JSONObject data = new JSONObject();
		data.put("total_download_count", totalDownloadCount);
		data.put("not_print_count", notPrintCount);
		send(APIScriptNameMap.MEMBER_UPDATE_INFO_ADMIN, data);
	}

	public static void changeMemberPassword(String newPassword) throws JSONException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		JSONObject data = new JSONObject();
		data.put("new_password", newPassword);
		send(APIScriptNameMap.MEMBER_CHANGE_MEMBER_PASSWORD, data);
	}

	public static void modifyLineFriendName(String lineFriendID, String lineFriendName) throws JSONException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, IOException {
		JSONObject data = new JSONObject();
		data.put("line_friend_id", lineFriendID);
		data.put("line_friend_name", lineFriendName);
		send(APIScriptNameMap.MEMBER_MODIFY_LINE_FRIEND_NAME, data);
	}

	public static void deleteLineFriend(String lineFriendID) throws JSONException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		JSONObject data = new JSONObject();
		data.put("line_friend_id", lineFriendID);
		send(APIScriptNameMap.MEMBER_LINE_FRIEND_DELETE, data);
	}

	private static void send(APIScriptNameMap command, JSONObject data) throws JSONException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		// Fails before encryption when no socket exists yet. A socket whose session has closed
		// throws the same kind of IOException from sendMessage.
		if (ServiceInfo.source == null) {
			throw new IOException("未連線服務器");
		}
		JSONObject message = new JSONObject();
		message.put("command", command.getAPIScriptNameMap());
		// Read at send time, so a request sent before login carries whatever token ServiceInfo
		// holds then.
		message.put("token", ServiceInfo.token);
		message.put("data", data);
		ServiceInfo.source.sendMessage(encrypt(message.toString()));
	}

	public static String encrypt(String text) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// Example: a 20-byte UTF-8 text is padded to 32 bytes and encrypted, and Base64 turns
		// those 32 bytes into 44 characters.
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String text) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// Input that is not Base64 throws IllegalArgumentException. A wrong key or cut text
		// typically ends in BadPaddingException or IllegalBlockSizeException.
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// AES accepts the key's UTF-8 bytes only at 16, 24 or 32 bytes; any other length makes
		// init throw InvalidKeyException.
		cipher.init(mode, new SecretKeySpec(ServiceConfig.getPrivateKey().getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher;
	}
}
