/*
 * Downloads one image over SSL. On success it records the image in the database, refreshes the
 * JavaFX tables, counters and alert sound, then reports the totals over the websocket. A failed
 * download, or a download exception, queues a re-fetch record and stops instead. The database and
 * UI work is wrapped in a FutureTask and run on the JavaFX thread. The worker thread blocks on
 * that task, so the totals array is filled before memberUpdateInfoAdmin reads it.
 * ServiceInfo.printed and notprint are shared static counters that the print task also rewrites.
 */
package com.miveren.faxlinebot.member.client.common.task;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadReportDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadTotalDataModel;
import com.miveren.faxlinebot.member.client.websocket.handler.WebsocketServiceHandler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class DownloadImageTask implements Runnable{
	
	private static final Logger log = Logger.getLogger(DownloadImageTask.class);
	private String url;
	private String fileName;
	private String uuid;
	private String picNO;
	private String senderName;
	private String timestamp;
	
	/**
	 * The same values feed both the re-fetch record on failure and the image record on success.
	 */
	public DownloadImageTask(String url, String fileName, String uuid,
			String picNO, String senderName, String timestamp) {
		super();
		this.url = url;
		this.fileName = fileName;
		this.uuid = uuid;
		this.picNO = picNO;
		this.senderName = senderName;
		this.timestamp = timestamp;
	}

	@Override
	public void run() {
		try {
			// a failed download is queued for a later retry
			if(!ServiceUtil.getImageSSLURL(this.url, this.fileName)){
				log.info("圖片下載失敗，準備重收，URL: " + url);
				BusinessDBLogic.addLinePicRegetRecord(uuid, url, fileName, picNO, senderName, timestamp);
				return;
			}
		} catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
			// Even on an exception the re-fetch record is still attempted. A failure to store it
			// is logged on its own, and the original exception is logged after.
			try {
				BusinessDBLogic.addLinePicRegetRecord(uuid, url, fileName, picNO, senderName, timestamp);
			} catch (SQLException e1) {
				log.error("紀錄重收圖片程序異常", e1);
			}
			log.error("擷取圖片程序異常", e);
			return;
		} catch (SQLException e) {
			// An SQLException here ends the task, so no image record, table row or websocket
			// report is produced.
			log.error("圖片重傳名單存入異常", e);
			return;
		}		
		try {
			// the counters to report, as the block below leaves them on the JavaFX thread
			final String[] totals = new String[2];
			// A null result makes this a FutureTask<Void>. It exists only so get() below can wait
			// for the runLater work and see any exception it throws.
			FutureTask<Void> recorded = new FutureTask<Void>(new Runnable(){
			    @Override
			    public void run() {
			    	try {
			    		BusinessDBLogic.addLinePicRecord(uuid, picNO, senderName, fileName, timestamp);
				    	// The counters are read back from the database after the insert, so they
				    	// already include this image.
				    	ServiceInfo.printed = BusinessDBLogic.getPicPrintedCount();
				    	ServiceInfo.notprint = BusinessDBLogic.getPicNotPrintCount();
						ServiceInfo.picDownloadReportTableView.getItems().add(new PicDownloadReportDataModel(uuid, picNO, senderName, fileName,timestamp, ServiceUtil.multiLanguageResource.getString("否"), ""));
						ServiceInfo.picDownloadPrintTableView.getItems().add(new PicDownloadReportDataModel(uuid, picNO, senderName, fileName, timestamp, ServiceUtil.multiLanguageResource.getString("否"), ""));
						
						// Friends are added first at indexes 0..n-1. Each mail row is then
						// inserted at index i, which pushes the friend rows down. With friends A
						// and B and one mail sender M, the list ends as [M, A, B].
						ObservableList<PicDownloadTotalDataModel> linePicTotalObservableList = FXCollections.observableArrayList();
						for(int j = 0; j < ServiceInfo.friendsInfoList.length(); j++){
							int lineCount = BusinessDBLogic.getPicCountByAccount(ServiceInfo.friendsInfoList.getJSONObject(j).getString("line_friend_name"));
							linePicTotalObservableList.add(j, new PicDownloadTotalDataModel(ServiceInfo.friendsInfoList.getJSONObject(j).getString("line_friend_name"), lineCount));
						}
						JSONArray dbMailDownloadCountList = BusinessDBLogic.getTotalMailDownloadCountList();
						for(int i = 0; i < dbMailDownloadCountList.length(); i++){
							linePicTotalObservableList.add(i, new PicDownloadTotalDataModel(dbMailDownloadCountList.getJSONObject(i).getString("senderName"), Integer.valueOf(dbMailDownloadCountList.getJSONObject(i).getString("downloadTotalCount"))));
						}
						ServiceInfo.picDownloadTotalTableView.setItems(linePicTotalObservableList);
						// This selects and scrolls to the newest row. The else branch only runs on
						// an empty table, where selectLast selects nothing.
						if(ServiceInfo.picDownloadReportTableView.getItems().size() > 0){
							ServiceInfo.picDownloadReportTableView.scrollTo(ServiceInfo.picDownloadReportTableView.getItems().size()-1);
							ServiceInfo.picDownloadReportTableView.getSelectionModel().select(ServiceInfo.picDownloadReportTableView.getItems().size() -1);
						} else{
							ServiceInfo.picDownloadReportTableView.getSelectionModel().selectLast();
						}
						
						int overCount = BusinessDBLogic.getPicRecordFilterByUnPrint().length();
						// The comparison is inclusive: with a limit of 5, five unprinted documents
						// already start the sound. Below the limit the sound is stopped, unless
						// testPlaySound is set.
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
					} catch(JSONException | SQLException e){
						log.error("擷取圖片程序異常", e);
					}
					// These labels are set even when the block above failed, using whatever the
					// shared counters hold at that point.
					ServiceInfo.totalDownloadCountLabel.setText(String.valueOf(ServiceInfo.printed + ServiceInfo.notprint));
					ServiceInfo.totalNotPrintLabel.setText(String.valueOf(ServiceInfo.notprint));
					ServiceInfo.totalPrintedLabel.setText(String.valueOf(ServiceInfo.printed));
					// totals[0] is every downloaded image (printed plus not printed), and
					// totals[1] is the unprinted count.
					totals[0] = String.valueOf(ServiceInfo.printed + ServiceInfo.notprint);
					totals[1] = String.valueOf(ServiceInfo.notprint);
			    }
			}, null);
			Platform.runLater(recorded);
			// The report waits for the record and the counters above.
			recorded.get();
			// If the JavaFX work threw an unchecked exception, get() throws ExecutionException and
			// this report is skipped.
			WebsocketServiceHandler.memberUpdateInfoAdmin(totals[0], totals[1]);
		} catch (InterruptedException | ExecutionException | NoSuchAlgorithmException | IOException | JSONException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
			log.error("擷取圖片程序異常", e);
		}
	}

}
