/*
 * Processes the server's login reply. Status -7 shows a fixed-text expiry alert, and any other
 * status except 1, or an unreadable status, shows a localized login-failure alert; both re-enable
 * the login button. On status 1, session values (friend list, token, account, uuid, license, bank
 * and email settings) are copied from the "data" object into static ServiceInfo fields. On the
 * first login it then loads the main FXML view into ServiceInfo.primaryStage. On later logins it
 * instead reports the download report row count and the unprinted picture count through
 * WebsocketServiceHandler.memberUpdateInfoAdmin. The fields are filled before either branch, so
 * both branches see the new session values.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.DialogPane;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Login API
 * APIScriptNameMap : MEMBER_LOGIN	
 */
public class MemberLoginHandler implements ICommandHandler {
	private static final Logger log = Logger.getLogger(MemberLoginHandler.class);

	@Override
	public void handleCommand(JSONObject data) {

		// The default of 0 is never compared, because a failed parse returns from the catch below.
		int status = 0;

		try {
			status = data.getInt("status");
		} catch (JSONException e) {

			log.info(APIScriptNameMap.MEMBER_LOGIN.getAPIScriptNameMap() + " 登入異常", e);

			Platform.runLater(new Runnable() {
				public void run() {
					
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("登入失敗"));
					alert.showAndWait();
					ServiceInfo.loginButton.setDisable(false);

				}
			});
			return;
		}

		// -7 is tested before the generic status check, so it gets its own expiry message instead
		// of the ordinary login-failure alert.
		if (status == -7) {

			log.info(APIScriptNameMap.MEMBER_OUT_OF_DATE_USAGE.getAPIScriptNameMap() + " 會員超過使用期限 → " + status);

			Platform.runLater(new Runnable() {
				public void run() {

					Alert alert = new Alert(AlertType.ERROR);
					// Unlike the other alerts, this title and message are fixed strings rather
					// than resource lookups, and the dialog is styled with the dialogPaneAlert
					// class from application.css.
					alert.setTitle("錯誤");
					alert.setContentText("您的使用期已到期\n請盡速聯繫本公司客服");
					DialogPane dialogPane = alert.getDialogPane();
					dialogPane.getStylesheets().add(getClass().getResource("/com/miveren/faxlinebot/member/client/view/resource/application.css").toExternalForm());
					dialogPane.getStyleClass().add("dialogPaneAlert");
					alert.showAndWait();
					
					try {
						// This sleep runs on the JavaFX application thread after the alert is
						// dismissed, so the login button is re-enabled about one second later, and
						// no UI events are processed during that time.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ServiceInfo.loginButton.setDisable(false);
				}
			});
			return;

		} else if (status != 1) {

			log.info(APIScriptNameMap.MEMBER_LOGIN.getAPIScriptNameMap() + " 登入失敗，status → " + status);

			Platform.runLater(new Runnable() {
				public void run() {
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("登入失敗"));
					alert.showAndWait();
					ServiceInfo.loginButton.setDisable(false);
				}
			});

			return;
		}

		try {
			// Both values are reset at the start of the try, so they are reset even if parsing
			// below fails.
			ServiceInfo.loginWaitStatus = -1;
			ServiceInfo.loginWaitStatusCounter = 0;

			// receive friends list & token
			ServiceInfo.friendsInfoList = data.getJSONObject("data").getJSONArray("friends_list");
			ServiceInfo.token = data.getJSONObject("data").getString("token");
			ServiceInfo.loginAccount = data.getJSONObject("data").getString("login_account");
			ServiceInfo.loginUUID = data.getJSONObject("data").getString("uuid");
			
			ServiceInfo.memberBasicLineID = data.getJSONObject("data").getString("lin_bot_basic_id");
			ServiceInfo.licenseStartDate = data.getJSONObject("data").getString("license_start_date");
			ServiceInfo.licensePeriodType = data.getJSONObject("data").getString("license_period_type");
			// send_message_allow is read as an int, while every other field in this block is read
			// as a string.
			ServiceInfo.sendMessageAllow = data.getJSONObject("data").getInt("send_message_allow");
			
			// information use for remittance
			ServiceInfo.bankID = data.getJSONObject("data").getString("bank_id");
			ServiceInfo.bankAccount = data.getJSONObject("data").getString("bank_account");
			ServiceInfo.bankName = data.getJSONObject("data").getString("bank_name");
			
			// information use for emailAPI
			ServiceInfo.faxNumber = data.getJSONObject("data").getString("member_fax_number");
			ServiceInfo.emailURL = data.getJSONObject("data").getString("email_url");
			ServiceInfo.emailAccount = data.getJSONObject("data").getString("email_account");
			ServiceInfo.emailPassword = data.getJSONObject("data").getString("email_password");
			ServiceInfo.emailPort = data.getJSONObject("data").getString("email_port");
			ServiceInfo.emailSSL  = data.getJSONObject("data").getString("email_SSL");
			ServiceInfo.emailProtocol = data.getJSONObject("data").getString("email_protocol");

		} catch (JSONException e) {

			log.info(APIScriptNameMap.MEMBER_LOGIN.getAPIScriptNameMap() + " 登入後解析資料異常", e);

			Platform.runLater(new Runnable() {
				public void run() {
					
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("登入失敗"));
					alert.showAndWait();
					ServiceInfo.loginButton.setDisable(false);
				}
			});

			return;
		}

		// login successful and first time login display FaxLinebotMemberDisplayView.fxml
		if (ServiceInfo.firstTimeLogin) {

			// The flag is cleared here, before the load runnable runs, so the main view is
			// attempted at most once even if the FXML load fails; later successful logins take the
			// dashboard-report branch instead.
			ServiceInfo.firstTimeLogin = false;

			Platform.runLater(new Runnable() {
				public void run() {

					try {
						FXMLLoader mainDisplayLoader = new FXMLLoader(getClass().getResource(
								"/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotMemberDisplayView.fxml"));

						Parent mainDisplay = mainDisplayLoader.load();

						Scene mainScene = new Scene(mainDisplay);

						// set primaryStage display mainScene
						ServiceInfo.primaryStage.setScene(mainScene);
						ServiceInfo.primaryStage.setTitle(ServiceConfig.version());
						ServiceInfo.primaryStage.centerOnScreen();

						// bind action(Close Event)
						ServiceInfo.primaryStage.setOnCloseRequest((ev) -> {
							// The handler only records the close request in
							// ServiceInfo.closeEvent; the event is not consumed, so the window
							// still closes as usual.
							ServiceInfo.closeEvent = true;
						});

						ServiceInfo.loginButton.setDisable(false);

					} catch (IOException e) {

						log.info(APIScriptNameMap.MEMBER_LOGIN.getAPIScriptNameMap() + " 登入異常", e);

						Alert alert = new Alert(AlertType.ERROR);
						alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
						alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
						alert.setContentText(ServiceUtil.multiLanguageResource.getString("登入失敗"));
						alert.showAndWait();
						ServiceInfo.loginButton.setDisable(false);
					}
				}

			});

		} else {

			// reconnect WebSocket report information to admin Dashboard
			try {
				// Both counts are sent as strings: the current row count of the download report
				// table and BusinessDBLogic.getPicNotPrintCount(). Any failure is only logged,
				// with no alert, and the login still counts as successful.
				WebsocketServiceHandler.memberUpdateInfoAdmin(
						String.valueOf(ServiceInfo.picDownloadReportTableView.getItems().size()),
						String.valueOf(BusinessDBLogic.getPicNotPrintCount()));
				
				log.info("更新狀態至控台");

			} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
					| IllegalBlockSizeException | BadPaddingException | JSONException | IOException | SQLException e) {
				
				log.error("更新狀態至控台異常", e);
			}

		}

		// On first login the view load is only queued at this point, so this line is logged before
		// the scene actually switches.
		log.info("登入成功");
	}
}
