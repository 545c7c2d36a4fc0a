/*
 * Handles the server's reply to a delete-friend request. It reads the integer "status" first: an
 * unreadable status or any value other than 1 shows a localized error alert. Status 1 calls
 * WebsocketServiceHandler.lineFriendsListUpdate(), and if that call throws, an error alert is
 * shown instead. Every path ends by hiding ServiceInfo.lineFriendEditMenu on the JavaFX thread.
 * When there is an alert, the menu is hidden only after the user dismisses it.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 刪除好友API
 * APIScriptNameMap : MEMBER_LINE_FRIEND_DELETE
 */
public class MemberDeleteLineFriendHandler implements ICommandHandler {
	private static final Logger log = Logger.getLogger(MemberDeleteLineFriendHandler.class);

	@Override
	public void handleCommand(JSONObject data) {

		// The default of 0 is never compared, because a failed parse returns from the catch below.
		int status = 0;

		try {
			status = data.getInt("status");
		} catch (JSONException e) {

			log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_DELETE.getAPIScriptNameMap() + " 刪除異常", e);

			Platform.runLater(new Runnable() {
				public void run() {

					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
					alert.showAndWait();
					// The edit menu stays open behind the blocking alert and is hidden once the
					// alert is dismissed.
					ServiceInfo.lineFriendEditMenu.hide();
					
				}
			});

			return;
		}

		if (status != 1) {

			log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_DELETE.getAPIScriptNameMap() + " API回傳錯誤，status=" + status);

			Platform.runLater(new Runnable() {
				public void run() {

					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
					alert.showAndWait();
					ServiceInfo.lineFriendEditMenu.hide();

				}
			});

			return;
		} else {

			// This handler does not touch the friend table itself; the refresh is left to
			// lineFriendsListUpdate. Its checked JSON, cipher and IO exceptions are all caught
			// below.
			try {
				
				WebsocketServiceHandler.lineFriendsListUpdate();
		
			} catch (JSONException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException e) {
				
				log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_LIST_UPDATE.getAPIScriptNameMap() + " 更新好友名單解析資料異常", e);
				
				Platform.runLater(new Runnable() {
					public void run() {

						Alert alert = new Alert(AlertType.ERROR);
						alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
						alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
						// This failure path uses the "登入失敗" resource key for its message, unlike
						// the "失敗" key used for the status errors above.
						alert.setContentText(ServiceUtil.multiLanguageResource.getString("登入失敗"));
						alert.showAndWait();
						ServiceInfo.lineFriendEditMenu.hide();
					}
				});

				// Returning here skips the plain hide below, because the error runnable already
				// hides the menu after its alert.
				return;

			} 
			
			// This is the success path: no alert is shown, and the edit menu is simply closed.
			Platform.runLater(new Runnable() {
				public void run() {

					ServiceInfo.lineFriendEditMenu.hide();
				}
			});

		}			
	}
}
