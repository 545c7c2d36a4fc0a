/*
 * Prints one downloaded image to a given printer, with a caption naming the timestamp, friend
 * label and sequence number. It then marks the file as printed in both report tables and in the
 * database, recounts the printed and unprinted rows, refreshes the alert sound and labels, and
 * reports the counts over the websocket. The page is built on the calling thread. The print job
 * and the status update are queued with Platform.runLater in that order, so the JavaFX thread
 * prints before it updates. The websocket report is sent straight from the calling thread without
 * waiting for that queued work. The image stream is closed at the end of run whatever happened
 * before.
 */
package com.miveren.faxlinebot.member.client.common.task;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import javafx.application.Platform;
import javafx.print.PageLayout;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.transform.Scale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class PrintImageDocumentOperatorTask implements Runnable{

	private static final Logger log = Logger.getLogger(PrintImageDocumentOperatorTask.class);
	private PageLayout pageLayout;
	private Printer operator;
	/**
	 * The task owns this stream and closes it as the last step of run.
	 */
	private FileInputStream imagestream;
	private String uuid;
	private String no;
	private String timestamp;
	private String lineFriendName;
	private String filename;
	
	public PrintImageDocumentOperatorTask(Printer operator,
 PageLayout pageLayout,
			FileInputStream imagestream, String uuid, String no,
			String timestamp,String lineFriendName, String filename) {
		super();
		this.operator = operator;
		this.pageLayout = pageLayout;
		this.imagestream = imagestream;
		this.uuid = uuid;
		this.no = no;
		this.timestamp = timestamp;
		this.lineFriendName = lineFriendName;
		this.filename = filename;
	}

	@Override
	public void run() {
		log.info("打印文件 → 打印機名稱:" + operator.getName() + "  傳真LINE:" + timestamp
				+ "  標籤: " +lineFriendName+" 序號:" + no + " 檔名: " + filename);
		ImageView imageView = new ImageView();
		// Image(InputStream) reads the stream in the constructor, which is why closing it at the
		// end of run does not affect the picture.
		imageView.setImage(new Image(imagestream));
		imageView.setSmooth(true);
		imageView.setCache(true);
		// With ratio preservation off, the image is stretched to the printable area less 30 for
		// the caption and 3 for the width. For a 540x720 printable area it becomes 537x690.
		imageView.setPreserveRatio(false);		
		imageView.setFitHeight(pageLayout.getPrintableHeight() - 30d);
		imageView.setFitWidth(pageLayout.getPrintableWidth() - 3d);
		imageView.setLayoutX(2d);
		imageView.setLayoutY(40d);
		Label label = new Label();
		label.setText("傳真LINE " + timestamp + "  標籤: " + lineFriendName + "  序號第 " + no + " 張");
		label.setStyle("-fx-font-size: 13pt;");
		label.setLayoutX(3d);
		label.setLayoutY(3d);
		BorderPane pane = new BorderPane();
		pane.setTop(label);
		pane.setCenter(imageView);
		pane.prefHeight(pageLayout.getPrintableHeight());
		pane.prefWidth(pageLayout.getPrintableWidth());
		// scale the page content to fit the printable area
		double scaleX = pageLayout.getPrintableWidth()/ pane.getBoundsInParent().getWidth();
		double scaleY = pageLayout.getPrintableHeight()/ pane.getBoundsInParent().getHeight();
		pane.getTransforms().add(new Scale(scaleX, scaleY));
		pane.layout();
		try {
			// The print job runs on the JavaFX thread. endJob is called only when printPage
			// reports success.
			Platform.runLater(() -> {
				PrinterJob pjob = PrinterJob.createPrinterJob(operator);
				pjob.getJobSettings().setPrintQuality(PrintQuality.HIGH);
				pjob.getJobSettings().setJobName("傳真LINE文件");
				if(pjob.printPage(pageLayout, pane)){
					pjob.endJob();
				}
			});
			// runLater keeps submission order, so this update runs after the print runnable above
			// has finished.
			Platform.runLater(new Runnable(){
			    @Override
			    public void run() {			    	
			    	try{
			    		// One timestamp is shared by the table rows and the database record, so
			    		// they match.
			    		String printTime = ServiceUtil.nowDateTime();
				    	// Only the first row whose file name matches is updated. Only the report
				    	// table's row writes the print time to the database, keyed by that row's
				    	// UUID.
				    	for(int i = 0; i < ServiceInfo.picDownloadReportTableView.getItems().size(); i++){
				    		if(ServiceInfo.picDownloadReportTableView.getItems().get(i).getPicName().getValue().equals(filename)){
				    			ServiceInfo.picDownloadReportTableView.getItems().get(i).setPicPrintStatus(ServiceUtil.multiLanguageResource.getString("是"));
				    			ServiceInfo.picDownloadReportTableView.getItems().get(i).setPrintTime(printTime);
				    			BusinessDBLogic.updateLinePicRecordPrintTime(ServiceInfo.picDownloadReportTableView.getItems().get(i).getUUID().getValue(), printTime);
				    			break;
				    		}
				    	}
				    	for(int i = 0; i < ServiceInfo.picDownloadPrintTableView.getItems().size(); i++){
				    		if(ServiceInfo.picDownloadPrintTableView.getItems().get(i).getPicName().getValue().equals(filename)){
				    			ServiceInfo.picDownloadPrintTableView.getItems().get(i).setPicPrintStatus(ServiceUtil.multiLanguageResource.getString("是"));
				    			ServiceInfo.picDownloadPrintTableView.getItems().get(i).setPrintTime(printTime);
				    			break;
				    		}
				    	}
				    	ServiceInfo.picDownloadReportTableView.refresh();
				    	ServiceInfo.picDownloadPrintTableView.refresh();
				    	// The counters are rebuilt from the report table's print-status text, not
				    	// from the database. A row counts as printed only if its status equals the
				    	// localized "是" string.
				    	ServiceInfo.printed = 0;
				    	ServiceInfo.notprint = 0;
				    	for(int j = 0; j < ServiceInfo.picDownloadReportTableView.getItems().size(); j++){
				    		if(ServiceInfo.picDownloadReportTableView.getItems().get(j).getPicPrintStatus().getValue().equals(ServiceUtil.multiLanguageResource.getString("是"))){
				    			ServiceInfo.printed = ServiceInfo.printed + 1;
				    		} else{
				    			ServiceInfo.notprint = ServiceInfo.notprint + 1;
				    		}
				    	}
				    	// The nested runLater puts the alert check after this runnable, so it sees
				    	// the database after the print time was stored above.
				    	Platform.runLater(new Runnable(){
					    	@Override
					    	public void run() {
					    		try{
									int overCount = BusinessDBLogic.getPicRecordFilterByUnPrint().length();
									log.info("未打印文檔->>>>>" + overCount );
									if(overCount >= ServiceInfo.printJobAlertOverLimit){
										if(ServiceInfo.alertPlayer != null ){
											ServiceInfo.alertPlayer.play();
										}
										log.info("未打印文檔超過設定值 → " + ServiceInfo.printJobAlertOverLimit + "，當前未打印文檔數 → " + overCount);
									} else{
										if(ServiceInfo.alertPlayer != null && !ServiceInfo.testPlaySound){
											ServiceInfo.alertPlayer.stop();
										}
									}
								} catch(Exception e){
									log.info("打印處理程序更新表格資料異常", e);
								}
					    	}
						});
				    	// Only these two labels change here; the total-download label is left as
				    	// it was.
				    	ServiceInfo.totalNotPrintLabel.setText(String.valueOf(ServiceInfo.notprint));
				    	ServiceInfo.totalPrintedLabel.setText(String.valueOf(ServiceInfo.printed));
			    	} catch(Exception e){
			    		log.info("打印處理程序更新表格資料異常", e);
			    	}					
			    }
			});
			// This is sent at once, using the report table size as the total and the database's
			// unprinted count.
			WebsocketServiceHandler.memberUpdateInfoAdmin(
					String.valueOf(ServiceInfo.picDownloadReportTableView.getItems().size()), 
					String.valueOf(BusinessDBLogic.getPicNotPrintCount()));
			log.info("更新狀態至控台");
		} catch (SQLException | InvalidKeyException
				 | NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException | BadPaddingException
				| JSONException | IOException e) {
			log.info("打印處理程序異常", e);
		}
		
		// The stream is closed even when the steps above failed.
		try {
			imagestream.close();
		} catch (IOException e) {
			log.info("打印處理程序關閉異常", e);
		}
	}

}
