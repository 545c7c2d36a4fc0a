/*
 * Runs a dialog that backs up the local "pic" directory by copying it into a new folder on a
 * chosen file-system root. initialize fills the list of roots and proposes a folder name from the
 * current time. The backup handler joins root and name into a path and refuses a path that already
 * exists. Otherwise it creates the folder, copies into it, and closes the dialog on success.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FaxLinebotPopBackupPicController implements Initializable {
	private static final Logger log = Logger.getLogger(FaxLinebotPopBackupPicController.class);

	@FXML
	private ComboBox<String> driveSelectComboBox;
	@FXML
	private TextField backupFileNameTextField;
	@FXML
	private Label pop1Label;
	@FXML
	private Label pop2Label;
	@FXML
	private Button backupDataButton;
	@FXML
	private Button backupDataCancelButton;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		pop1Label.setText(ServiceUtil.multiLanguageResource.getString("選擇要備份的磁碟"));
		pop2Label.setText(ServiceUtil.multiLanguageResource.getString("目的名稱"));
		backupDataButton.setText(ServiceUtil.multiLanguageResource.getString("備份"));
		backupDataCancelButton.setText(ServiceUtil.multiLanguageResource.getString("離開"));

		// The drop-down lists each root as its path string, and the first root is preselected,
		// which needs at least one root to exist.
		File[] roots = File.listRoots();

		ObservableList<String> allDriveLetters = FXCollections.observableArrayList();
		for (int i = 0; i < roots.length; i++) {
			allDriveLetters.add(i, roots[i].toString());
		}

		driveSelectComboBox.setItems(allDriveLetters);
		driveSelectComboBox.setValue(roots[0].toString());

		// The default name follows yyyy-MM-dd_HH-mm-ss, with dashes and an underscore instead of
		// colons or spaces, so it is usable as a folder name.
		backupFileNameTextField
				.setText((new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")).format(System.currentTimeMillis()));

	}// End for initialize

	@FXML
	public void onClick_backupDataCancelHandler() {
		ServiceInfo.slaveStage.close();
	}

	@FXML
	public void onClick_backupDataHandler() {
		// 作檔案備份
		String targetFolder = "";

		try {
			// 建立目錄
			targetFolder = (driveSelectComboBox.getSelectionModel().getSelectedItem() + backupFileNameTextField.getText());
			log.info(targetFolder);
			File folder = new File(targetFolder);
			if (!folder.exists()) {
				Path targetPath = Paths.get(targetFolder);
				// createDirectory makes only the last folder, so a name whose parent folders do
				// not exist fails with an IOException and shows the error alert.
				Files.createDirectory(targetPath);

				// 複製資料 (Image)
				File srcFolder = new File("pic");
				// The contents of "pic", resolved against the working directory, are copied into
				// the new folder.
				FileUtils.copyDirectory(srcFolder, folder);
			} else {
				Alert errorAlert = new Alert(AlertType.ERROR);
				errorAlert.setTitle("錯誤");
				errorAlert.setContentText("目錄已存在");
				errorAlert.showAndWait();
				// An existing folder is never overwritten, and the dialog stays open so another
				// name can be entered.
				return;
			}

			Alert alert = new Alert(AlertType.INFORMATION);
			alert.setTitle(ServiceUtil.multiLanguageResource.getString("確認"));
			alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("確認"));
			alert.setContentText(ServiceUtil.multiLanguageResource.getString("成功"));
			alert.showAndWait();
			ServiceInfo.slaveStage.close();

		} catch (IOException e) {
			log.info("備份資料失敗，", e);
			Alert alert = new Alert(AlertType.ERROR);
			alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setTitle(ServiceUtil.multiLanguageResource.getString("錯誤"));
			alert.setContentText(ServiceUtil.multiLanguageResource.getString("失敗"));
			alert.showAndWait();
		}
	}// End for onClick_backupDataHandler

}// End of FaxLinebotPopBackupPicController
