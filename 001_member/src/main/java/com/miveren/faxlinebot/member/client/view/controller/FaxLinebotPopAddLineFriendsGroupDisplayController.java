/*
 * Runs the dialog that creates or edits one LINE friends group. It lists every friend with a
 * checkbox and keeps the checked friend IDs in a shared list. On confirm it saves the group, or on
 * delete removes it, and then rebuilds the main group table. initialize must run first, because it
 * publishes the count label, the friend table and the member list through ServiceInfo static
 * fields; the static checkbox cell class has no reference to the controller and reads them from
 * there. The group ID and name also arrive through ServiceInfo, and ID "0" means a new group. Each
 * save or delete closes the dialog on success and leaves it open on failure.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsGroupDataModel;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class FaxLinebotPopAddLineFriendsGroupDisplayController implements Initializable {
	private static final Logger log = Logger.getLogger(FaxLinebotPopAddLineFriendsGroupDisplayController.class);

	@FXML
	private Label selectCountLabel;
	@FXML
	private Label pop1Label;
	@FXML
	private Label pop2Label;
	@FXML
	private Label pop3Label;
	@FXML
	private TextField lineFriendSetupGroupNameTextField;
	@FXML
	private Button lineFriendGroupCancelButton;
	@FXML
	private Button lineFriendGroupDeleteButton;
	@FXML
	private Button lineFriendGroupConfirmButton;
	@FXML
	private TableView<LineFriendsListDataModel> lineFriendSetupGroupListTableView;
	@FXML
	private TableColumn<LineFriendsListDataModel, Boolean> lineFriendsSetupGroupBooleanCol;
	@FXML
	private TableColumn<LineFriendsListDataModel, String> lineFriendsSetupGroupNameCol;
	@FXML
	private TableColumn<LineFriendsListDataModel, String> lineFriendsSetupGroupIDCol;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		try {
			// The checkbox cells reach the label and the table only through these static
			// references, so they must be set before any row is shown.
			ServiceInfo.selectCountLabel = selectCountLabel;
			ServiceInfo.lineFriendSetupGroupListTableView = lineFriendSetupGroupListTableView;
			// This empty list is replaced once the stored members are read, and it keeps the field
			// non-null if loading fails before that.
			ServiceInfo.friendGroupSetupQueueList = new ArrayList<String>();

			pop1Label.setText(ServiceUtil.multiLanguageResource.getString("群組設定"));
			pop2Label.setText(ServiceUtil.multiLanguageResource.getString("群組名稱"));
			pop3Label.setText(ServiceUtil.multiLanguageResource.getString("已勾選"));
			lineFriendGroupCancelButton.setText(ServiceUtil.multiLanguageResource.getString("取消"));
			lineFriendGroupConfirmButton.setText(ServiceUtil.multiLanguageResource.getString("確定"));
			lineFriendGroupDeleteButton.setText(ServiceUtil.multiLanguageResource.getString("刪除"));
			// Only the exact value "中文" gets the bold font; any other language falls through to
			// plain Arial.
			if (ServiceInfo.language.equals("中文")) {
				pop1Label.setStyle("-fx-font-family: 'Arial-Bold';");
				pop2Label.setStyle("-fx-font-family: 'Arial-Bold';");
				pop3Label.setStyle("-fx-font-family: 'Arial-Bold';");
			} else {
				pop1Label.setStyle("-fx-font-family: 'Arial';");
				pop2Label.setStyle("-fx-font-family: 'Arial';");
				pop3Label.setStyle("-fx-font-family: 'Arial';");
			}
			lineFriendSetupGroupNameTextField.setText(ServiceInfo.lineFriendGroupName);
			// When the field gains focus, any selected text is collapsed to the caret. The work is
			// deferred with runLater so it runs after the focus change has been handled, and it
			// only acts when the anchor and caret differ, that is, when text is actually selected.
			lineFriendSetupGroupNameTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue) {
					Platform.runLater(() -> {
						int caretPosition = lineFriendSetupGroupNameTextField.getCaretPosition();
						if (lineFriendSetupGroupNameTextField.getAnchor() != caretPosition)
							lineFriendSetupGroupNameTextField.selectRange(caretPosition, caretPosition);
					});
				}
			});

			// Each column reads a property of the row model. The Boolean column's value is the
			// same property the checkbox cell binds to, so ticking a box changes the row's model
			// value.
			lineFriendsSetupGroupBooleanCol
					.setCellValueFactory(cellData -> cellData.getValue().getSelection());
			lineFriendsSetupGroupNameCol
					.setCellValueFactory(cellData -> cellData.getValue().getFriendName());
			lineFriendsSetupGroupIDCol
					.setCellValueFactory(cellData -> cellData.getValue().getFriendUID());

			// Every cell of the selection column is a LineFriendsSetupCheckBoxTableCell, which
			// adds or removes that row's ID in the shared queue.
			lineFriendsSetupGroupBooleanCol.setCellFactory(
					new Callback<TableColumn<LineFriendsListDataModel, Boolean>,
							TableCell<LineFriendsListDataModel, Boolean>>() {

						@Override
						public TableCell<LineFriendsListDataModel, Boolean> call(
								TableColumn<LineFriendsListDataModel, Boolean> p) {
							return new LineFriendsSetupCheckBoxTableCell<>("");
						}
					});

			// 比對這群組內之好友ID是否存在
			ArrayList<String> friendsList = new ArrayList<>();

			// ID "0" marks a new group, which has no stored members, so the list stays empty.
			if (!ServiceInfo.lineFriendGroupID.equals("0")) {
				// Stored members come back as IDs joined by "_". For example, "U1_U2" gives the
				// list ["U1", "U2"], and "" (a group saved with no member) an empty list.
				String[] data = BusinessDBLogic.getLineFriendsGroupListByID(ServiceInfo.lineFriendGroupID).split("_");

				for (int i = 0; i < data.length; i++) {
					// Empty pieces are dropped, so a doubled or trailing "_" adds no blank ID.
					if (!data[i].equals("")) {
						friendsList.add(data[i]);
					}
				}
			}
			// The queue starts as the stored members rather than empty, so when their rows are
			// bound and ticked, the listener's duplicate check finds them already there.
			ServiceInfo.friendGroupSetupQueueList = friendsList;

			ObservableList<LineFriendsListDataModel> lineFriendObservableList = FXCollections.observableArrayList();
			// A row starts ticked when its friend ID is in the stored member list. For example,
			// with members ["U1"] and friends U1 and U2, U1's row starts checked and U2's does
			// not. Each friendsInfoList entry needs the keys line_friend_id and line_friend_name,
			// or a JSONException ends the load.
			for (int i = 0; i < ServiceInfo.friendsInfoList.length(); i++) {
				lineFriendObservableList.add(i, new LineFriendsListDataModel(
						friendsList.indexOf(ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_id")) != -1,
						ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_name"),
						ServiceInfo.friendsInfoList.getJSONObject(i).getString("line_friend_id")));
			}
			lineFriendSetupGroupListTableView.setItems(lineFriendObservableList);

		} catch (Exception e) {
			// Any failure while loading is logged and shown as a generic error. Fields set before
			// the failure stay set, and the table may be left without rows.
			log.info("載入資料異常", e);
			Alert alert = new Alert(AlertType.ERROR);
			alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
			alert.showAndWait();
		}
	}// End for initialize

	/**
	 * 新增/修改群組 按下取消
	 */
	@FXML
	public void onClick_lineFriendGroupCancelHandler() {
		// Closes without saving; nothing is written to the database here.
		ServiceInfo.slaveStage.close();
	}// End for onClick_lineFriendGroupCancelHandler

	/**
	 * 新增/修改群組 按下確定
	 */
	@FXML
	public void onClick_lineFriendGroupOKHandler() {
		// 詢問確定作業
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.getButtonTypes().setAll(ServiceInfo.confirmButtonType, ServiceInfo.cancelButtonType);
		alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("確認"));
		alert.setTitle(ServiceUtil.multiLanguageResource.getString("確認"));
		alert.setContentText(ServiceUtil.multiLanguageResource.getString("是否確認"));
		// Only the cancel button stops here; any other result goes on to the save.
		if (alert.showAndWait().get() == ServiceInfo.cancelButtonType)
			return;

		// The name is checked after the confirmation, and only the empty string is refused, so a
		// name made of spaces is accepted.
		if (lineFriendSetupGroupNameTextField.getText().equals("")) {
			alert = new Alert(AlertType.ERROR);
			alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setContentText(ServiceUtil.multiLanguageResource.getString("群組名稱未填寫"));
			alert.showAndWait();
			return;
		}

		// The name is stored in ServiceInfo before the database call, and the add and update
		// methods take no arguments.
		ServiceInfo.lineFriendGroupName = lineFriendSetupGroupNameTextField.getText();
		try {
			// 新增或修改好友群組
			int status = -1;
			// Group ID "0" means the dialog was opened for a new group, so it inserts; any other
			// ID updates that group.
			if (ServiceInfo.lineFriendGroupID.equals("0"))
				status = BusinessDBLogic.addLineFriendsGroupList();
			else
				status = BusinessDBLogic.updateLineFriendsGroupList();

			// Only a status of exactly 1 counts as success. Anything else, including the initial
			// -1, shows the error and keeps the dialog open.
			if (status != 1) {
				alert = new Alert(AlertType.ERROR);
				alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
				alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
				alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
				alert.showAndWait();
				return;
			} else {
				alert = new Alert(AlertType.INFORMATION);
				alert.setTitle(ServiceUtil.multiLanguageResource.getString("確認"));
				alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("確認"));
				alert.setContentText(ServiceUtil.multiLanguageResource.getString("成功"));
				alert.showAndWait();
				// The dialog is closed before the main list is refreshed. If reading the groups
				// then fails, the error appears after the dialog is gone and the main table keeps
				// its old rows.
				ServiceInfo.slaveStage.close();

				// 重新更新群組列表
				ObservableList<LineFriendsGroupDataModel> lineFriendGroupObservableList = FXCollections
						.observableArrayList();
				// The main table is rebuilt from scratch: a fixed "all friends" entry with ID "0"
				// goes at index 0, and the stored groups follow from index 1, each unchecked.
				lineFriendGroupObservableList.add(0,
						new LineFriendsGroupDataModel(false, ServiceUtil.multiLanguageResource.getString("全部好友"), "0"));
				JSONArray jar = BusinessDBLogic.getLineFriendsGroupList();
				for (int i = 0; i < jar.length(); i++) {
					lineFriendGroupObservableList.add(i + 1, new LineFriendsGroupDataModel(false,
							jar.getJSONObject(i).getString("groupName"), jar.getJSONObject(i).getString("groupID")));
				}
				ServiceInfo.lineFriendsGroupTableView.setItems(lineFriendGroupObservableList);
			}
		} catch (SQLException | JSONException e) {
			log.info("更新群組異常，", e);
			alert = new Alert(AlertType.ERROR);
			alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
			alert.showAndWait();
		}
	}// End for onClick_lineFriendGroupOKHandler

	/**
	 * 新增/修改群組 按下刪除
	 */
	@FXML
	public void onClick_lineFriendGroupDeleteHandler() {
		// 詢問確認作業
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.getButtonTypes().setAll(ServiceInfo.confirmButtonType, ServiceInfo.cancelButtonType);
		alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("確認"));
		alert.setTitle(ServiceUtil.multiLanguageResource.getString("確認"));
		alert.setContentText(ServiceUtil.multiLanguageResource.getString("是否確認"));
		// As with save, only the cancel button stops the delete.
		if (alert.showAndWait().get() == ServiceInfo.cancelButtonType)
			return;

		try {
			// The delete takes no arguments, and success again means a status of exactly 1.
			int status = BusinessDBLogic.deleteLineFriendsGroupList();
			if (status != 1) {
				alert = new Alert(AlertType.ERROR);
				alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
				alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
				alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
				alert.showAndWait();
				return;
			} else {
				alert = new Alert(AlertType.INFORMATION);
				alert.setTitle(ServiceUtil.multiLanguageResource.getString("確認"));
				alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("確認"));
				alert.setContentText(ServiceUtil.multiLanguageResource.getString("成功"));
				alert.showAndWait();
				// On success the main group table is rebuilt the same way as after a save, so the
				// deleted group drops out of it.
				ServiceInfo.slaveStage.close();

				// 重新更新群組列表
				ObservableList<LineFriendsGroupDataModel> lineFriendGroupObservableList = FXCollections
						.observableArrayList();
				lineFriendGroupObservableList.add(0,
						new LineFriendsGroupDataModel(false, ServiceUtil.multiLanguageResource.getString("全部好友"), "0"));
				JSONArray jar = BusinessDBLogic.getLineFriendsGroupList();
				for (int i = 0; i < jar.length(); i++) {
					lineFriendGroupObservableList.add(i + 1, new LineFriendsGroupDataModel(false,
							jar.getJSONObject(i).getString("groupName"), jar.getJSONObject(i).getString("groupID")));
				}
				ServiceInfo.lineFriendsGroupTableView.setItems(lineFriendGroupObservableList);
			}
		} catch (SQLException | JSONException e) {
			log.info("更新群組異常，", e);
			alert = new Alert(AlertType.ERROR);
			alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
			alert.showAndWait();
		}

	}// End for onClick_lineFriendGroupDeleteHandler

	/**
	 * Helper class for creating {@link TableCell} containing a checkbox.
	 *
	 * @param <S> the type of the elements contained within the
	 *            {@link TableColumn}
	 * @param <T> the type of the elements contained within the {@code TableColumn}
	 */
	public static class LineFriendsSetupCheckBoxTableCell<S, T> extends TableCell<S, T> {

		/**
		 * One checkbox per cell, reused across whatever rows the cell shows over time.
		 */
		private final CheckBox cb;

		/**
		 * The row value the checkbox is currently bound to, kept so the binding can be undone when
		 * the cell moves to another row.
		 */
		private ObservableValue<T> ov;

		public LineFriendsSetupCheckBoxTableCell(String param) {
			this.cb = new CheckBox();
			this.cb.setAlignment(Pos.CENTER);
			setAlignment(Pos.CENTER);
			setGraphic(cb);
			// Ticking adds the row's friend ID to the shared queue and unticking removes it, and
			// then the count label shows the queue size. The ID is read from column index 2, so
			// the ID column must stay third in the table. Both branches skip null IDs, and the add
			// checks for a duplicate, so binding a row whose ID is already queued leaves one
			// entry. For example, with queue ["U1"], ticking U2 gives ["U1","U2"] and a count of
			// 2.
			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {

				@Override
				public void changed(ObservableValue<? extends Boolean> param, Boolean old, Boolean now) {
					if (now) {
						if (ServiceInfo.friendGroupSetupQueueList
								.indexOf(ServiceInfo.lineFriendSetupGroupListTableView
										.getColumns()
										.get(2)
										.getCellData(getIndex())) == -1
								&& ServiceInfo.lineFriendSetupGroupListTableView
										.getColumns()
										.get(2)
										.getCellData(getIndex()) != null)
							ServiceInfo.friendGroupSetupQueueList.add(ServiceInfo.lineFriendSetupGroupListTableView
									.getColumns()
									.get(2)
									.getCellData(getIndex())
									.toString());
					} else {
						if (ServiceInfo.friendGroupSetupQueueList
								.indexOf(ServiceInfo.lineFriendSetupGroupListTableView
										.getColumns()
										.get(2)
										.getCellData(getIndex())) >= 0
								&& ServiceInfo.lineFriendSetupGroupListTableView
										.getColumns()
										.get(2)
										.getCellData(getIndex()) != null)
							ServiceInfo.friendGroupSetupQueueList.remove(ServiceInfo.lineFriendSetupGroupListTableView
									.getColumns()
									.get(2)
									.getCellData(getIndex()).toString());
					}
					ServiceInfo.selectCountLabel.setText(String.valueOf(ServiceInfo.friendGroupSetupQueueList.size()));
				}
			});
		}

		@SuppressWarnings("unchecked")
		@Override
		public void updateItem(T item, boolean empty) {
			// The superclass call comes first so that getIndex refers to the new row before it is
			// read below.
			super.updateItem(item, empty);
			// Empty rows show no checkbox at all.
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				setGraphic(cb);
				// The old binding is undone before rebinding; otherwise the reused checkbox would
				// stay tied to the previous row, and ticking it would change both rows.
				if (ov instanceof BooleanProperty) {
					cb.selectedProperty().unbindBidirectional((BooleanProperty) ov);
				}
				// 呼叫column類別 getCellObservableValue方法來取得原始檔資料
				ov = getTableColumn().getCellObservableValue(getIndex());

				// Binding copies the row's value into the checkbox, which fires the listener
				// above; its duplicate and presence checks keep the queue correct when that
				// happens.
				if (ov instanceof BooleanProperty) {
					cb.selectedProperty().bindBidirectional((BooleanProperty) ov);
				}
			}
		}
	}// End for LineFriendsSetupCheckBoxTableCell
}// End for FaxLinebotPopAddLineFriendsGroupDisplayController
