/*
 * Edits one of eight shared hyperlink slots in a pop-up. initialize copies the entry at
 * ServiceInfo.hyperLinkSelection minus one from the cached ServiceInfo.hyperLinkData array into
 * the name field and the URL area. Save asks for confirmation, writes through
 * BusinessDBLogic.saveHyperLinkInfo, reloads the whole array with getHyperLink, repaints the eight
 * shared ServiceInfo hyperLink buttons from it, and closes ServiceInfo.slaveStage. Before this
 * view loads, the caller must therefore set hyperLinkSelection as a 1-based slot number, fill
 * hyperLinkData, and assign the eight buttons and slaveStage.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;

import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FaxLinebotPopModifyHyperLinkController implements Initializable {

    private static final Logger log = Logger.getLogger(FaxLinebotPopModifyHyperLinkController.class);

    @FXML
    private TextField hyperLinkTextField;
    @FXML
    private TextArea hyperLinkTextArea;
    @FXML
    private Button saveHyperLinkButton;
    @FXML
    private Button cancelHyperLinkButton;
    @FXML
    private Label pop1Label;
    @FXML
    private Label pop2Label;
    @FXML
    private Label pop3Label;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        pop1Label.setText(ServiceUtil.multiLanguageResource.getString("\u5de5\u5177\u8a2d\u5b9a"));
        pop2Label.setText(ServiceUtil.multiLanguageResource.getString("\u540d\u7a31"));
        pop3Label.setText(ServiceUtil.multiLanguageResource.getString("\u7db2\u5740"));
        saveHyperLinkButton.setText(ServiceUtil.multiLanguageResource.getString("\u5132\u5b58"));
        cancelHyperLinkButton.setText(ServiceUtil.multiLanguageResource.getString("\u53d6\u6d88"));

        try {
            
            // hyperLinkSelection counts from 1 while the array counts from 0; for example,
            // selection 3 reads index 2. An index out of range, or a missing item_name or url key
            // below, raises JSONException, which the catch handles.
            JSONObject data = ServiceInfo.hyperLinkData.getJSONObject(ServiceInfo.hyperLinkSelection-1);

            hyperLinkTextField.setText(data.getString("item_name"));
            hyperLinkTextArea.setText(data.getString("url"));
            
            // On focus, collapse any selection to the caret position
            hyperLinkTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            
                if(newValue) {
                    
                    // Platform.runLater defers the caret fix until the focus event has finished,
                    // so it acts on the selection as it stands after focus has been gained, not
                    // before.
                    Platform.runLater(() -> {
                        
                        int caretPosition = hyperLinkTextField.getCaretPosition();
                        
                        // An anchor equal to the caret means nothing is selected, so only a real
                        // selection is collapsed; the caret itself stays where it was.
                        if (hyperLinkTextField.getAnchor() != caretPosition) {
                            
                          hyperLinkTextField.selectRange(caretPosition, caretPosition);
                        }
                      });
                    
                }
                
            });
            
        } catch (JSONException ex) {

            // If loading fails, the fields keep whatever was set before the error, and the focus
            // listener is not attached when the failure comes first. This alert uses fixed text
            // instead of the resource bundle, and the pop-up stays open.
            log.info("\u8f09\u5165\u9801\u9762\u7570\u5e38\uff0c", ex);
            
            Alert alert = new Alert(Alert.AlertType.ERROR);

            alert.setTitle("\u932f\u8aa4");
            alert.setContentText("\u8f09\u5165\u9801\u9762\u7570\u5e38");
            alert.showAndWait();
        }
    }

    @FXML
    public void onClick_saveHyperLinkHandler() {

        try {

            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

            // The dialog offers exactly the shared confirm and cancel ButtonTypes. The test below
            // compares by identity with ServiceInfo.cancelButtonType, so any other result goes on
            // to save.
            alert.getButtonTypes().setAll(ServiceInfo.confirmButtonType, ServiceInfo.cancelButtonType);
            alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("\u78ba\u8a8d"));
            alert.setTitle(ServiceUtil.multiLanguageResource.getString("\u78ba\u8a8d"));
            alert.setContentText(ServiceUtil.multiLanguageResource.getString("\u662f\u5426\u78ba\u8a8d"));

            if (alert.showAndWait().get() == ServiceInfo.cancelButtonType) {

                return;
            }
            
            // The slot is sent as the 1-based selection in string form, e.g. "3" for the entry
            // read from index 2. The name and URL are saved as typed, so saving an empty name
            // turns the slot back into an unused gray slot when the buttons are repainted below.
            BusinessDBLogic.saveHyperLinkInfo(String.valueOf(ServiceInfo.hyperLinkSelection), hyperLinkTextField.getText(), hyperLinkTextArea.getText());
            
            alert = new Alert(Alert.AlertType.INFORMATION);

            alert.setTitle(ServiceUtil.multiLanguageResource.getString("\u78ba\u8a8d"));
            alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("\u78ba\u8a8d"));
            alert.setContentText(ServiceUtil.multiLanguageResource.getString("\u6210\u529f"));
            // The success alert is shown before the reload. A JSONException or SQLException raised
            // while reloading or repainting still reaches the catch and shows the failure alert,
            // even though the save already went through.
            alert.showAndWait();
            
            // The shared array is replaced, so the repaint below and the next opening of this
            // pop-up both read the values just saved instead of the old cache.
            ServiceInfo.hyperLinkData = BusinessDBLogic.getHyperLink();
            
            // Buttons 1 to 8 map to array indexes 0 to 7, so the reloaded array must hold at least
            // eight entries. An empty item_name marks an unused slot, which gets the gray style
            // and the add text; the style of the slot's former state is removed first.
            ServiceInfo.hyperLink1Button.getStyleClass().removeAll("hyperLinkGreenButton", "hyperLinkGrayButton");
            // For example, if item_name at index 0 reads "Mail", button 1 gets the green class and
            // the text "Mail"; the seven blocks below repeat this pattern for indexes 1 to 7.
            if(!ServiceInfo.hyperLinkData.getJSONObject(0).getString("item_name").equals("")) {
                
                ServiceInfo.hyperLink1Button.getStyleClass().add("hyperLinkGreenButton");
                ServiceInfo.hyperLink1Button.setText(ServiceInfo.hyperLinkData.getJSONObject(0).getString("item_name"));
                
            } else {
                
                ServiceInfo.hyperLink1Button.getStyleClass().clear();
                ServiceInfo.hyperLink1Button.getStyleClass().add("hyperLinkGrayButton");
                ServiceInfo.hyperLink1Button.setText("\u9ede\u64ca\u65b0\u589e");
            }
            
            ServiceInfo.hyperLink2Button.getStyleClass().removeAll("hyperLinkGreenButton", "hyperLinkGrayButton");
            if(!ServiceInfo.hyperLinkData.getJSONObject(1).getString("item_name").equals("")) {
                
                ServiceInfo.hyperLink2Button.getStyleClass().add("hyperLinkGreenButton");
                ServiceInfo.hyperLink2Button.setText(ServiceInfo.hyperLinkData.getJSONObject(1).getString("item_name"));
                
            } else {
                
                ServiceInfo.hyperLink2Button.getStyleClass().add("hyperLinkGrayButton");
                ServiceInfo.hyperLink2Button.setText("\u9ede\u64ca\u65b0\u589e");
            }
            
            ServiceInfo.hyperLink3Button.getStyleClass().removeAll("hyperLinkGreenButton", "hyperLinkGrayButton");
            if(!ServiceInfo.hyperLinkData.getJSONObject(2).getString("item_name").equals("")) {
                
                ServiceInfo.hyperLink3Button.getStyleClass().add("hyperLinkGreenButton");
                ServiceInfo.hyperLink3Button.setText(ServiceInfo.hyperLinkData.getJSONObject(2).getString("item_name"));
                
            } else {
                
                ServiceInfo.hyperLink3Button.getStyleClass().add("hyperLinkGrayButton");
                ServiceInfo.hyperLink3Button.setText("\u9ede\u64ca\u65b0\u589e");
            }
            
            ServiceInfo.hyperLink4Button.getStyleClass().removeAll("hyperLinkGreenButton", "hyperLinkGrayButton");
            if(!ServiceInfo.hyperLinkData.getJSONObject(3).getString("item_name").equals("")) {
                
                ServiceInfo.hyperLink4Button.getStyleClass().add("hyperLinkGreenButton");
                ServiceInfo.hyperLink4Button.setText(ServiceInfo.hyperLinkData.getJSONObject(3).getString("item_name"));
                
            } else {
                
                ServiceInfo.hyperLink4Button.getStyleClass().add("hyperLinkGrayButton");
                ServiceInfo.hyperLink4Button.setText("\u9ede\u64ca\u65b0\u589e");
            }
            
            ServiceInfo.hyperLink5Button.getStyleClass().removeAll("hyperLinkGreenButton", "hyperLinkGrayButton");
            if(!ServiceInfo.hyperLinkData.getJSONObject(4).getString("item_name").equals("")) {
                
                ServiceInfo.hyperLink5Button.getStyleClass().add("hyperLinkGreenButton");
                ServiceInfo.hyperLink5Button.setText(ServiceInfo.hyperLinkData.getJSONObject(4).getString("item_name"));
                
            } else {
                
                ServiceInfo.hyperLink5Button.getStyleClass().add("hyperLinkGrayButton");
                ServiceInfo.hyperLink5Button.setText("\u9ede\u64ca\u65b0\u589e");
            }
            
            ServiceInfo.hyperLink6Button.getStyleClass().removeAll("hyperLinkGreenButton", "hyperLinkGrayButton");
            if(!ServiceInfo.hyperLinkData.getJSONObject(5).getString("item_name").equals("")) {
                
                ServiceInfo.hyperLink6Button.getStyleClass().add("hyperLinkGreenButton");
                ServiceInfo.hyperLink6Button.setText(ServiceInfo.hyperLinkData.getJSONObject(5).getString("item_name"));
                
            } else {
                
                ServiceInfo.hyperLink6Button.getStyleClass().add("hyperLinkGrayButton");
                ServiceInfo.hyperLink6Button.setText("\u9ede\u64ca\u65b0\u589e");
            }
            
            ServiceInfo.hyperLink7Button.getStyleClass().removeAll("hyperLinkGreenButton", "hyperLinkGrayButton");
            if(!ServiceInfo.hyperLinkData.getJSONObject(6).getString("item_name").equals("")) {
                
                ServiceInfo.hyperLink7Button.getStyleClass().add("hyperLinkGreenButton");
                ServiceInfo.hyperLink7Button.setText(ServiceInfo.hyperLinkData.getJSONObject(6).getString("item_name"));
                
            } else {
                
                ServiceInfo.hyperLink7Button.getStyleClass().add("hyperLinkGrayButton");
                ServiceInfo.hyperLink7Button.setText("\u9ede\u64ca\u65b0\u589e");
            }
            
            ServiceInfo.hyperLink8Button.getStyleClass().removeAll("hyperLinkGreenButton", "hyperLinkGrayButton");
            if(!ServiceInfo.hyperLinkData.getJSONObject(7).getString("item_name").equals("")) {
                
                ServiceInfo.hyperLink8Button.getStyleClass().add("hyperLinkGreenButton");
                ServiceInfo.hyperLink8Button.setText(ServiceInfo.hyperLinkData.getJSONObject(7).getString("item_name"));
                
            } else {
                
                ServiceInfo.hyperLink8Button.getStyleClass().add("hyperLinkGrayButton");
                ServiceInfo.hyperLink8Button.setText("\u9ede\u64ca\u65b0\u589e");
            }
            
            // The pop-up closes only after all eight buttons are repainted. A JSONException part
            // way through leaves the earlier buttons updated and the later ones stale, and the
            // pop-up stays open.
            ServiceInfo.slaveStage.close();
            
        } catch (JSONException | SQLException ex) {

            // Database failures from the save or the reload, and JSON failures from reading the
            // entries, all end here; both are logged at info level with the exception.
            log.info("\u5132\u5b58\u9023\u7d50\u7570\u5e38\uff0c", ex);

            Alert alert = new Alert(Alert.AlertType.ERROR);

            alert.setHeaderText(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
            alert.setTitle(ServiceUtil.multiLanguageResource.getString("\u932f\u8aa4"));
            alert.setContentText(ServiceUtil.multiLanguageResource.getString("\u5931\u6557"));
            alert.showAndWait();
        }
    }

    @FXML
    public void onClick_cancelHyperLinkHandler() {
        // Cancel closes the pop-up without writing anything, so the cached hyperLinkData and the
        // eight buttons keep their current state.
        ServiceInfo.slaveStage.close();
    }
}
