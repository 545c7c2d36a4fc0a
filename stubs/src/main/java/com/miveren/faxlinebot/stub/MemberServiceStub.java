/*
 * STAND-IN, NOT THE REAL SERVERS. A small replacement for the member service (websocket,
 * ws://member.service.example:8080/entrance) and the update/picture server
 * (https://pic.updates.example/, port 443), so that the member client and the updater can be run
 * where those servers can't be had. Accounts and LINE friends come from stubs/members.json, re-read
 * at each start; every change (delete, rename, password) is kept in memory only.
 * Start from the repository root: mvn -q -f stubs/pom.xml compile exec:java
 * Console (standard input): push <line_friend_id> [picture file] | pushbad <line_friend_id> | list
 */
package com.miveren.faxlinebot.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class MemberServiceStub {

	// the client's ServiceConfig.getPrivateKey(): AES-128, ECB, PKCS5, Base64 text
	private static final byte[] KEY = "YOUR_PRIVATE_KEY".getBytes(StandardCharsets.UTF_8);
	private static final String PIC_URL = "https://pic.updates.example/pic/";
	private static final String STOREPASS = "changeit";
	private static final Object LOCK = new Object();
	private static final Map<String, JSONObject> accounts = new LinkedHashMap<>();
	private static final Map<Session, String> sessions = new LinkedHashMap<>();
	private static final Map<String, Integer> picNumbers = new HashMap<>();
	private static File home, picDir, updateDir;

	public static void main(String[] args) throws Exception {
		home = new File(System.getProperty("stub.home", ".")).getCanonicalFile();
		picDir = new File(home, "target/pic");
		updateDir = new File(home, "update");
		picDir.mkdirs();
		loadAccounts();
		File keystore = new File(home, "target/stub-keystore.p12");
		if (!keystore.exists()) {
			makeKeystore(keystore);
		}

		Server server = new Server();
		ServerConnector ws = new ServerConnector(server);
		ws.setName("ws");
		ws.setPort(8080);
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keystore.getPath());
		ssl.setKeyStoreType("PKCS12");
		ssl.setKeyStorePassword(STOREPASS);
		ServerConnector tls = new ServerConnector(server, ssl);
		tls.setName("tls");
		tls.setPort(443);
		server.addConnector(ws);
		server.addConnector(tls);

		ContextHandler entrance = new ContextHandler("/entrance");
		entrance.setVirtualHosts(new String[] { "@ws" });
		entrance.setAllowNullPathInfo(true);
		entrance.setHandler(new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.getPolicy().setIdleTimeout(24L * 60 * 60 * 1000);
				factory.register(EntranceSocket.class);
			}
		});
		ContextHandler files = new ContextHandler("/");
		files.setVirtualHosts(new String[] { "@tls" });
		files.setHandler(new FileHandler());
		server.setHandler(new ContextHandlerCollection(entrance, files));
		server.start();
		System.out.println("[stub] STAND-IN member service on ws://member.service.example:8080/entrance, "
				+ "pictures and updates on https://pic.updates.example/ (home " + home + ")");
		usage();
		console();
		server.join();
	}

	private static void loadAccounts() throws IOException {
		JSONObject file = new JSONObject(Files.readString(new File(home, "members.json").toPath()));
		JSONArray list = file.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject account = list.getJSONObject(i);
			if (account.has("license_start_days_ago")) {
				account.put("license_start_date",
						LocalDate.now().minusDays(account.getInt("license_start_days_ago")).toString());
				account.remove("license_start_days_ago");
			}
			accounts.put(account.getString("login_account"), account);
		}
		System.out.println("[stub] " + accounts.size() + " accounts loaded: " + accounts.keySet());
	}

	private static void makeKeystore(File keystore) throws IOException, InterruptedException {
		keystore.getParentFile().mkdirs();
		System.out.println("[stub] creating " + keystore);
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", STOREPASS,
				"-keypass", STOREPASS, "-dname", "CN=pic.updates.example", "-ext",
				"SAN=dns:pic.updates.example,dns:member.service.example").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
	}

	// ---- websocket ----

	@WebSocket
	public static class EntranceSocket {

		@OnWebSocketConnect
		public void onConnect(Session session) {
			System.out.println("[ws] connected " + session.getRemoteAddress());
		}

		@OnWebSocketClose
		public void onClose(Session session, int code, String reason) {
			synchronized (LOCK) {
				String account = sessions.remove(session);
				System.out.println("[ws] closed " + (account == null ? "" : account + " ") + code + " " + reason);
			}
		}

		@OnWebSocketMessage
		public void onMessage(Session session, String text) {
			try {
				handle(session, new JSONObject(crypt(Cipher.DECRYPT_MODE, text)));
			} catch (Exception e) {
				System.out.println("[ws] bad message: " + e);
			}
		}
	}

	private static String crypt(int mode, String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"));
		if (mode == Cipher.ENCRYPT_MODE) {
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		}
		return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	private static void send(Session session, String command, int status, JSONObject data) {
		try {
			JSONObject message = new JSONObject().put("command", command).put("status", status).put("data", data);
			session.getRemote().sendString(crypt(Cipher.ENCRYPT_MODE, message.toString()));
		} catch (Exception e) {
			System.out.println("[ws] send failed: " + e);
		}
	}

	private static void handle(Session session, JSONObject message) {
		String command = message.optString("command");
		JSONObject data = message.optJSONObject("data");
		if (data == null) {
			data = new JSONObject();
		}
		synchronized (LOCK) {
			String name = sessions.get(session);
			JSONObject account = name == null ? null : accounts.get(name);
			String who = command.equals("memberLogin") ? data.optString("login_account")
					: name == null ? "(not logged in)" : name;
			System.out.println("[recv] " + command + " " + who);
			JSONObject out = new JSONObject();
			int status = -1;
			int friend = friendIndex(account, data.optString("line_friend_id"));
			switch (command) {
			case "memberLogin":
				status = login(session, data, out);
				break;
			case "lineFriendsListUpdate":
				if (account != null) {
					out.put("friends_list", account.getJSONArray("friends_list"));
					status = 1;
				}
				break;
			case "deleteLineFriend":
				if (friend >= 0) {
					account.getJSONArray("friends_list").remove(friend);
					status = 1;
				}
				break;
			case "modifyLineFriendName":
				if (friend >= 0 && !data.optString("line_friend_name").isBlank()) {
					account.getJSONArray("friends_list").getJSONObject(friend).put("line_friend_name",
							data.getString("line_friend_name"));
					status = 1;
				}
				break;
			case "changeMemberPassword":
				if (account != null && !data.optString("new_password").isEmpty()) {
					account.put("login_password", data.getString("new_password"));
					status = 1;
				}
				break;
			case "memberUpdateInfoAdmin":
				System.out.println("[admin] " + who + " total pictures " + data.optString("total_download_count")
						+ ", not printed " + data.optString("not_print_count"));
				return;
			default:
				System.out.println("[recv] unknown command, no reply");
				return;
			}
			System.out.println("[reply] " + command + " status " + status);
			send(session, command, status, out);
		}
	}

	private static int login(Session session, JSONObject data, JSONObject out) {
		JSONObject account = accounts.get(data.optString("login_account"));
		if (account == null || !account.getString("login_password").equals(data.optString("login_password"))) {
			return -1;
		}
		if (licenseEnd(account) == null || licenseEnd(account).isBefore(LocalDate.now())) {
			return -7;
		}
		for (String key : account.keySet()) {
			if (!key.equals("login_password")) {
				out.put(key, account.get(key));
			}
		}
		out.put("token", UUID.randomUUID().toString().replace("-", ""));
		sessions.put(session, account.getString("login_account"));
		return 1;
	}

	// as the client's ServiceInfo.getLicenseEndDate(); null (expired) for other period codes
	private static LocalDate licenseEnd(JSONObject account) {
		LocalDate start = LocalDate.parse(account.getString("license_start_date"));
		try {
			switch (Integer.valueOf(account.getString("license_period_type"))) {
			case 0: return start.plusDays(3);
			case 1: return start.plusDays(7);
			case 2: return start.plusDays(15);
			case 3: return start.plusDays(30);
			case 4: return LocalDate.of(start.getYear(), 12, 31);
			case 5: return start.plusMonths(6);
			default: return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int friendIndex(JSONObject account, String friendId) {
		JSONArray friends = account == null ? new JSONArray() : account.getJSONArray("friends_list");
		for (int i = 0; i < friends.length(); i++) {
			if (friends.getJSONObject(i).getString("line_friend_id").equals(friendId)) {
				return i;
			}
		}
		return -1;
	}

	// ---- console ----

	private static void console() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 3);
			try {
				if (words[0].isEmpty()) {
					continue;
				} else if (words[0].equals("push") && words.length >= 2) {
					push(words[1], words.length > 2 ? words[2] : null, false);
				} else if (words[0].equals("pushbad") && words.length == 2) {
					push(words[1], null, true);
				} else if (words[0].equals("list") && words.length == 1) {
					list();
				} else {
					usage();
				}
			} catch (Exception e) {
				System.out.println("[console] failed: " + e);
			}
		}
		System.out.println("[console] standard input closed; the servers keep running");
	}

	private static void usage() {
		System.out.println("[console] commands: push <line_friend_id> [picture file] | pushbad <line_friend_id> | list");
	}

	private static void list() {
		synchronized (LOCK) {
			for (JSONObject account : accounts.values()) {
				String name = account.getString("login_account");
				LocalDate end = licenseEnd(account);
				long online = sessions.values().stream().filter(name::equals).count();
				System.out.println(name + " / " + account.getString("login_password") + "  licence "
						+ account.getString("license_start_date") + " period " + account.getString("license_period_type")
						+ (end == null || end.isBefore(LocalDate.now()) ? " EXPIRED" : " valid to " + end)
						+ "  logged in: " + online);
				JSONArray friends = account.getJSONArray("friends_list");
				for (int i = 0; i < friends.length(); i++) {
					System.out.println("    " + friends.getJSONObject(i).getString("line_friend_id") + "  "
							+ friends.getJSONObject(i).getString("line_friend_name"));
				}
			}
		}
	}

	private static void push(String friendId, String picture, boolean bad) throws IOException {
		synchronized (LOCK) {
			for (JSONObject account : accounts.values()) {
				int friend = friendIndex(account, friendId);
				if (friend >= 0) {
					push(account, account.getJSONArray("friends_list").getJSONObject(friend), picture, bad);
					return;
				}
			}
			System.out.println("[push] no account has the friend " + friendId);
		}
	}

	private static void push(JSONObject account, JSONObject friend, String picture, boolean bad) throws IOException {
		File source = picture == null ? new File(home, "sample.jpg") : new File(picture);
		if (!source.isFile() && picture != null && !source.isAbsolute()) {
			source = new File(home, picture);
		}
		if (!bad && !source.isFile()) {
			System.out.println("[push] no such picture file " + source);
			return;
		}
		String name = source.getName();
		String extension = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
		String fileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "_"
				+ UUID.randomUUID().toString().substring(0, 8) + extension;
		if (!bad) {
			Files.copy(source.toPath(), new File(picDir, fileName).toPath());
		}
		String owner = account.getString("login_account");
		int number = picNumbers.merge(owner, 1, Integer::sum);
		JSONObject data = new JSONObject().put("url", PIC_URL + fileName).put("file_name", fileName)
				.put("uuid", UUID.randomUUID().toString()).put("pic_no", String.valueOf(number))
				.put("sender_name", friend.getString("line_friend_name"))
				.put("timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		List<Session> targets = new ArrayList<>();
		sessions.forEach((session, who) -> {
			if (who.equals(owner)) {
				targets.add(session);
			}
		});
		for (Session session : targets) {
			send(session, "linePicPush", 1, data);
		}
		System.out.println("[push] " + (bad ? "missing picture (404) " : source + " ") + "to " + owner + " ("
				+ targets.size() + " session(s)): " + data);
	}

	// ---- HTTPS: /pic/<name>, /update/version, /update/<file named in version> ----

	static class FileHandler extends AbstractHandler {

		@Override
		public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
				throws IOException {
			base.setHandled(true);
			String name = target.substring(target.lastIndexOf('/') + 1);
			File version = new File(updateDir, "version");
			String text = version.isFile() ? Files.readString(version.toPath()) : "";
			String update = text.contains("_") ? text.substring(text.indexOf('_') + 1).trim() : null;
			boolean get = request.getMethod().equals("GET");
			int status = 200;
			if (get && target.equals("/pic/" + name) && !name.startsWith(".") && new File(picDir, name).isFile()) {
				response.setContentType(name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
				response.setContentLengthLong(new File(picDir, name).length());
				Files.copy(new File(picDir, name).toPath(), response.getOutputStream());
			} else if (get && target.equals("/update/version") && version.isFile()) {
				response.setContentType("text/plain; charset=UTF-8");
				response.getOutputStream().write(Files.readAllBytes(version.toPath()));
			} else if (get && target.equals("/update/" + name) && name.equals(update)) {
				response.setContentType("application/zip");
				zip(new File(updateDir, "content").toPath(), response.getOutputStream());
			} else {
				status = 404;
				response.sendError(404);
			}
			System.out.println("[https] " + request.getMethod() + " " + target + " " + status);
		}
	}

	private static void zip(Path folder, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		try (Stream<Path> paths = Files.walk(folder)) {
			for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
				zip.putNextEntry(new ZipEntry(folder.relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, zip);
				zip.closeEntry();
			}
		}
		zip.finish();
	}
}
