/*
 * Runs an endless polling loop that prints unprinted picture records. Each pass fetches the
 * unprinted list from BusinessDBLogic and asks the JavaFX thread to start or stop the alert sound
 * based on the backlog size. It then walks the list and hands each record's image file to
 * PrintImageDocumentOperatorTask on the ThreadPool, marking the record printed. ServiceInfo fields
 * changed elsewhere steer it: endConnection ends the loop, loginWaitStatus and pausePrint hold it
 * idle, and printerJobOperator with printQueueLimitStopPrint decide where and whether a job goes.
 */
package com.miveren.faxlinebot.member.client.common.task;

import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.common.util.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Printer;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 處理未打印文檔,依序分配給打印機列印並標記為已打印</br>
 * 兩台打印機時輪流分配 :</br>
 * 打印機佇列 >= printQueueLimitStopPrint 時暫停派送至該打印機</br>
 * 
 */
public class PrintJobQueueCheckerTask implements Runnable {

	private static final Logger log = Logger.getLogger(PrintJobQueueCheckerTask.class);
	private static String lastPrintPaperNo = "";
	@Override
	public void run() {
		log.info("自動打印處理程序啟動");
		// Only endConnection ends this loop; a caught exception, InterruptedException included,
		// just pauses one second and starts a new pass.
		while(true){		
			if(ServiceInfo.endConnection){
				log.info("自動打印處理程序停止");
				break;
			}	
			try{					
				// -1 marks a finished login; until then the loop polls once a second without
				// touching the database.
				if(ServiceInfo.loginWaitStatus != -1){
					Thread.sleep(1000);
					continue;
				}
				String nextOperator = "";
				int nextOperatorNo = -1;
			 	if(!ServiceInfo.pausePrint){ 				  	
				 	JSONArray unPrintJAR = BusinessDBLogic.getPicRecordFilterByUnPrint();
				 	// Runs on the JavaFX application thread and queries the unprinted list again
				 	// for a fresh count; with the default limit of 1000, a backlog of 1000 or more
				 	// plays the alert, and anything less stops it unless a sound test is running.
				 	Platform.runLater(new Runnable() {
		                @Override
		                public void run() {
		                	try{
		                	int overCount = BusinessDBLogic.getPicRecordFilterByUnPrint().length();
		                	if(overCount >= ServiceInfo.printJobAlertOverLimit){
		                		if(ServiceInfo.alertPlayer != null){
			                		ServiceInfo.alertPlayer.play();
			                	}
		                		log.info("未打印文檔超過設定值 → " + ServiceInfo.printJobAlertOverLimit + "，當前未打印文檔數 → " + overCount);
		                	}else{
			                	if(ServiceInfo.alertPlayer != null && !ServiceInfo.testPlaySound){
			                		ServiceInfo.alertPlayer.stop();
			                	}
		                	}
		                	}catch(Exception e){
		                		log.info("自動打印處理程序異常", e);
		                	}
		                }
		            });
				 	for(int i = 0; i < unPrintJAR.length(); i++){	
				 		// Checked per record, so a pause takes effect in the middle of a pass.
				 		if(ServiceInfo.pausePrint){
							log.info("暫停打印");
							break;
						}
				 		// With no printer configured, the pass ends after a second and the list is
				 		// fetched again.
				 		if(ServiceInfo.printerJobOperator[0] == null && ServiceInfo.printerJobOperator[1] == null){	
				 			Thread.sleep(1000);
				 			break;
				 		}
				 		// Only records marked "否" are dispatched; any other record just costs the
				 		// 500 ms pause at the end of the iteration.
				 		if(unPrintJAR.getJSONObject(i).getString("pic_print").equals("否")){
				 			log.info("上次列印單號:" + lastPrintPaperNo + "，本次列印單號:" + unPrintJAR.getJSONObject(i).getString("pic_no"));
				 			if(!lastPrintPaperNo.equals("")){
				 				if(unPrintJAR.getJSONObject(i).getString("pic_no").equals(lastPrintPaperNo)){
				 					lastPrintPaperNo = "";
					 				i++;
					 				Thread.sleep(500);
					 				continue;
				 				}else{
				 					lastPrintPaperNo = unPrintJAR.getJSONObject(i).getString("pic_no"); 	
				 				}
				 			}	
				 			
				 			if(ServiceInfo.printerJobOperator[0] != null && ServiceInfo.printerJobOperator[1] != null){
						 		log.info("兩台打印機");
				 				// Alternates printers: -1 or 1 gives 0, and 0 gives 1.
				 				// nextOperatorNo starts at -1 on each pass, so every pass begins
				 				// with printer 0.
				 				if(nextOperatorNo == -1 || nextOperatorNo == 1){	
				 					nextOperatorNo = 0;
				 				}else if(nextOperatorNo == 0){
				 					nextOperatorNo = 1;
				 				}
				 				
				 				nextOperator = ServiceInfo.printerJobOperator[nextOperatorNo].getName();
				 				// If the chosen printer's queue is full, i-- makes the next
				 				// iteration retry this record, and because nextOperatorNo was
				 				// already toggled the retry goes to the other printer: printer 0
				 				// is full, so printer 1 is tried next.
				 				if(ServiceUtil.getPrinterJobQueueCount(nextOperator) >= ServiceInfo.printQueueLimitStopPrint){
				 					log.info("打印機 " + ServiceInfo.printerJobOperator[nextOperatorNo].getName() + " 佇列累積超過設定 " + ServiceInfo.printQueueLimitStopPrint);
					 				i--; //下一輪重試同一筆
				 					Thread.sleep(500);
				 					continue;
				 				}
				 			}else if(ServiceInfo.printerJobOperator[0] != null && ServiceInfo.printerJobOperator[1] == null){
				 				log.info("一台打印機");
				 				nextOperatorNo = 0;
				 				nextOperator = ServiceInfo.printerJobOperator[nextOperatorNo].getName();
				 				// With one printer, the same record is retried on it every 500 ms
				 				// until its queue drops below the limit.
				 				if(ServiceUtil.getPrinterJobQueueCount(nextOperator) >= ServiceInfo.printQueueLimitStopPrint){
				 					log.info("打印機 " + nextOperator + " 佇列累積超過設定 " + ServiceInfo.printQueueLimitStopPrint);
					 				i--; //下一輪重試同一筆
				 					Thread.sleep(500);
				 					continue;
				 				}
				 			}else{
				 				// Reached when slot 0 is empty, even if slot 1 holds a printer, so
				 				// printing needs slot 0 set.
				 				log.info("第一台無打印機");
				 				Thread.sleep(1000);
				 				break;
				 			}

				 			String title = unPrintJAR.getJSONObject(i).getString("pic_sender");
				 			String filename = unPrintJAR.getJSONObject(i).getString("pic_name");
				 			String uuid = unPrintJAR.getJSONObject(i).getString("uuid");
				 			String no = unPrintJAR.getJSONObject(i).getString("pic_no");
				 			String timestamp = unPrintJAR.getJSONObject(i).getString("pic_timestamp");
				 			
				 			// The picture folder in the working directory, where the download writes.
				 			String picPath = "pic/" + filename;
				 			File file = new File(picPath);
				 			// A missing file skips the record without marking it printed, so a
				 			// later pass tries it again.
				 			if(!file.exists()){
				 				log.info("找不到檔案 " + title);
				 				Thread.sleep(1000);
				 				continue;
				 			}
				 			// A timestamp that does not match this pattern throws ParseException,
				 			// which ends the pass through the outer catch before the record is
				 			// marked printed.
				 			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp);		 	     					 
					 	    PageLayout pageLayout = ServiceInfo.printerJobOperator[nextOperatorNo].createPageLayout(ServiceInfo.selectPrintPaperType, PageOrientation.PORTRAIT, Printer.MarginType.HARDWARE_MINIMUM);			 				
					 	    // The label drops the seconds and the leading zeros on month and day
					 	    // (yyyy-M-d HH:mm); the printing itself runs on the pool, not on this
					 	    // thread.
					 	    ThreadPool.getInstance().putThread(new PrintImageDocumentOperatorTask(ServiceInfo.printerJobOperator[nextOperatorNo], pageLayout, new FileInputStream(file), uuid, no, new SimpleDateFormat("yyyy-M-d HH:mm").format(date), title, filename));
					 	    // Marked as soon as the job is queued, so the next fetch no longer
					 	    // returns it.
					 	    BusinessDBLogic.setRecordPrinted(uuid); 
					 	    
				 			// Together with the 500 ms below, each dispatched record holds this
				 			// loop for at least 2.5 s.
				 			Thread.sleep(2000);
				 		}	
				 		Thread.sleep(500);
				 	}
			 	}else{
			 		log.info("暫停列印");
			 		if(ServiceInfo.alertPlayer != null){
		        		ServiceInfo.alertPlayer.stop();
		        	}
			 	}	 					 			 				
			 	if(!ServiceInfo.endConnection){
					Thread.sleep(500);
					continue;
				}else{
		 			log.info("自動打印處理程序停止");
		 			break;
		 		}			
			}catch(InterruptedException | IOException | ParseException | SecurityException | IllegalArgumentException | SQLException | JSONException e){
				log.info("自動打印處理程序異常", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
		}
	} 
}
