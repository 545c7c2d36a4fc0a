/*
 * Runs the main window after login. initialize translates the view, publishes its controls to
 * ServiceInfo for handlers and tasks, and builds the table columns. It loads groups, picture
 * records, tool links and print settings through BusinessDBLogic, requests the friend list and
 * starts the print-queue checker once. Listeners write print choices from the combo boxes,
 * spinners and check box straight into ServiceInfo. The chosen friend, group or link slot is also
 * passed through ServiceInfo before a popup opens, and every popup opens into the shared
 * ServiceInfo.slaveStage, which its own handlers later close.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.task.PrintJobQueueCheckerTask;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsGroupDataModel;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadReportDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadTotalDataModel;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main view after login. It hands its controls to ServiceInfo, where the handlers and tasks
 * reach them, fills them from the database and the member service, opens the popups and starts
 * the print checker.
 */
public class FaxLinebotMemberDisplayController implements Initializable {

	private static final Logger log = Logger.getLogger(FaxLinebotMemberDisplayController.class);
	private static final String RESOURCE = "/com/miveren/faxlinebot/member/client/view/resource/";
	/**
	 * The paper sizes offered, in this order. The paper listener also looks names up here, so a
	 * saved name outside this list leaves selectPrintPaperType unchanged.
	 */
	private static final Paper[] PAPERS = { Paper.A4, Paper.A3, Paper.A5, Paper.JIS_B5, Paper.NA_LETTER, Paper.LEGAL };

	@FXML
	private Parent root;
	@FXML
	private Label onlineStatusLabel, accountLabel, licenseEndDateLabel, lineFriendsCountLabel;
	@FXML
	private Label totalDownloadCountLabel, totalNotPrintLabel, totalPrintedLabel;
	@FXML
	private Button updateLineFriendsButton;
	@FXML
	private Button hyperLink1Button, hyperLink2Button, hyperLink3Button, hyperLink4Button;
	@FXML
	private Button hyperLink5Button, hyperLink6Button, hyperLink7Button, hyperLink8Button;
	@FXML
	private TableView<LineFriendsListDataModel> lineFriendsTableView;
	@FXML
	private TableView<LineFriendsGroupDataModel> lineFriendsGroupTableView;
	@FXML
	private TableView<PicDownloadTotalDataModel> picDownloadTotalTableView;
	@FXML
	private TableView<PicDownloadReportDataModel> picDownloadReportTableView, picDownloadPrintTableView;
	@FXML
	private ComboBox<String> printer1ComboBox, printer2ComboBox, paperComboBox;
	@FXML
	private Spinner<Integer> alertLimitSpinner, queueLimitSpinner;
	@FXML
	private TextField soundFilePathTextField;
	@FXML
	private ToggleButton testPlaySoundButton;
	@FXML
	private CheckBox pausePrintCheckBox;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Runs before the table columns and menu items exist; those take their texts from the
		// bundle when they are created, so translate does not need to reach them.
		translate(root);
		// The controls are published before any loading or request below, so a handler answering
		// the friend-list request at the end already finds this view's tables and labels.
		ServiceInfo.onlineStatusLabel = onlineStatusLabel;
		ServiceInfo.lineFriendsCountLabel = lineFriendsCountLabel;
		ServiceInfo.totalDownloadCountLabel = totalDownloadCountLabel;
		ServiceInfo.totalNotPrintLabel = totalNotPrintLabel;
		ServiceInfo.totalPrintedLabel = totalPrintedLabel;
		ServiceInfo.updateLineFriendsButton = updateLineFriendsButton;
		ServiceInfo.hyperLink1Button = hyperLink1Button;
		ServiceInfo.hyperLink2Button = hyperLink2Button;
		ServiceInfo.hyperLink3Button = hyperLink3Button;
		ServiceInfo.hyperLink4Button = hyperLink4Button;
		ServiceInfo.hyperLink5Button = hyperLink5Button;
		ServiceInfo.hyperLink6Button = hyperLink6Button;
		ServiceInfo.hyperLink7Button = hyperLink7Button;
		ServiceInfo.hyperLink8Button = hyperLink8Button;
		ServiceInfo.lineFriendsTableView = lineFriendsTableView;
		ServiceInfo.lineFriendsGroupTableView = lineFriendsGroupTableView;
		ServiceInfo.picDownloadTotalTableView = picDownloadTotalTableView;
		ServiceInfo.picDownloadReportTableView = picDownloadReportTableView;
		ServiceInfo.picDownloadPrintTableView = picDownloadPrintTableView;
		ServiceInfo.soundFilePathTextField = soundFilePathTextField;

		// A header key the bundle lacks, ID for instance, is shown as written rather than failing.
		addColumn(lineFriendsTableView, "名稱", 160, LineFriendsListDataModel::getFriendName);
		addColumn(lineFriendsTableView, "ID", 280, LineFriendsListDataModel::getFriendUID);
		addColumn(lineFriendsGroupTableView, "群組名稱", 220, LineFriendsGroupDataModel::getGroupName);
		addColumn(picDownloadTotalTableView, "傳送者", 140, PicDownloadTotalDataModel::getSenderName);
		addColumn(picDownloadTotalTableView, "張數", 60, PicDownloadTotalDataModel::getDownloadTotalCount);
		// Both picture tables get the same six columns. loadPicRecords adds a separate model
		// object per table, so the two lists never share rows.
		for (TableView<PicDownloadReportDataModel> table : new TableView[] { picDownloadReportTableView, picDownloadPrintTableView }) {
			addColumn(table, "序號", 50, PicDownloadReportDataModel::getPicNO);
			addColumn(table, "傳送者", 110, PicDownloadReportDataModel::getSenderName);
			addColumn(table, "檔名", 170, PicDownloadReportDataModel::getPicName);
			addColumn(table, "接收時間", 140, PicDownloadReportDataModel::getTimestamp);
			addColumn(table, "列印狀態", 70, PicDownloadReportDataModel::getPicPrintStatus);
			addColumn(table, "列印時間", 140, PicDownloadReportDataModel::getPrintTime);
		}

		MenuItem deleteItem = new MenuItem(ServiceUtil.multiLanguageResource.getString("刪除"));
		deleteItem.setOnAction(event -> onClick_deleteLineFriendHandler());
		MenuItem renameItem = new MenuItem(ServiceUtil.multiLanguageResource.getString("修改名稱"));
		// Rename opens its popup only when a friend row is selected; the selected UID and name
		// reach the popup through ServiceInfo.
		renameItem.setOnAction(event -> {
			if (selectLineFriend()) {
				openPopup("FaxLinebotPopModifyLineFriendNameView.fxml");
			}
		});
		// Kept in ServiceInfo as well as on the table, so code outside this controller can reach
		// the same menu.
		ServiceInfo.lineFriendEditMenu = new ContextMenu(deleteItem, renameItem);
		lineFriendsTableView.setContextMenu(ServiceInfo.lineFriendEditMenu);

		accountLabel.setText(ServiceInfo.loginAccount);
		// A license date that fails to parse leaves the label as loaded and does not stop the rest
		// of initialize.
		try {
			licenseEndDateLabel.setText(ServiceInfo.getLicenseEndDate());
		} catch (Exception e) {
			log.info("使用期限解析異常", e);
		}
		ServiceInfo.setOnlineStatus();

		// One try covers all four loads, so the first failure skips the ones after it. For
		// example, a failed group query leaves picture records, links and print settings unloaded,
		// with a single error alert.
		try {
			loadLineFriendsGroupList();
			loadPicRecords();
			loadHyperLinks();
			loadPrinterConfig();
		} catch (Exception e) {
			log.info("載入資料異常", e);
			showError();
		}

		// Runs on every load of this view. After a successful request the button stays disabled;
		// it is re-enabled here only when the request throws.
		onClick_updateLineFriendsHandler();

		// The null check makes the checker start only once per process, even if this view is
		// loaded again; the thread is never replaced.
		if (ServiceInfo.printJobQueueCheckerTask == null) {
			ServiceInfo.printJobQueueCheckerTask = new Thread(new PrintJobQueueCheckerTask());
			ServiceInfo.printJobQueueCheckerTask.start();
		}
	}

	/**
	 * Texts in the view are keys of the language bundle.
	 */
	private void translate(Node node) {
		// Labeled texts are replaced only when they are bundle keys, so literal texts stay. Tab
		// titles are always looked up, and a title with no key throws MissingResourceException.
		if (node instanceof Labeled && ServiceUtil.multiLanguageResource.containsKey(((Labeled) node).getText())) {
			((Labeled) node).setText(ServiceUtil.multiLanguageResource.getString(((Labeled) node).getText()));
		}
		// A TabPane's tab contents are not among its children, so they are walked through getTabs.
		// A tab with no content passes null, which matches no instanceof test and ends there.
		if (node instanceof TabPane) {
			for (Tab tab : ((TabPane) node).getTabs()) {
				tab.setText(ServiceUtil.multiLanguageResource.getString(tab.getText()));
				translate(tab.getContent());
			}
		} else if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				translate(child);
			}
		}
	}

	private static <S, T> void addColumn(TableView<S> table, String key, double width,
			Function<S, ObservableValue<T>> value) {
		TableColumn<S, T> column = new TableColumn<S, T>(ServiceUtil.multiLanguageResource.containsKey(key)
				? ServiceUtil.multiLanguageResource.getString(key) : key);
		// value maps a row's model to one of its observable properties, so the cell follows later
		// changes to that property.
		column.setCellValueFactory(cellData -> value.apply(cellData.getValue()));
		column.setPrefWidth(width);
		table.getColumns().add(column);
	}

	private void loadLineFriendsGroupList() throws Exception {
		ObservableList<LineFriendsGroupDataModel> groups = FXCollections.observableArrayList();
		// The first row is the all-friends entry with ID "0", which
		// onClick_lineFriendsGroupHandler ignores; stored groups follow in group_id order.
		groups.add(new LineFriendsGroupDataModel(false, ServiceUtil.multiLanguageResource.getString("全部好友"), "0"));
		JSONArray jar = BusinessDBLogic.getLineFriendsGroupList();
		for (int i = 0; i < jar.length(); i++) {
			groups.add(new LineFriendsGroupDataModel(false, jar.getJSONObject(i).getString("groupName"),
					jar.getJSONObject(i).getString("groupID")));
		}
		lineFriendsGroupTableView.setItems(groups);
	}

	private void loadPicRecords() throws Exception {
		JSONArray jar = BusinessDBLogic.getPicRecordList();
		for (int i = 0; i < jar.length(); i++) {
			JSONObject record = jar.getJSONObject(i);
			// Each record becomes two model objects, one per table. The pic_print value is shown
			// through the bundle, so every stored value must be a bundle key or getString throws;
			// a null print_time shows as empty.
			for (TableView<PicDownloadReportDataModel> table : new TableView[] { picDownloadReportTableView, picDownloadPrintTableView }) {
				table.getItems().add(new PicDownloadReportDataModel(record.getString("uuid"), record.getString("pic_no"),
						record.getString("pic_sender"), record.getString("pic_name"), record.getString("pic_timestamp"),
						ServiceUtil.multiLanguageResource.getString(record.getString("pic_print")), record.getString("print_time")));
			}
		}
		// The counts come from the database, not from the rows added above, and the total is their
		// sum: with 5 printed and 2 waiting, the labels read 7, 2 and 5. A record whose pic_print
		// is neither value is in no count.
		ServiceInfo.printed = BusinessDBLogic.getPicPrintedCount();
		ServiceInfo.notprint = BusinessDBLogic.getPicNotPrintCount();
		totalDownloadCountLabel.setText(String.valueOf(ServiceInfo.printed + ServiceInfo.notprint));
		totalNotPrintLabel.setText(String.valueOf(ServiceInfo.notprint));
		totalPrintedLabel.setText(String.valueOf(ServiceInfo.printed));
	}

	private void loadHyperLinks() throws Exception {
		// Kept in ServiceInfo for onClick_hyperLinkHandler. Button i reads row i, so hyper_link
		// must hold at least eight rows; otherwise getJSONObject throws and the print settings
		// after this are not loaded.
		ServiceInfo.hyperLinkData = BusinessDBLogic.getHyperLink();
		Button[] buttons = { hyperLink1Button, hyperLink2Button, hyperLink3Button, hyperLink4Button, hyperLink5Button,
				hyperLink6Button, hyperLink7Button, hyperLink8Button };
		for (int i = 0; i < buttons.length; i++) {
			String name = ServiceInfo.hyperLinkData.getJSONObject(i).getString("item_name");
			// An empty item_name marks an unused slot, which gets the gray style and the
			// placeholder text; a set slot gets the green style and its name.
			buttons[i].getStyleClass().add(name.equals("") ? "hyperLinkGrayButton" : "hyperLinkGreenButton");
			buttons[i].setText(name.equals("") ? "\u9ede\u64ca\u65b0\u589e" : name);
		}
	}

	/**
	 * The printers JavaFX finds, and the print settings that Startup.stop() saved.
	 */
	private void loadPrinterConfig() throws Exception {
		// setAll("") clears the list and leaves an empty first entry, so choosing no printer is
		// possible; both printer combo boxes share this one list.
		ServiceInfo.allPrintersName.setAll("");
		for (Printer printer : Printer.getAllPrinters()) {
			ServiceInfo.allPrintersName.add(printer.getName());
		}
		ServiceInfo.printerConfiguration = BusinessDBLogic.getPrinterConfig();
		JSONObject config = ServiceInfo.printerConfiguration;
		printer1ComboBox.setItems(ServiceInfo.allPrintersName);
		printer2ComboBox.setItems(ServiceInfo.allPrintersName);
		ComboBox<String>[] printerBoxes = new ComboBox[] { printer1ComboBox, printer2ComboBox };
		for (int i = 0; i < printerBoxes.length; i++) {
			// A copy of i for the lambda, which may only capture effectively final locals.
			int slot = i;
			// Each change looks the name up among the installed printers again.
			// printerJobOperator[slot] stays null for the empty entry or for a name no longer
			// present. The listener is added before setValue, so the saved choice is resolved too.
			printerBoxes[slot].valueProperty().addListener((observable, oldValue, name) -> {
				ServiceInfo.printerJobOperator[slot] = null;
				for (Printer printer : Printer.getAllPrinters()) {
					if (printer.getName().equals(name)) {
						ServiceInfo.printerJobOperator[slot] = printer;
					}
				}
			});
			String saved = config.getString("printer" + (slot + 1));
			// A saved printer that is not installed now falls back to the empty entry. For
			// example, a saved printer1 missing from the list sets printer1ComboBox to empty and
			// printerJobOperator[0] to null.
			printerBoxes[slot].setValue(ServiceInfo.allPrintersName.contains(saved) ? saved : "");
		}

		for (Paper paper : PAPERS) {
			paperComboBox.getItems().add(paper.getName());
		}
		// Added before the setValue below, so the initial value also sets selectPrintPaperType.
		paperComboBox.valueProperty().addListener((observable, oldValue, name) -> {
			for (Paper paper : PAPERS) {
				if (paper.getName().equals(name)) {
					ServiceInfo.selectPrintPaperType = paper;
				}
			}
		});
		// An empty saved paper keeps ServiceInfo's current paper and shows its name.
		paperComboBox.setValue(config.getString("paper").equals("") ? ServiceInfo.selectPrintPaperType.getName() : config.getString("paper"));

		// Empty limits keep ServiceInfo's defaults. A non-numeric saved value throws
		// NumberFormatException, which ends loading and shows the error alert from initialize.
		if (!config.getString("alert_limit").equals("")) {
			ServiceInfo.printJobAlertOverLimit = Integer.parseInt(config.getString("alert_limit"));
		}
		if (!config.getString("queue_limit").equals("")) {
			ServiceInfo.printQueueLimitStopPrint = Integer.parseInt(config.getString("queue_limit"));
		}
		// The spinners are set before their listeners are added; from then on every spinner change
		// writes straight to ServiceInfo.
		alertLimitSpinner.getValueFactory().setValue(ServiceInfo.printJobAlertOverLimit);
		alertLimitSpinner.valueProperty().addListener((observable, oldValue, value) -> ServiceInfo.printJobAlertOverLimit = value);
		queueLimitSpinner.getValueFactory().setValue(ServiceInfo.printQueueLimitStopPrint);
		queueLimitSpinner.valueProperty().addListener((observable, oldValue, value) -> ServiceInfo.printQueueLimitStopPrint = value);

		loadAlertSound(config.getString("sound_path"));
		// pausePrint changes only when the box is toggled; the box's starting state is not written
		// to ServiceInfo here.
		pausePrintCheckBox.selectedProperty().addListener((observable, oldValue, value) -> ServiceInfo.pausePrint = value);
	}

	/**
	 * The sound that plays, repeating, while too many pictures wait unprinted.
	 */
	private void loadAlertSound(String path) {
		// The old player is disposed before a new one is set up, so switching sounds releases its
		// media; an empty path leaves no player at all.
		if (ServiceInfo.alertPlayer != null) {
			ServiceInfo.alertPlayer.dispose();
			ServiceInfo.alertPlayer = null;
		}
		soundFilePathTextField.setText(path);
		ServiceInfo.soundFile = path.equals("") ? null : new File(path);
		if (ServiceInfo.soundFile == null) {
			return;
		}
		try {
			// Media throws for a file it cannot open or play. The catch then leaves alertPlayer
			// null while the text field still shows the chosen path.
			MediaPlayer player = new MediaPlayer(new Media(ServiceInfo.soundFile.toURI().toString()));
			player.setCycleCount(MediaPlayer.INDEFINITE);
			player.statusProperty().addListener((observable, oldValue, status) -> log.info("提示音狀態 → " + status));
			player.setOnError(() -> log.info("提示音異常 → " + player.getError()));
			ServiceInfo.alertPlayer = player;
		} catch (Exception e) {
			log.info("提示音載入異常 → " + path, e);
		}
	}

	@FXML
	public void onClick_chooseSoundHandler() {
		// Cancelling the chooser returns null and keeps the current sound.
		File file = new FileChooser().showOpenDialog(ServiceInfo.primaryStage);
		if (file != null) {
			loadAlertSound(file.getAbsolutePath());
		}
	}

	@FXML
	public void onClick_testPlaySoundHandler() {
		// The flag follows the toggle even when no player is loaded; play and stop happen only
		// when a player exists.
		ServiceInfo.testPlaySound = testPlaySoundButton.isSelected();
		if (ServiceInfo.alertPlayer != null) {
			if (ServiceInfo.testPlaySound) {
				ServiceInfo.alertPlayer.play();
			} else {
				ServiceInfo.alertPlayer.stop();
			}
		}
	}

	@FXML
	public void onClick_updateLineFriendsHandler() {
		// Disabled first, so repeated clicks send no further requests while one is pending.
		updateLineFriendsButton.setDisable(true);
		try {
			WebsocketServiceHandler.lineFriendsListUpdate();
		} catch (Exception e) {
			log.info("更新好友名單異常", e);
			updateLineFriendsButton.setDisable(false);
		}
	}

	private boolean selectLineFriend() {
		LineFriendsListDataModel friend = lineFriendsTableView.getSelectionModel().getSelectedItem();
		if (friend == null) {
			return false;
		}
		// Copies the row's UID and name into ServiceInfo, where the delete request and the rename
		// popup read them. With no selection it returns false and callers do nothing.
		ServiceInfo.selectLineFriendUUID = friend.getFriendUID().getValue();
		ServiceInfo.selectLineFriendName = friend.getFriendName().getValue();
		return true;
	}

	private void onClick_deleteLineFriendHandler() {
		if (!selectLineFriend()) {
			return;
		}
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.getButtonTypes().setAll(ServiceInfo.confirmButtonType, ServiceInfo.cancelButtonType);
		alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("確認"));
		alert.setTitle(ServiceUtil.multiLanguageResource.getString("確認"));
		alert.setContentText(ServiceUtil.multiLanguageResource.getString("是否確認") + " " + ServiceInfo.selectLineFriendName);
		// Only the cancel button stops the delete; any other button sends it.
		if (alert.showAndWait().get() == ServiceInfo.cancelButtonType) {
			return;
		}
		try {
			// This only sends the request; the outcome arrives later as a separate command from
			// the service.
			WebsocketServiceHandler.deleteLineFriend(ServiceInfo.selectLineFriendUUID);
		} catch (Exception e) {
			log.info("刪除好友異常", e);
			showError();
		}
	}

	@FXML
	public void onClick_addLineFriendsGroupHandler() {
		// Group ID "0" and an empty name tell the group popup this is a new group;
		// BusinessDBLogic's group methods read these same two ServiceInfo fields.
		ServiceInfo.lineFriendGroupID = "0";
		ServiceInfo.lineFriendGroupName = "";
		openPopup("FaxLinebotPopAddLineFriendsGroupDisplayView.fxml");
	}

	/**
	 * A stored group opens for editing; the all-friends row (ID "0") is not a stored group.
	 */
	@FXML
	public void onClick_lineFriendsGroupHandler() {
		LineFriendsGroupDataModel group = lineFriendsGroupTableView.getSelectionModel().getSelectedItem();
		if (group == null || group.getGroupID().getValue().equals("0")) {
			return;
		}
		ServiceInfo.lineFriendGroupID = group.getGroupID().getValue();
		ServiceInfo.lineFriendGroupName = group.getGroupName().getValue();
		openPopup("FaxLinebotPopAddLineFriendsGroupDisplayView.fxml");
	}

	/**
	 * A set link opens its URL; an empty one, or any one by right-click, opens the link editor.
	 */
	@FXML
	public void onClick_hyperLinkHandler(MouseEvent event) {
		// Each link button's userData is its slot as text, "1" to "8", and the row index is one
		// less: userData "3" reads row 2, the third slot. Byte.parseByte throws for anything that
		// is not a number.
		ServiceInfo.hyperLinkSelection = Byte.parseByte((String) ((Node) event.getSource()).getUserData());
		JSONObject link = ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection - 1);
		if (event.getButton() == MouseButton.SECONDARY || link.getString("item_name").equals("")) {
			openPopup("FaxLinebotPopModifyHyperLinkView.fxml");
			return;
		}
		// The browser is opened on its own thread, so the JavaFX application thread is not held
		// while the desktop call runs.
		new Thread(() -> {
			try {
				Desktop.getDesktop().browse(new URI(link.getString("url")));
			} catch (Exception e) {
				log.info("開啟連結異常 → " + link.getString("url"), e);
			}
		}).start();
	}

	@FXML
	public void onClick_changePasswordHandler() {
		openPopup("FaxLinebotPopChangePasswordView.fxml");
	}

	@FXML
	public void onClick_backupPicHandler() {
		openPopup("FaxLinebotPopBackupPicView.fxml");
	}

	private void openPopup(String view) {
		try {
			// Each popup replaces ServiceInfo.slaveStage, which popup handlers close when they
			// finish. The stage is owned by the main window and application-modal, so the main
			// window takes no input until the popup closes, while show() returns at once.
			Parent popup = FXMLLoader.load(getClass().getResource(RESOURCE + view));
			ServiceInfo.slaveStage = new Stage();
			ServiceInfo.slaveStage.initOwner(ServiceInfo.primaryStage);
			ServiceInfo.slaveStage.initModality(Modality.APPLICATION_MODAL);
			ServiceInfo.slaveStage.setTitle(ServiceConfig.version());
			ServiceInfo.slaveStage.setScene(new Scene(popup));
			ServiceInfo.slaveStage.setResizable(false);
			ServiceInfo.slaveStage.show();
		} catch (Exception e) {
			log.info("開啟視窗異常 → " + view, e);
			showError();
		}
	}

	/**
	 * showAndWait blocks the caller until the alert is closed, so this must be called on the
	 * JavaFX application thread.
	 */
	private void showError() {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
		alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
		alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
		alert.showAndWait();
	}
}
