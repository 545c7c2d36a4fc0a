/*
 * Serves as the JavaFX entry point. start registers a new CommandRegister on EntranceEventSocket,
 * tries to raise the process priority through a Windows shell command, and starts a
 * WebsocketConnectionController on its own thread. It then loads the login view with the
 * application stylesheet into the primary stage and publishes that stage as
 * ServiceInfo.primaryStage. stop sets the shutdown flags, cancels the ping timer and the email
 * image monitor, saves the printer settings when a print-queue checker exists, stops the thread
 * pool, kills the client executable's process tree and exits the platform.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.manager.CommandRegister;
import com.miveren.faxlinebot.member.client.common.util.ServiceConfig;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ThreadPool;
import com.miveren.faxlinebot.member.client.websocket.EntranceEventSocket;
import com.miveren.faxlinebot.member.client.websocket.controller.WebsocketConnectionController;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class Startup extends Application {
    
    private static final Logger log = Logger.getLogger(Startup.class);

    @Override
    public void start(Stage primaryStage) throws Exception {
        
        log.info("\u555f\u52d5");
        // The command register is set before the connection thread is started below, so it is
        // already in place when that thread begins.
        EntranceEventSocket.icommandreg = new CommandRegister();
      
        try {

            // Raise this process to high priority via wmic
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            
            // The RuntimeMXBean name usually has the form pid@host, so the split keeps the part
            // before '@'; for example, "1234@host" gives "1234". The command runs through cmd.exe,
            // so it only works on Windows, and an IOException from starting it is caught so
            // startup continues.
            ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", "wmic process where processid=" + pid + " CALL setpriority 32768");
            Process process = processBuilder.start();
            // waitFor blocks the JavaFX application thread until the command exits. Exit code 0 is
            // logged as success and any other code as failure; either way startup continues.
            int exitCode = process.waitFor();
            
            if (exitCode == 0) {
                
                log.info("\u5df2\u6210\u529f\u8a2d\u7f6e\u9032\u7a0b\u512a\u5148\u7d1a\u70ba\u9ad8\u512a\u5148\u7d1a\u3002");
                
            } else {
                
                log.info("\u8a2d\u7f6e\u512a\u5148\u7d1a\u5931\u6557\uff0c\u8acb\u6aa2\u67e5\u547d\u4ee4\u6216\u6b0a\u9650\u3002");
            }
        } catch (IOException | InterruptedException e) {
            
            e.printStackTrace();
            log.info(e);
        }
        
        // The Thread is kept in ServiceInfo and started before the login view loads, so the
        // connection work runs alongside the UI from the beginning.
        ServiceInfo.connectionController = new Thread(new WebsocketConnectionController());
        ServiceInfo.connectionController.start();
        
        try {
            
            Parent root = FXMLLoader.load(getClass().getResource("/com/miveren/faxlinebot/member/client/view/resource/FaxLinebotLoginDisplayView.fxml"));

            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/com/miveren/faxlinebot/member/client/view/resource/application.css").toExternalForm());
            primaryStage.setTitle(ServiceConfig.version());
            // The file: URL is resolved against the working directory, not the classpath as the
            // FXML and CSS paths are.
            primaryStage.getIcons().add(new Image( "file:favicon.png"));
            primaryStage.setScene(scene);
            primaryStage.setResizable(false);
            primaryStage.show();
            
            // The stage is published only after show succeeds, so ServiceInfo.primaryStage stays
            // unset when loading fails.
            ServiceInfo.primaryStage = primaryStage;
            
        } catch (IOException e) {
            
            log.info("\u555f\u52d5\u670d\u52d9\u7570\u5e38", e);

            // the main view, and so this button, is not loaded yet at startup
            if(ServiceInfo.updateLineFriendsButton != null) {
                ServiceInfo.updateLineFriendsButton.setDisable(false);
            }

            Alert alert = new Alert(Alert.AlertType.ERROR);

            alert.setTitle("\u932f\u8aa4");
            alert.setContentText("\u8655\u7406\u756b\u9762\u7570\u5e38");
            alert.showAndWait();

            // Platform.exit leads JavaFX to call stop below, so a failed startup still runs the
            // same shutdown steps.
            Platform.exit();
        }
    }
    
    @Override
    public void stop() throws Exception {
        
        // These shared flags are set before any timer or pool is torn down.
        ServiceInfo.closeEvent = true;
        ServiceInfo.endConnection = true;
        
        if(ServiceInfo.pingTimer != null) {

            ServiceInfo.pingTimer.cancel();
            // The fields are cleared after cancel so their null checks fail on a later run and
            // nothing is cancelled twice.
            ServiceInfo.pingTimer = null;
        }
        
        if(ServiceInfo.downloadEmailImageMonitor != null) {
            
            ServiceInfo.downloadEmailImageMonitor.cancel();
            ServiceInfo.downloadEmailImageMonitor = null;
        }
        
        String printer1Name = "";
        String printer2Name = "";
        
        // An unassigned printer slot is saved as an empty name. The array is read at indexes 0 and
        // 1, so it must hold at least two elements.
        if(ServiceInfo.printerJobOperator[0] == null) {
                        
            printer1Name = "";
            
        } else {

            printer1Name = ServiceInfo.printerJobOperator[0].getName();
        }
        
        if(ServiceInfo.printerJobOperator[1] == null) {
                        
            printer2Name = "";
            
        } else {

            printer2Name = ServiceInfo.printerJobOperator[1].getName();
        }
        
        String soundPath = "";
        
        if(ServiceInfo.soundFilePathTextField != null) {
            
            soundPath = ServiceInfo.soundFilePathTextField.getText();
        }
        
        // Settings are saved only when the print-queue checker task was created, and in that case
        // selectPrintPaperType must not be null. Numbers are saved as text; for example, a limit
        // of 50 becomes "50".
        if(ServiceInfo.printJobQueueCheckerTask != null) {
            
            log.info("\u5132\u5b58\u8a2d\u5b9a\u503c");
            BusinessDBLogic.savePrinterConfig(printer1Name, printer2Name, ServiceInfo.selectPrintPaperType.getName(), String.valueOf(ServiceInfo.printJobAlertOverLimit), String.valueOf(ServiceInfo.printQueueLimitStopPrint), soundPath);
        }

        // The thread pool stops only after the settings are saved, so the save above runs before
        // its workers end.
        ThreadPool.getInstance().stop();
        
        // exec returns without waiting. /F forces termination and /T includes child processes, so
        // the log line and exit below run in a race with the kill.
        Runtime.getRuntime().exec("taskkill /F /IM FaxLinebotMemberClient.exe /T");
        
        log.info("\u9000\u51fa\u7a0b\u5f0f");
        
        Platform.exit();
    }
    
    /**
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // launch builds a Startup instance and calls start on the JavaFX application thread; it
        // returns once the platform exits.
        launch(args);
    }
}
