/*
 * Runs the real login screen against the member service, keeping one stage, one database file and
 * one connection across all the steps. Helpers look up nodes by id in the current scene, fill in
 * and fire the login form, and reload the login view as a restart would. The steps go from
 * connecting, through the saved language and remembered account, a lost connection and each kind
 * of login reply, to the main view. The last step restarts the service, and the client then logs
 * in again by itself.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import static com.miveren.faxlinebot.member.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.miveren.faxlinebot.member.client.ClientTestSupport.MemberService;
import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;

import java.io.File;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The login screen as a member uses it: one client, started once, steps in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {

	static MemberService service;
	/**
	 * The stage is built on the FX thread and returned, so every step looks up nodes in whatever
	 * scene it shows at that moment.
	 */
	static Stage stage;

	@BeforeAll
	static void startClient() throws Exception {
		// A fresh database file keeps a language or remembered account saved by earlier runs out
		// of these steps.
		new File("FaxLinebotMember.db").delete();
		startFx();
		service = new MemberService().start();
		stage = onFx(() -> {
			Stage primaryStage = new Stage();
			new Startup().start(primaryStage);
			return primaryStage;
		});
	}

	/**
	 * The cast is unchecked and goes to whatever type the caller assigns; an unknown id gives
	 * null.
	 */
	static <T> T node(String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	/**
	 * The fields are set on the FX thread and waited for. The button is fired through runLater
	 * without waiting, so the test thread stays free to read or answer the alert the click may
	 * open.
	 */
	static void login(String account, String password) throws Exception {
		runFx(() -> {
			((TextField) node("accountTextField")).setText(account);
			((TextField) node("passwordTextField")).setText(password);
		});
		Platform.runLater(() -> ((Button) node("loginButton")).fire());
	}

	/**
	 * Loads the login FXML into a new scene on the same stage, as a fresh start would, so what it
	 * shows afterwards must come from the database.
	 */
	static void restartLoginView() throws Exception {
		runFx(() -> {
			try {
				stage.setScene(new Scene((Parent) FXMLLoader.load(Startup.class.getResource(
						"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotLoginDisplayView.fxml"))));
				// in a new process the connection thread enables it after its first attempt
				ServiceInfo.loginButton.setDisable(false);
			} catch (Exception e) {
				// FXMLLoader.load throws checked exceptions that the FX lambda cannot pass on.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	@Order(1)
	void startShowsTheTitledLoginViewAndConnects() throws Exception {
		// The window title is the configured version string.
		assertEquals(ServiceConfig.version(), onFx(() -> stage.getTitle()));
		assertTrue(ServiceConfig.version().endsWith(" v241109-2002"));
		// The client counts as ready only once the connection flag is set and the login button is
		// enabled.
		waitFor(() -> ServiceInfo.connectionStatus && !((Button) node("loginButton")).isDisabled());
	}

	@Test
	@Order(2)
	void languageIsSavedAndRestored() throws Exception {
		// Choosing English must translate the open view at once and save the choice. After the
		// reload the chooser and the texts come back in English, and 中文 then restores the Chinese
		// text.
		runFx(() -> ((ChoiceBox<String>) node("languageChoiceBox")).setValue("English"));
		assertEquals("Log in", onFx(() -> ((Button) node("loginButton")).getText()));
		assertEquals("English", BusinessDBLogic.getLanguage());
		restartLoginView();
		assertEquals("English", onFx(() -> ((ChoiceBox<String>) node("languageChoiceBox")).getValue()));
		assertEquals("Remember account", onFx(() -> ((CheckBox) node("rememberAccountCheckBox")).getText()));
		runFx(() -> ((ChoiceBox<String>) node("languageChoiceBox")).setValue("中文"));
		assertEquals("登入", onFx(() -> ((Button) node("loginButton")).getText()));
	}

	@Test
	@Order(3)
	void wrongPasswordFailsAndRememberedAccountIsUpperCased() throws Exception {
		// A -1 login status is queued as the answer to the wrong password.
		service.reply("memberLogin", -1, new JSONObject());
		runFx(() -> {
			((TextField) node("accountTextField")).replaceText(0, 0, "demo01");
			((CheckBox) node("rememberAccountCheckBox")).setSelected(true);
		});
		// Lower-case text typed into the account field reads back in upper case.
		assertEquals("DEMO01", onFx(() -> ((TextField) node("accountTextField")).getText()));
		login("DEMO01", "wrong");
		assertEquals("wrong", service.next("memberLogin").getJSONObject("data").getString("login_password"));
		assertEquals(ServiceUtil.multiLanguageResource.getString("登入失敗"), alertText());
		waitFor(() -> !((Button) node("loginButton")).isDisabled());
		// The failed login still saved the account with remember set to 1.
		assertTrue(new JSONObject("{loginAccount: DEMO01, remember: 1}").similar(BusinessDBLogic.getLoginRemember()));

		restartLoginView();
		assertEquals("DEMO01", onFx(() -> ((TextField) node("accountTextField")).getText()));
		// Unticking the box after the reload clears the remember flag in the database straight
		// away.
		runFx(() -> ((CheckBox) node("rememberAccountCheckBox")).setSelected(false));
		assertEquals(0, BusinessDBLogic.getLoginRemember().getInt("remember"));
	}

	@Test
	@Order(4)
	void withoutConnectionLoginShowsTheConnectionAlert() throws Exception {
		// The client must notice the lost connection before the login is tried, and its alert is
		// compared as literal text. The service is then restarted for the later steps.
		service.stop();
		waitFor(() -> !ServiceInfo.connectionStatus);
		login("DEMO01", "1234");
		assertEquals("連線異常", alertText());
		waitFor(() -> !((Button) node("loginButton")).isDisabled());
		service = new MemberService().start();
		waitFor(() -> ServiceInfo.connectionStatus);
	}

	@Test
	@Order(5)
	void loginReplyBranches() throws Exception {
		// expired licence: its own styled alert
		service.reply("memberLogin", -7, new JSONObject());
		login("OLD01", "1234");
		// The expired alert is answered with its first button, and it carries its own style class.
		DialogPane expired = answerAlert(0);
		assertTrue(expired.getStyleClass().contains("dialogPaneAlert"));
		assertTrue(expired.getContentText().startsWith("您的使用期已到期"));
		waitFor(() -> !((Button) node("loginButton")).isDisabled());

		// a missing field: login fails, the fields read before it keep their values
		JSONObject data = loginData(LocalDate.now().toString(), "3", friends("U1", "Amy"));
		data.remove("bank_id");
		service.reply("memberLogin", 1, data);
		login("DEMO01", "1234");
		assertEquals(ServiceUtil.multiLanguageResource.getString("登入失敗"), alertText());
		assertEquals("T1", ServiceInfo.token);
		assertTrue(ServiceInfo.firstTimeLogin);

		// success: the main view replaces the login view
		service.reply("memberLogin", 1, loginData(LocalDate.now().toString(), "3", friends("U1", "Amy")));
		login("DEMO01", "1234");
		// The main view is recognised by its friends table, and a successful login clears
		// firstTimeLogin.
		waitFor(() -> stage.getScene().lookup("#lineFriendsTableView") != null);
		assertFalse(ServiceInfo.firstTimeLogin);
	}

	@Test
	@Order(6)
	void afterTheServiceRestartsTheClientLogsInAgainAndReports() throws Exception {
		// The UI is not touched here. The client must reconnect, repeat the last successful login
		// with the same account and password, and then report zero downloads, since this database
		// holds no pictures.
		service.stop();
		service = new MemberService().start();
		service.reply("memberLogin", 1, loginData(LocalDate.now().toString(), "3", friends("U1", "Amy")));
		JSONObject relogin = service.next("memberLogin").getJSONObject("data");
		assertEquals("DEMO01", relogin.getString("login_account"));
		assertEquals("1234", relogin.getString("login_password"));
		JSONObject report = service.next("memberUpdateInfoAdmin").getJSONObject("data");
		assertEquals("0", report.getString("total_download_count"));
	}
}
