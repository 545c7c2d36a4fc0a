/*
 * Reacts to the server's reply to a password change by reading the integer "status" from the reply
 * and showing a localized alert on the JavaFX application thread. If the status is missing, not an
 * integer, or anything other than 1, an error alert is shown and the password-change button is
 * re-enabled. Status 1 shows a success alert, re-enables the login button and closes
 * ServiceInfo.slaveStage. All UI objects it touches are static references held in ServiceInfo.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 會員改變密碼API
 * APIScriptNameMap : MEMBER_CHANGE_MEMBER_PASSWORD
 */
public class MemberChangePasswordHandler implements ICommandHandler {
	private static final Logger log = Logger.getLogger(MemberChangePasswordHandler.class);

	@Override
	public void handleCommand(JSONObject data) {

		// The default of 0 is never compared, because the catch below returns before the status
		// check.
		int status = 0;

		try {
			status = data.getInt("status");
		} catch (JSONException e) {

			log.info(APIScriptNameMap.MEMBER_CHANGE_MEMBER_PASSWORD.getAPIScriptNameMap() + " 更改異常", e);

			// JavaFX controls and alerts may only be used on the application thread, so every UI
			// change in this handler is queued with Platform.runLater instead of being run
			// directly.
			Platform.runLater(new Runnable() {
				public void run() {

					ServiceInfo.updateLineFriendsButton.setDisable(false);
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
					// showAndWait blocks until the user dismisses the alert, so the button is
					// re-enabled only after that.
					alert.showAndWait();
					ServiceInfo.memberChanegePasswordButton.setDisable(false);
				}
			});

			return;
		}

		if (status != 1) {

			log.info(APIScriptNameMap.MEMBER_CHANGE_MEMBER_PASSWORD.getAPIScriptNameMap() + " 更改失敗，status → " + status);

			Platform.runLater(new Runnable() {
				public void run() {
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
					alert.showAndWait();
					ServiceInfo.memberChanegePasswordButton.setDisable(false);
				}
			});

			return;
		} else {

			Platform.runLater(new Runnable() {
				public void run() {

					Alert alert = new Alert(AlertType.INFORMATION);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("確認"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("確認"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("成功"));
					alert.showAndWait();
					ServiceInfo.loginButton.setDisable(false);
					// The secondary stage closes only after the success alert has been dismissed,
					// and the login button is already usable again at that point.
					ServiceInfo.slaveStage.close();
				}
			});

		}
	}
}
