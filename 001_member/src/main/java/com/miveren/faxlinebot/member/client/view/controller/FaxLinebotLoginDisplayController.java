/*
 * Drives the login screen of a JavaFX client: it restores the remembered account and the saved
 * language from the local database, fills every caption from the multi-language resource, and
 * sends the entered credentials to the websocket handler. State is shared through static
 * ServiceInfo fields, which this controller both reads, such as the connection status and the
 * primary stage, and writes, such as the login button, language, remember flag, credentials and
 * dialog button types. initialize must run first, since it publishes the login button that
 * onClick_Login later disables and enables again. A language change follows the same order as
 * initialize: set ServiceInfo.language, call ServiceUtil.setLanguage, then rebuild dialog buttons,
 * captions and fonts.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FaxLinebotLoginDisplayController implements Initializable {

	private static final Logger log = Logger.getLogger(FaxLinebotLoginDisplayController.class);
	@FXML
	private Button loginButton;
	@FXML
	private TextField accountTextField;
	@FXML
	private TextField passwordTextField;
	@FXML
	private CheckBox rememberAccountCheckBox;
	@FXML
	private ChoiceBox<String> languageChoiceBox;
	@FXML
	private Label login1Label;
	@FXML
	private Label login2Label;
	@FXML
	private Label login3Label;
	@FXML
	private Label login4Label;

	/**
	 * Called by the FXML loader after the annotated controls are injected. The remember step and
	 * the language step each catch their own database error, so a failure in one still lets the
	 * rest of the screen be built.
	 */
	public void initialize(URL location, ResourceBundle resources) {

		// The button is published to ServiceInfo and starts disabled; in this controller only the
		// failure paths of onClick_Login enable it again.
		ServiceInfo.loginButton = loginButton;
		ServiceInfo.loginButton.setDisable(true);

		try {

			JSONObject job = BusinessDBLogic.getLoginRemember();

			// A remember value of 1 restores the stored account and ticks the box; any other
			// value, such as 0, leaves the field empty. A missing key throws JSONException and
			// lands in the catch below.
			if (job.getInt("remember") == 1) {

				ServiceInfo.rememberAccount = 1;
				accountTextField.setText(job.getString("loginAccount"));
				rememberAccountCheckBox.selectedProperty().set(true);

			} else {

				ServiceInfo.rememberAccount = 0;
				accountTextField.setText("");
				rememberAccountCheckBox.selectedProperty().set(false);
			}

		} catch (SQLException | JSONException e) {
			log.info("記憶帳號操作異常", e);

			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
			alert.showAndWait();
		}

		// If the saved language cannot be read, the default entry is used instead, so the lookups
		// that follow still have a language to work with.
		try {
			ServiceInfo.language = BusinessDBLogic.getLanguage();
		} catch (SQLException e) {
			log.info(e);
			ServiceInfo.language = "中文";
		}

		// setLanguage is called only after ServiceInfo.language is settled, and every caption and
		// dialog button below is read from multiLanguageResource after this call.
		ServiceUtil.setLanguage();

		// The shared confirm and cancel button types are stored in ServiceInfo with texts in the
		// current language.
		ServiceInfo.confirmButtonType = new ButtonType(ServiceUtil.multiLanguageResource.getString("確定"));
		ServiceInfo.cancelButtonType = new ButtonType(ServiceUtil.multiLanguageResource.getString("取消"));
		// The four choices are added once here; setValue then selects the saved language.
		languageChoiceBox.getItems().addAll("中文", "English", "Tiếng Việt", "แบบไทย");
		languageChoiceBox.setValue(ServiceInfo.language);

		loginButton.setText(ServiceUtil.multiLanguageResource.getString("登入"));
		login1Label.setText(ServiceUtil.multiLanguageResource.getString("歡迎使用傳真LINE外掛系統"));
		login2Label.setText(ServiceUtil.multiLanguageResource.getString("帳號A"));
		login3Label.setText(ServiceUtil.multiLanguageResource.getString("密碼"));
		login4Label.setText(ServiceUtil.multiLanguageResource.getString("語系"));
		rememberAccountCheckBox.setText(ServiceUtil.multiLanguageResource.getString("記憶帳號"));

		// Only "中文", also the fallback when the stored language can't be read, gets the bold font.
		// Any other value takes the plain Arial branch.
		if (ServiceInfo.language.equals("中文")) {

			loginButton.setStyle("-fx-font-family: 'Arial-Bold';");
			login1Label.setStyle("-fx-font-family: 'Arial-Bold';");
			login2Label.setStyle("-fx-font-family: 'Arial-Bold';");
			login3Label.setStyle("-fx-font-family: 'Arial-Bold';");
			login4Label.setStyle("-fx-font-family: 'Arial-Bold';");
			languageChoiceBox.setStyle("-fx-font-family: 'Arial-Bold';");
			rememberAccountCheckBox.setStyle(
					"-fx-font-family: 'Arial-Bold'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black;-fx-cursor: default;");
			rememberAccountCheckBox.setOnMouseEntered(event -> rememberAccountCheckBox.setStyle(
					"-fx-font-family: 'Arial-Bold'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black; -fx-cursor: default;"));
			rememberAccountCheckBox.setOnMouseExited(event -> rememberAccountCheckBox.setStyle(
					"-fx-font-family: 'Arial-Bold'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black; -fx-cursor: default;"));

		} else {

			loginButton.setStyle("-fx-font-family: 'Arial';");
			login1Label.setStyle("-fx-font-family: 'Arial';");
			login2Label.setStyle("-fx-font-family: 'Arial';");
			login3Label.setStyle("-fx-font-family: 'Arial';");
			login4Label.setStyle("-fx-font-family: 'Arial';");
			languageChoiceBox.setStyle("-fx-font-family: 'Arial';");
			rememberAccountCheckBox.setStyle(
					"-fx-font-family: 'Arial'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black;-fx-cursor: default;");
			rememberAccountCheckBox.setOnMouseEntered(event -> rememberAccountCheckBox.setStyle(
					"-fx-font-family: 'Arial'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black; -fx-cursor: default;"));
			rememberAccountCheckBox.setOnMouseExited(event -> rememberAccountCheckBox.setStyle(
					"-fx-font-family: 'Arial'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black; -fx-cursor: default;"));
		}

		// Runs when the user picks another language: the choice is saved first, then dialog button
		// types, captions, window title and fonts are redone in the same order as in initialize.
		// If saving fails, the in-memory language falls back to the default entry and the screen
		// is redrawn in that language.
		languageChoiceBox.setOnAction((event) -> {

			ServiceInfo.language = languageChoiceBox.getValue();

			try {
				BusinessDBLogic.updateLanguage(ServiceInfo.language);
			} catch (SQLException e) {
				log.info(e);
				ServiceInfo.language = "中文";
			}

			ServiceUtil.setLanguage();

			ServiceInfo.confirmButtonType = new ButtonType(ServiceUtil.multiLanguageResource.getString("確定"));
			ServiceInfo.cancelButtonType = new ButtonType(ServiceUtil.multiLanguageResource.getString("取消"));

			loginButton.setText(ServiceUtil.multiLanguageResource.getString("登入"));
			login1Label.setText(ServiceUtil.multiLanguageResource.getString("歡迎使用傳真LINE外掛系統"));
			login2Label.setText(ServiceUtil.multiLanguageResource.getString("帳號A"));
			login3Label.setText(ServiceUtil.multiLanguageResource.getString("密碼"));
			login4Label.setText(ServiceUtil.multiLanguageResource.getString("語系"));
			rememberAccountCheckBox.setText(ServiceUtil.multiLanguageResource.getString("記憶帳號"));
			// The window title comes from ServiceConfig.version() and is set again after each
			// language switch.
			ServiceInfo.primaryStage.setTitle(ServiceConfig.version());

			// Same font rule as in initialize.
			if (ServiceInfo.language.equals("中文")) {
				loginButton.setStyle("-fx-font-family: 'Arial-Bold';");
				login1Label.setStyle("-fx-font-family: 'Arial-Bold';");
				login2Label.setStyle("-fx-font-family: 'Arial-Bold';");
				login3Label.setStyle("-fx-font-family: 'Arial-Bold';");
				login4Label.setStyle("-fx-font-family: 'Arial-Bold';");
				languageChoiceBox.setStyle("-fx-font-family: 'Arial-Bold';");
				rememberAccountCheckBox.setStyle(
						"-fx-font-family: 'Arial-Bold'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black;-fx-cursor: default;");
				rememberAccountCheckBox.setOnMouseEntered(e -> rememberAccountCheckBox.setStyle(
						"-fx-font-family: 'Arial-Bold'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black; -fx-cursor: default;"));
				rememberAccountCheckBox.setOnMouseExited(e -> rememberAccountCheckBox.setStyle(
						"-fx-font-family: 'Arial-Bold'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black; -fx-cursor: default;"));
			} else {

				loginButton.setStyle("-fx-font-family: 'Arial';");
				login1Label.setStyle("-fx-font-family: 'Arial';");
				login2Label.setStyle("-fx-font-family: 'Arial';");
				login3Label.setStyle("-fx-font-family: 'Arial';");
				login4Label.setStyle("-fx-font-family: 'Arial';");
				languageChoiceBox.setStyle("-fx-font-family: 'Arial';");
				rememberAccountCheckBox.setStyle(
						"-fx-font-family: 'Arial'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black;-fx-cursor: default;");
				rememberAccountCheckBox.setOnMouseEntered(e -> rememberAccountCheckBox.setStyle(
						"-fx-font-family: 'Arial'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black; -fx-cursor: default;"));
				rememberAccountCheckBox.setOnMouseExited(e -> rememberAccountCheckBox.setStyle(
						"-fx-font-family: 'Arial'; -fx-font-size: 18px; -fx-background-color: transparent; -fx-text-fill: black; -fx-cursor: default;"));
			}

		});

		// Drop any text selection when the account field gains focus
		accountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {

			if (newValue) {
				// Deferred with runLater so the check happens after the control finishes its own
				// focus handling; if the anchor differs from the caret there is a selection, and
				// it is collapsed onto the caret.
				Platform.runLater(() -> {
					int caretPosition = accountTextField.getCaretPosition();
					if (accountTextField.getAnchor() != caretPosition) {
						accountTextField.selectRange(caretPosition, caretPosition);
					}
				});
			}
		});

		// Every inserted piece of text, typed or pasted, is upper-cased before it reaches the
		// field, so typing ab1 yields AB1; deletions carry empty text and pass unchanged. The
		// account saved and sent at login is therefore upper case.
		accountTextField.setTextFormatter(new TextFormatter<String>(change -> {
			change.setText(change.getText().toUpperCase());
			return change;
		}));

		// Ticking only sets the shared flag, and the account itself is saved at the next login.
		// Unticking also writes 0 to the database at once, so the next start shows an empty
		// account field even without a login.
		rememberAccountCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

				if (newValue) {

					ServiceInfo.rememberAccount = 1;

				} else {

					ServiceInfo.rememberAccount = 0;

					try {
						BusinessDBLogic.updateRememberAccount(0);
					} catch (SQLException e) {
						log.info("記憶帳號操作異常", e);

						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("記憶帳號異常");
						alert.showAndWait();
					}
				}
			}
		});
	}

	/**
	 * Starts a login with the entered account and password. The button stays disabled unless the
	 * connection check or the sending fails.
	 */
	@FXML
	public void onClick_Login(ActionEvent event) {

		try {

			// The wait status and its counter are reset before each attempt, and the button is
			// disabled so a second click cannot start another login while this one is in progress.
			ServiceInfo.loginWaitStatus = 0;
			ServiceInfo.loginWaitStatusCounter = 0;
			ServiceInfo.loginButton.setDisable(true);

			// Without a connection nothing is saved or sent: an alert is shown, the button is
			// enabled again and the handler returns.
			if (ServiceInfo.connectionStatus == false) {

				log.info("連接服務器異常");

				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("錯誤");
				alert.setContentText("連線異常");
				alert.showAndWait();
				ServiceInfo.loginButton.setDisable(false);
				return;
			}

			// The remember-account writes are queued on the FX application thread and run after
			// this handler returns. A database failure there only shows an alert; the login itself
			// still goes ahead.
			Platform.runLater(new Runnable() {

				@Override
				public void run() {

					try {

						// With remembering on, the current field text is saved as the account;
						// otherwise the stored account is cleared to an empty string.
						if (ServiceInfo.rememberAccount == 1) {
							BusinessDBLogic.updateRememberAccount(1);
							BusinessDBLogic.updateLoginAccount(accountTextField.getText());
						} else {
							BusinessDBLogic.updateRememberAccount(0);
							BusinessDBLogic.updateLoginAccount("");
						}
					} catch (SQLException e) {
						log.info("記憶帳號操作異常", e);

						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("錯誤");
						alert.setContentText("記憶帳號異常");
						alert.showAndWait();
					}
				}
			});

			// Credentials are copied into ServiceInfo before the send, so they stay readable after
			// the handler returns.
			ServiceInfo.loginPassword = passwordTextField.getText();
			ServiceInfo.loginAccount = accountTextField.getText();

			// memberLogin can throw the IO, cipher and JSON exceptions caught below, and each of
			// them leads to the button being enabled again.
			WebsocketServiceHandler.memberLogin(ServiceInfo.loginAccount, ServiceInfo.loginPassword);

			// Pauses the calling thread for 2000 ms after sending; on success the button stays
			// disabled.
			Thread.sleep(2000);

		} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException | BadPaddingException | JSONException | InterruptedException e) {
			// Failures are logged, and the login button is enabled again for another try.
			log.info("載入場景異常", e);
			ServiceInfo.loginButton.setDisable(false);
		}
	}
}
