/*
 * Renames the selected friend entry in a pop-up. initialize fills the labels and buttons from the
 * resource bundle and preloads the field with ServiceInfo.selectLineFriendName. The OK handler
 * rejects an empty name, asks for confirmation, and passes ServiceInfo.selectLineFriendUUID with
 * the new name to WebsocketServiceHandler.modifyLineFriendName. The caller must therefore set both
 * selection fields before this view loads. This controller does not close the pop-up after
 * sending; only the cancel handler closes ServiceInfo.slaveStage.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class FaxLinebotPopModifyLineFriendNameController implements Initializable {

    private static final Logger log = Logger.getLogger(FaxLinebotPopModifyLineFriendNameController.class);

    @FXML
    private Button modifyNameConfirmButton;
    @FXML
    private Button modifyNameCancelButton;
    @FXML
    private TextField lineFriendNameTextField;
    @FXML
    private Label pop1Label;
    @FXML
    private Label pop2Label;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        pop1Label.setText(ServiceUtil.multiLanguageResource.getString("\u4fee\u6539\u540d\u7a31"));
        pop2Label.setText(ServiceUtil.multiLanguageResource.getString("\u540d\u7a31"));
        modifyNameConfirmButton.setText(ServiceUtil.multiLanguageResource.getString("\u78ba\u5b9a"));
        modifyNameCancelButton.setText(ServiceUtil.multiLanguageResource.getString("\u53d6\u6d88"));

        lineFriendNameTextField.setText(ServiceInfo.selectLineFriendName);
        
        // On focus, collapse any selection to the caret position
        lineFriendNameTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            
            // When the field gains focus, the runLater below collapses any selection to the caret
            // once the focus event has finished; losing focus does nothing.
            if(newValue) {

                Platform.runLater(() -> {

                    int caretPosition = lineFriendNameTextField.getCaretPosition();

                    // An anchor equal to the caret means no text is selected, so the range is
                    // reset only when a selection exists.
                    if (lineFriendNameTextField.getAnchor() != caretPosition) {

                      lineFriendNameTextField.selectRange(caretPosition, caretPosition);
                    }
                  });

            }

        });
            
            
    }

    @FXML
    public void onClick_modifyLineFriendNameOKHandler() {

        try {
            
            // Only a truly empty field is rejected here, because the test is equals(""); a name of
            // spaces passes. This check runs before the confirmation dialog, so no dialog appears
            // for empty input.
            if(lineFriendNameTextField.getText().equals("")) {
                
                Alert alert = new Alert(Alert.AlertType.ERROR);

                alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
                alert.setTitle(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
                alert.setContentText(ServiceUtil.multiLanguageResource.getString("\u8acb\u8f38\u5165\u540d\u7a31"));
                alert.showAndWait();
                
                return;
            }
            
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

            alert.getButtonTypes().setAll(ServiceInfo.confirmButtonType, ServiceInfo.cancelButtonType);
            alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("\u78ba\u8a8d"));
            alert.setTitle(ServiceUtil.multiLanguageResource.getString("\u78ba\u8a8d"));
            alert.setContentText(ServiceUtil.multiLanguageResource.getString("\u662f\u5426\u78ba\u8a8d"));

            // The result is compared by identity with the shared cancel ButtonType, so any other
            // result continues to the send.
            if (alert.showAndWait().get() == ServiceInfo.cancelButtonType) {

                return;
            }

            // The UUID chosen by the caller identifies the entry and the text is sent as typed.
            // The pop-up stays open after a successful send.
            WebsocketServiceHandler.modifyLineFriendName(ServiceInfo.selectLineFriendUUID, lineFriendNameTextField.getText());

        } catch (JSONException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException ex) {

            // Send failures are shown to the user but not logged here. The field keeps its text,
            // so the user can retry after closing the alert.
            Alert alert = new Alert(Alert.AlertType.ERROR);

            alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
            alert.setTitle(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
            alert.setContentText(ServiceUtil.multiLanguageResource.getString("\u5931\u6557"));
            alert.showAndWait();
        }
    }

    @FXML
    public void onClick_modifyLineFriendNameCancelHandler() {
        // Cancel only closes the shared slave stage; nothing is sent and the selection fields are
        // left unchanged.
        ServiceInfo.slaveStage.close();
    }

}
