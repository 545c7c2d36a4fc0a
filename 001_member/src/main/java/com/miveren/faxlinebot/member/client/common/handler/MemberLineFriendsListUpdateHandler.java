/*
 * Applies a friend-list reply from the server to the member window. The "status" check is the same
 * as in the other handlers; on failure an error alert is shown and the update button is
 * re-enabled. On success the list is stored in ServiceInfo.friendsInfoList. Two observable lists
 * are then built from it. The download-total list also pulls per-friend picture counts from
 * BusinessDBLogic.getPicCountByAccount and mail sender totals from getTotalMailDownloadCountList.
 * Each finished piece is handed to the UI with its own Platform.runLater, so a later failure does
 * not undo pieces that were already posted.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadTotalDataModel;

import java.sql.SQLException;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 會員更新line好友名單API
 * APIScriptNameMap : MEMBER_LINE_FRIEND_LIST_UPDATE
 */
public class MemberLineFriendsListUpdateHandler implements ICommandHandler {
	private static final Logger log = Logger.getLogger(MemberLineFriendsListUpdateHandler.class);

	/**
	 * Only status 1 counts as success. On success the received list replaces
	 * ServiceInfo.friendsInfoList and feeds three views: the friend-count label, the friend table
	 * and the download-total table. Models are built on the calling thread and only handed to the
	 * UI through Platform.runLater.
	 */
	@Override
	public void handleCommand(JSONObject data) {

		// The default of 0 is never compared, because a failed parse returns from the catch below.
		int status = 0;

		try {
			status = data.getInt("status");
		} catch (JSONException e) {

			log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_LIST_UPDATE.getAPIScriptNameMap() + " 更新異常", e);

			Platform.runLater(new Runnable() {
				public void run() {

					ServiceInfo.updateLineFriendsButton.setDisable(false);
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
					alert.showAndWait();
				}
			});
			return;
		}

		if (status != 1) {

			log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_LIST_UPDATE.getAPIScriptNameMap() + " API回傳錯誤，status=" + status);

			Platform.runLater(new Runnable() {
				public void run() {
					
					ServiceInfo.updateLineFriendsButton.setDisable(false);
					Alert alert = new Alert(AlertType.ERROR);
					alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
					alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
					alert.showAndWait();
				}
			});

			return;
		} else {

			try {
				// receive friends list[line order bot] all
				ServiceInfo.friendsInfoList = data.getJSONObject("data").getJSONArray("friends_list");

				Platform.runLater(new Runnable() {
					public void run() {

						// The label text is the localized prefix followed directly by the array
						// length, for example the prefix then 12 when the reply holds 12 friends.
						ServiceInfo.lineFriendsCountLabel
								.setText(ServiceUtil.multiLanguageResource.getString("LINE好友數")
										+ ServiceInfo.friendsInfoList.length());
					}
				});


				// about lineFriendsList in left select area
				ObservableList<LineFriendsListDataModel> lineFriendObservableList = FXCollections.observableArrayList();

				// Each entry must have both line_friend_name and line_friend_id; a missing key
				// throws JSONException to the catch below before the friend table is posted. The
				// checkbox flag for every row starts as false.
				for (int i = 0; i < ServiceInfo.friendsInfoList.length(); i++) {

					lineFriendObservableList.add(i,
							new LineFriendsListDataModel(false,
									ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_name"),
									ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_id")));

				}

				Platform.runLater(new Runnable() {
					public void run() {

						ServiceInfo.lineFriendsTableView.setItems(lineFriendObservableList);
						ServiceInfo.lineFriendsTableView.refresh();
						// Clearing and then calling selectFirst leaves exactly the first row
						// selected; with an empty list, nothing is selected.
						ServiceInfo.lineFriendsTableView.getSelectionModel().clearSelection();
						ServiceInfo.lineFriendsTableView.getSelectionModel().selectFirst();

						// On success, the update button is re-enabled here together with the table
						// refresh, not when the later download table is shown.
						ServiceInfo.updateLineFriendsButton.setDisable(false);
					}
				});

				// about total picture download statistics report in center area(朋友 count)
				ObservableList<PicDownloadTotalDataModel> linePicTotalObservableList = FXCollections.observableArrayList();

				// Counts are looked up by friend name, not by id, so two friends with the same
				// name both get the count stored for that name.
				for (int i = 0; i < ServiceInfo.friendsInfoList.length(); i++) {

					linePicTotalObservableList.add(i,
							new PicDownloadTotalDataModel(
									ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_name"),
									BusinessDBLogic.getPicCountByAccount(ServiceInfo.friendsInfoList.getJSONObject(i)
											.getString("line_friend_name"))));
				}

				// about total picture download statistics report in center area(fax.mail count)
				JSONArray dbMailDownloadCountList = BusinessDBLogic.getTotalMailDownloadCountList();
	
				// add(i, ...) inserts at index i, so mail senders are placed ahead of the friend
				// rows, in DB order. For friends A,B and senders X,Y: [A,B] becomes [X,A,B] and
				// then [X,Y,A,B].
				for (int i = 0; i < dbMailDownloadCountList.length(); i++) {

					linePicTotalObservableList.add(i,
							new PicDownloadTotalDataModel(
									dbMailDownloadCountList.getJSONObject(i).getString("senderName"),
									Integer.valueOf(dbMailDownloadCountList.getJSONObject(i).getString("downloadTotalCount"))));
				}

				// Table UI display 
				Platform.runLater(new Runnable() {
					public void run() {

						ServiceInfo.picDownloadTotalTableView.setItems(linePicTotalObservableList);
						ServiceInfo.picDownloadTotalTableView.refresh();

					}
				});

			} catch (JSONException | SQLException e) {

				// A JSON or SQL failure here can follow runnables that were already posted. For
				// example, a SQL error in getPicCountByAccount still leaves the new count label
				// and friend table in place, and only the download table is skipped.
				log.info(APIScriptNameMap.MEMBER_LINE_FRIEND_LIST_UPDATE.getAPIScriptNameMap() + " 更新好友名單解析資料異常", e);

				Platform.runLater(new Runnable() {
					public void run() {

						Alert alert = new Alert(AlertType.ERROR);
						alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
						alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
						alert.setContentText(ServiceUtil.multiLanguageResource.getString("登入失敗"));
						alert.showAndWait();
						ServiceInfo.updateLineFriendsButton.setDisable(false);
					}
				});

				return;
			}

		}

	}
}
