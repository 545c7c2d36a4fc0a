/*
 * Shows a "checking version" dialog, then on a worker thread downloads a version descriptor and
 * checks it against the version stored through BusinessDBLogic. When updates are enabled and the
 * versions differ, it downloads the update archive, unzips it into the working directory and
 * records the new version. It then deletes the temporary files, ends the client processes, starts
 * the client executable and exits. Any exception skips straight to exit.
 */
package com.miveren.faxlinebot.member.updater;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 會員端程式更新程式
 */

public class Startup extends Application{
    private static final Logger log = Logger.getLogger(Startup.class);
    public void start(Stage primaryStage) throws Exception {
        log.info("開始更新程序");
       
        Alert alert = new Alert(AlertType.NONE);
        alert.setTitle("訊息");
        alert.setContentText("版本確認中");
        alert.show();
        // closing the alert, the only window, must not end the update: it ends with Platform.exit
        Platform.setImplicitExit(false);
        // Network and file work runs off the JavaFX thread so the dialog can be shown while it
        // waits.
        new Thread(() -> {
			String targetURL = "https://pic.updates.example/update/";
            String localPath = System.getProperty("user.dir");
            try{
               
            	// Saves the descriptor as a file named "version" in the working directory, which
            	// is read back below.
            	ServiceUtil.getUpdateSSLURL(targetURL + "version", "version");
            	
            	Thread.sleep(1000);
            	// on the JavaFX thread; a dialog with no button closes only once it has a result
            	Platform.runLater(() -> {
            		alert.setAlertType(AlertType.NONE);
            		alert.setResult(ButtonType.CLOSE);
            		alert.close();
            	});
            	
            	File versionFile = new File("version");
            	String versionInfo = "";
            	if(versionFile.exists()) {
            		versionInfo = FileUtils.readFileToString(versionFile, "UTF-8");
            	}
            	
            	// 版本檔格式：是否更新(Y/N)_更新檔名，版本號位於檔名 "-" 之後
            	String isUpdate = versionInfo.split("_")[0];
            	String updateFileName = versionInfo.split("_")[1];
            	if(isUpdate.equals("Y")){
            		// Example: a descriptor "Y_pkg-20" gives file name "pkg-20" and remote version
            		// "20". Only the text between the first and second "-" is taken.
            		String remoteVersion = updateFileName.split("-")[1].trim();
            		String localVersion = BusinessDBLogic.getLocalVersionControl();
            		// Any difference triggers the update, not just a newer remote version. The new
            		// version is recorded only after extraction succeeds, so a failed update runs
            		// again on the next launch.
            		if(!remoteVersion.equals(localVersion)) {
            			log.info("下載更新檔案:" + targetURL + updateFileName);
                        ServiceUtil.getUpdateSSLURL(targetURL + updateFileName, "update.zip");
                        ZipFile zipFile = new ZipFile("update.zip");
                        zipFile.extractAll(localPath);
                        BusinessDBLogic.modifyLocalVersionControl(remoteVersion);
                	} else {
            			log.info("版本相同，跳過更新-> remote:" + remoteVersion + "，local:" + localVersion);
            		}
            	} else {
        			log.info("未開放更新");
        		}

                // Cleanup runs whether the update was applied or skipped.
                File updateFile = new File("update.zip");
            	if(updateFile.exists()) {
            		FileUtils.forceDelete(updateFile);
            	}
            	
            	if(versionFile.exists()) {
            		FileUtils.forceDelete(versionFile);
            	}
            	
            	
            	log.info("更新程序完成");
              
              // exec starts these commands without waiting for them to finish.
              Runtime.getRuntime().exec("taskkill /F /IM FaxLinebotMemberClient.exe");
              Runtime.getRuntime().exec("taskkill /F /IM javaw.exe");
              Runtime.getRuntime().exec(new String[] { localPath+ "\\FaxLinebotMemberClient.exe" });

              Platform.exit();
              // System.exit ends the JVM even though implicit exit was disabled above.
              System.exit(0);
            }catch(Exception e){
            	log.info("更新處理程序異常",e);
              Platform.exit();
              System.exit(0);
            	
            }
            
            
            
        }).start();
    }
    
    @Override
    public void stop() {
    	// JavaFX calls stop when the application ends, and the forced exit also ends the worker
    	// thread.
    	Platform.exit();
    	System.exit(0);
    }
    
    public static void main(String[] args) throws ZipException {
      // launch blocks until the JavaFX application exits, calling start on the JavaFX thread.
      launch(args);
    }
}
