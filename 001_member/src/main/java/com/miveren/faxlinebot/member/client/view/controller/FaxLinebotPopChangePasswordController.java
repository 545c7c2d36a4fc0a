/*
 * Collects a new password twice in a pop-up, checks that both fields are filled and equal, and
 * then passes the new value to WebsocketServiceHandler.changeMemberPassword. initialize fills the
 * labels and the button text from ServiceUtil.multiLanguageResource and publishes the button
 * through the static ServiceInfo.memberChanegePasswordButton. The click handler then disables the
 * button through that same static field, and re-enables it if the send fails. Validation failures
 * and send failures each show a modal error Alert and leave the pop-up open with its text intact.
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

public class FaxLinebotPopChangePasswordController implements Initializable {

    private static final Logger log = Logger.getLogger(FaxLinebotPopChangePasswordController.class);

    @FXML
    private TextField memberChanegePasswordNewTextField;
    @FXML
    private TextField memberChanegePasswordConfirmTextField;
    @FXML
    private Button memberChanegePasswordButton;
    @FXML
    private Label pop1Label;
    @FXML
    private Label pop2Label;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        pop1Label.setText(ServiceUtil.multiLanguageResource.getString("\u65b0\u5bc6\u78bc"));
        pop2Label.setText(ServiceUtil.multiLanguageResource.getString("\u78ba\u8a8d\u5bc6\u78bc"));
        memberChanegePasswordButton.setText(ServiceUtil.multiLanguageResource.getString("\u78ba\u8a8d\u4fee\u6539"));

        // FXMLLoader calls initialize after injecting the @FXML fields, so this static reference
        // is set before any click can reach the handler. The static field holds the button of the
        // most recently loaded pop-up, so loading the view again replaces it.
        ServiceInfo.memberChanegePasswordButton = memberChanegePasswordButton;
    }

    @FXML
    public void onClick_memberChanegePasswordHandler() {

        // The test uses equals(""), so it only rejects fields that are truly empty; for example, a
        // single space typed in both fields passes here and goes on to the match check.
        if (memberChanegePasswordNewTextField.getText().equals("") || memberChanegePasswordConfirmTextField.getText().equals("")) {

            Alert alert = new Alert(Alert.AlertType.ERROR);

            alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
            alert.setTitle(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
            alert.setContentText(ServiceUtil.multiLanguageResource.getString("\u5bc6\u78bc\u4e0d\u53ef\u7a7a\u767d"));
            alert.showAndWait();
            return;
        }

        // The comparison is exact and case-sensitive. Only the new-password field's text is sent;
        // the confirm field serves only for this check.
        if (memberChanegePasswordNewTextField.getText().equals(memberChanegePasswordConfirmTextField.getText())) {

            try {

                // The button is disabled before sending so a repeat click cannot send a second
                // request. Only a failed send enables it again here.
                ServiceInfo.memberChanegePasswordButton.setDisable(true);
                WebsocketServiceHandler.changeMemberPassword(memberChanegePasswordNewTextField.getText());

            } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | JSONException | IOException ex) {

                // Only the listed checked exceptions from the send path land here: key, cipher and
                // padding errors, JSON building and I/O. The failure is logged with its stack
                // trace before the alert is shown.
                log.info("\u66f4\u65b0Line\u670b\u53cb\u7570\u5e38\uff0c", ex);

                Alert alert = new Alert(Alert.AlertType.ERROR);

                alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
                alert.setTitle(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
                alert.setContentText(ServiceUtil.multiLanguageResource.getString("\u5931\u6557"));
                alert.showAndWait();
                // showAndWait blocks until the alert is dismissed, so the button comes back only
                // after the user closes the error, and then they can retry.
                ServiceInfo.memberChanegePasswordButton.setDisable(false);
            }

        } else {

            // When the two entries differ, nothing is sent and the button is never disabled, so
            // the user can correct the fields and click again at once.
            Alert alert = new Alert(Alert.AlertType.ERROR);

            alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
            alert.setTitle(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
            alert.setContentText(ServiceUtil.multiLanguageResource.getString("\u5bc6\u78bc\u4e0d\u4e00\u81f4"));
            alert.showAndWait();
        }
    }
}
