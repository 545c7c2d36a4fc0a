/*
 * Handles the service's reply to a friend rename. On success it asks the service for the friend
 * list again and closes the rename popup that openPopup stored in ServiceInfo.slaveStage. On
 * failure it shows an error alert.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/*
 * 修改好友名稱API
 * APIScriptNameMap : MEMBER_MODIFY_LINE_FRIEND_NAME
 */
public class MemberModifyLineFriendNameHandler implements ICommandHandler {
	private static final Logger log = Logger.getLogger(MemberModifyLineFriendNameHandler.class);

	/**
	 * Only status 1 counts as success: the friend list is requested again and the popup closes.
	 * Anything else, or a failed list request, shows the error alert and leaves the popup open.
	 */
	@Override
	public void handleCommand(JSONObject data) {

		try {
			int status = data.getInt("status");
			if (status == 1) {
				WebsocketServiceHandler.lineFriendsListUpdate();
				// The close is queued onto the JavaFX application thread, where Stage calls must
				// run, and the return then skips the alert below.
				Platform.runLater(new Runnable() {
					public void run() {
						ServiceInfo.slaveStage.close();
					}
				});
				return;
			}
			log.info(APIScriptNameMap.MEMBER_MODIFY_LINE_FRIEND_NAME.getAPIScriptNameMap() + " API回傳錯誤，status=" + status);
		} catch (Exception e) {
			log.info(APIScriptNameMap.MEMBER_MODIFY_LINE_FRIEND_NAME.getAPIScriptNameMap() + " 修改異常", e);
		}

		// Reached both after a status other than 1 and after any exception, such as a missing
		// status field; the alert texts come from the current language bundle.
		Platform.runLater(new Runnable() {
			public void run() {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
				alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
				alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
				alert.showAndWait();
			}
		});
	}
}
