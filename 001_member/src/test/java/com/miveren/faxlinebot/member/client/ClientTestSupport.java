/*
 * Gives the client tests what they share: starting JavaFX and running work on its thread within
 * thirty seconds, polling conditions there, pressing alert buttons, and driving a full startup and
 * login. MemberService acts as the server end of the websocket with the same encryption, recording
 * what the client sends and answering from a per-command table. httpsServer serves files over TLS
 * from a generated keystore.
 */
package com.miveren.faxlinebot.member.client;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.view.controller.Startup;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helpers: the JavaFX thread, alerts, the member service's end of the websocket, and an HTTPS
 * file server. The test JVM maps member.service.example and pic.updates.example to 127.0.0.1.
 */
public class ClientTestSupport {

	public static final String KEYSTORE = new File("test-keystore.p12").getAbsolutePath();

	/**
	 * Platform.startup may run only once per JVM, so the IllegalStateException from a repeat call
	 * is ignored. Implicit exit is turned off so that closing the last window does not stop the
	 * toolkit for later tests.
	 */
	public static void startFx() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	/**
	 * Queues the call on the FX thread and blocks for up to thirty seconds. A failure in the call
	 * arrives wrapped in ExecutionException, and a hang arrives as TimeoutException.
	 */
	public static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	public static void runFx(Runnable action) throws Exception {
		onFx(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * Each check runs on the FX thread so it may read controls. Checks repeat every 100 ms and
	 * fail after about thirty seconds, though one slow check can stretch that.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!onFx(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Waits for an open alert, presses its button number 'button' and returns it.
	 */
	public static DialogPane answerAlert(int button) throws Exception {
		DialogPane[] found = new DialogPane[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// The first showing window whose root is a DialogPane is answered; with several
				// alerts open, Window.getWindows order decides which.
				if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
					found[0] = (DialogPane) window.getScene().getRoot();
					((Button) found[0].lookupButton(found[0].getButtonTypes().get(button))).fire();
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	public static String alertText() throws Exception {
		return answerAlert(0).getContentText();
	}

	/**
	 * Starts the client as its Startup does and logs in through the login view; returns when the
	 * main view shows the friends that the service's lineFriendsListUpdate reply lists.
	 */
	public static void startClientAndLogIn(MemberService service, int friends) throws Exception {
		Stage stage = onFx(() -> {
			Stage primaryStage = new Stage();
			new Startup().start(primaryStage);
			return primaryStage;
		});
		// Waits for the connection and for the login button to be enabled, which happens after the
		// first connect attempt; fire does nothing on a disabled button.
		waitFor(() -> ServiceInfo.connectionStatus && !ServiceInfo.loginButton.isDisabled());
		runFx(() -> {
			((TextField) stage.getScene().lookup("#accountTextField")).setText("DEMO01");
			((TextField) stage.getScene().lookup("#passwordTextField")).setText("1234");
		});
		Platform.runLater(ServiceInfo.loginButton::fire);
		waitFor(() -> ServiceInfo.lineFriendsTableView != null && ServiceInfo.lineFriendsTableView.getItems().size() == friends);
	}

	/**
	 * A login reply's data for an account whose licence started on startDate.
	 */
	public static JSONObject loginData(String startDate, String periodType, JSONArray friends) {
		JSONObject data = new JSONObject().put("friends_list", friends).put("token", "T1").put("login_account", "DEMO01")
				.put("uuid", "M1").put("lin_bot_basic_id", "@demo").put("license_start_date", startDate)
				.put("license_period_type", periodType).put("send_message_allow", 1);
		// Every remaining key is given an empty string. Only the licence start, period type and
		// friend list vary per call.
		for (String key : new String[] { "bank_id", "bank_account", "bank_name", "member_fax_number", "email_url",
				"email_account", "email_password", "email_port", "email_SSL", "email_protocol" }) {
			data.put(key, "");
		}
		return data;
	}

	public static JSONArray friends(String... idAndName) {
		JSONArray list = new JSONArray();
		// Arguments come in pairs, ID then name: friends("U1", "N1", "U2", "N2") gives two
		// entries. An odd count throws ArrayIndexOutOfBoundsException on the last ID.
		for (int i = 0; i < idAndName.length; i += 2) {
			list.put(new JSONObject().put("line_friend_id", idAndName[i]).put("line_friend_name", idAndName[i + 1]));
		}
		return list;
	}

	/**
	 * The member service on port 8080: records every decrypted message and answers a command with
	 * the reply set for it.
	 */
	@WebSocket
	public static class MemberService {
		public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		public final Map<String, JSONObject> replies = new ConcurrentHashMap<String, JSONObject>();
		private Session session;
		private Server server;

		public MemberService start() throws Exception {
			server = new Server(8080);
			ServletContextHandler context = new ServletContextHandler();
			context.addServlet(new ServletHolder(new WebSocketServlet() {
				@Override
				public void configure(WebSocketServletFactory factory) {
					// Every upgrade gets this same object, so all connections share one instance
					// and session holds the latest one.
					factory.setCreator((request, response) -> MemberService.this);
				}
			}), "/entrance");
			server.setHandler(context);
			server.start();
			return this;
		}

		public void stop() throws Exception {
			server.stop();
		}

		@OnWebSocketConnect
		public void onConnect(Session session) {
			this.session = session;
		}

		@OnWebSocketMessage
		public void onMessage(String text) throws Exception {
			JSONObject message = new JSONObject(WebsocketServiceHandler.decrypt(text));
			received.add(message);
			JSONObject reply = replies.get(message.getString("command"));
			if (reply != null) {
				// The stored reply is copied through its text before the command is added, so the
				// table entry stays unchanged for later messages. For example, reply("x", 0, d)
				// answers each "x" with {status: 0, data: d, command: "x"}.
				send(new JSONObject(reply.toString()).put("command", message.getString("command")));
			}
		}

		public void send(JSONObject message) throws Exception {
			// Encrypts with the client's own method, so both ends use the same configured key.
			// session is set only in onConnect, so a client must have connected first.
			session.getRemote().sendString(WebsocketServiceHandler.encrypt(message.toString()));
		}

		public void reply(String command, int status, JSONObject data) {
			replies.put(command, new JSONObject().put("status", status).put("data", data));
		}

		/**
		 * The next message the client sent with this command.
		 */
		public JSONObject next(String command) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			// Messages with other commands are taken off the queue and dropped while searching.
			// Each poll waits only for the time left, and a negative remainder returns null at
			// once.
			for (JSONObject message; (message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
				if (message.getString("command").equals(command)) {
					return message;
				}
			}
			throw new AssertionError("the client sent no " + command);
		}
	}

	/**
	 * Serves the files under root over HTTPS with a certificate for pic.updates.example, which the
	 * test JVM and its children trust.
	 */
	public static HttpsServer httpsServer(int port, Path root) throws Exception {
		// The keystore is made once with the JDK's keytool and reused by later runs; waitFor
		// blocks until keytool ends.
		if (!new File(KEYSTORE).exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
					"-keyalg", "RSA", "-keystore", KEYSTORE, "-storepass", "changeit", "-keypass", "changeit",
					"-dname", "CN=pic.updates.example", "-ext", "SAN=dns:pic.updates.example", "-validity", "30")
					.inheritIO().start().waitFor();
		}
		// Pointing the trust store at the same file makes clients in this JVM trust the
		// self-signed certificate, as long as their default SSL context is first built after this.
		System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(KEYSTORE), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			// The leading slash is dropped so the path resolves under root: /a/b.zip reads
			// root/a/b.zip.
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			// A missing or empty file gets 404 with length -1, meaning no body. Any other file
			// gets 200 and its exact length.
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
