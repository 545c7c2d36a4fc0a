/*
 * Holds the client's shared runtime state as public static fields: thread and connection handles,
 * login and license data, printer and alert settings, counters, and references to JavaFX controls.
 * Other classes read and write these fields directly; for example, the print task polls
 * pausePrint, endConnection and loginWaitStatus while other code changes them. getLicenseEndDate
 * derives an end date from licenseStartDate and licensePeriodType. setOnlineStatus repaints the
 * status label on the JavaFX thread from connectionStatus and loginWaitStatus.
 */
package com.miveren.faxlinebot.member.client.common.util;

import com.miveren.faxlinebot.member.client.view.model.LineFriendsGroupDataModel;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadReportDataModel;
import com.miveren.faxlinebot.member.client.view.model.PicDownloadTotalDataModel;
import com.miveren.faxlinebot.member.client.websocket.EntranceEventSocket;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;

import javax.mail.Folder;
import javax.mail.Store;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceInfo {

	private static final Logger log = Logger.getLogger(ServiceInfo.class);
	public static Thread connectionController = null;
	public static Thread printJobQueueCheckerTask = null;
	/**
	 * The print task ends its loop once it sees this set to true.
	 */
	public static boolean endConnection = false;
	public static boolean connectionStatus = false;
	public static EntranceEventSocket source = null;
	public static WebSocketClient client = null;
	public static Timer pingTimer = null;
	public static Timer downloadEmailImageMonitor = null;
	public static int rememberAccount = 0;
	public static boolean closeEvent = false;
	/**
	 * The print task reads this before each fetch and before each record, and stops the alert
	 * while it is true.
	 */
	public static boolean pausePrint = false;
	/**
	 * While true, the print task leaves the alert playing even when the backlog is below
	 * printJobAlertOverLimit.
	 */
	public static boolean testPlaySound = false;
	public static boolean firstTimeLogin = true;
	public static JSONArray friendsInfoList = null;
	public static JSONArray selectedFriendInfoList = new JSONArray();//選取的好友或群組資料
	public static JSONArray hyperLinkData = new JSONArray();//超連結清單
	public static JSONObject allPrinters = new JSONObject();
	public static JSONObject printerConfiguration = new JSONObject();
	public static ObservableList<String> allPrintersName = FXCollections.observableArrayList();
	/**
	 * Two printer slots: the print task alternates between them when both are set, uses slot 0
	 * alone when only slot 0 is set, and prints nothing when slot 0 is null.
	 */
	public static Printer[] printerJobOperator = new Printer[2];
	public static File soundFile = null;
	/**
	 * Starts at -2; until it becomes -1, the print task idles and setOnlineStatus shows offline.
	 */
	public static int loginWaitStatus = -2; // -1 = 已登入可運作
	public static int loginWaitStatusCounter = 0;
	/**
	 * Per-printer queue count at which the print task stops sending jobs to that printer and
	 * retries the record every 500 ms.
	 */
	public static int printQueueLimitStopPrint = 5;
	/**
	 * Unprinted-record count at or above which the print task plays alertPlayer.
	 */
	public static int printJobAlertOverLimit = 1000;
	public static int sendMessageAllow = 0;
	public static int printed = 0;
	public static int notprint = 0;
	/**
	 * Paper size used for the page layout that the print task builds for each job.
	 */
	public static Paper selectPrintPaperType = Paper.A4;
	public static String token = "";
	public static String loginAccount = "";
	public static String loginPassword = "";
	public static String loginUUID = "";
	public static String memberBasicLineID = "";
	public static String licenseStartDate = "";
	public static String licensePeriodType = "";
	public static String lineFriendGroupName = "";
	public static String lineFriendGroupID = "";
	public static String faxNumber = "";
	public static String bankID = "";
	public static String bankAccount = "";
	public static String bankName = "";
	public static String emailURL = "";
	public static String emailAccount = "";
	public static String emailPassword = "";
	public static String emailPort = "";
	public static String emailSSL = "";
	public static String emailProtocol = "";
	public static String messageModel = "person";
	public static String selectLineFriendUUID = "";
	public static String selectLineFriendName = "";
	public static byte printDownloadFilterMode = -1;
	public static byte hyperLinkSelection = 0; //點選的hyperLink編號
	public static double picDownloadPrintPosY = 0;
	public static double picDownloadPrintDistance = 0;
	public static Store emailStore = null;
	public static Folder mailFolder = null; 
	public static String language = "中文";
	public static ObservableList<String> lineFriendObservableList = null;
	public static ArrayList<String>	 friendMesssageQueueList = new ArrayList<String>();
	public static ArrayList<String>	 friendGroupSetupQueueList = new ArrayList<String>();
	public static ArrayList<String>	 friendGroupQueueList = new ArrayList<String>();
	public static Label selectCountLabel = null, onlineStatusLabel = null, lineFriendsCountLabel = null, totalDownloadCountLabel = null, totalNotPrintLabel = null, totalPrintedLabel = null;
	public static Button sendFriendsLineTextMessageButton = null, sendFriendsLineImageMessageButton = null, updateLineFriendsButton = null, memberChanegePasswordButton = null, payNoticationButton = null, hyperLink1Button = null, hyperLink2Button = null, hyperLink3Button = null, hyperLink4Button = null, hyperLink5Button = null, hyperLink6Button = null, hyperLink7Button = null, hyperLink8Button = null;
	public static ButtonType confirmButtonType = null, cancelButtonType = null;
	public static Stage primaryStage = null, slaveStage = null;
	public static TextField soundFilePathTextField = null;
	public static ContextMenu lineFriendEditMenu = null;
	/**
	 * May stay null; every shown use checks for null before calling play or stop.
	 */
	public static MediaPlayer alertPlayer = null;
	public static TableView<LineFriendsListDataModel> lineFriendsTableView = null;
	public static TableView<LineFriendsListDataModel> lineFriendSetupGroupListTableView = null;
	public static TableView<LineFriendsGroupDataModel> lineFriendsGroupTableView = null;
	public static TableView<PicDownloadReportDataModel> picDownloadReportTableView = null;    
	public static TableView<PicDownloadTotalDataModel> picDownloadTotalTableView = null;
	public static TableView<PicDownloadReportDataModel> picDownloadPrintTableView = null;
	public static Button loginButton = null;
	
	
	public static void releaseAllJavaFxObject(){
	}
	
	/**
	 * Parses licenseStartDate as yyyy-MM-dd (ParseException if it does not match) and adds the
	 * period coded by licensePeriodType, which must be an integer string or Integer.valueOf throws
	 * NumberFormatException.
	 */
	public static String getLicenseEndDate() throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date odt = sdf.parse(licenseStartDate);
		Calendar cal = Calendar.getInstance();
		cal.setTime(odt);
		// Returned unchanged for any type code outside 0 to 5.
		String enddate = "0000-00-00";
		switch(Integer.valueOf(licensePeriodType)){
		case 0:
			//3天
			cal.add(Calendar.DAY_OF_MONTH, 3);
			enddate = sdf.format(cal.getTime());
			break;
		case 1:
			//一周
			cal.add(Calendar.DAY_OF_MONTH, 7);
			enddate = sdf.format(cal.getTime());
			break;
		case 2:
			//半個月
			cal.add(Calendar.DAY_OF_MONTH, 15);
			enddate = sdf.format(cal.getTime());
			break;
		case 3:
			//一個月
			cal.add(Calendar.DAY_OF_MONTH, 30);
			enddate = sdf.format(cal.getTime());
			break;
		case 4:
			//至當年年底
			enddate = cal.get(Calendar.YEAR) + "-12-31";
			break;
		case 5:
			//半年
			cal.add(Calendar.MONTH, 6);
			enddate = sdf.format(cal.getTime());
			break;
		}
		return enddate;
	}
	
	public static void setOnlineStatus(){
		// Posted with runLater so any thread may call this while the label is only touched on the
		// JavaFX application thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// The label stays null until the UI assigns it, so a call before then does
				// nothing.
				if(ServiceInfo.onlineStatusLabel == null){
					return;
				}
				// Online needs both an open connection and a finished login; either one alone
				// shows the red offline text.
				if(ServiceInfo.connectionStatus && ServiceInfo.loginWaitStatus == -1){
					ServiceInfo.onlineStatusLabel.setStyle("-fx-text-fill: blue;");
					ServiceInfo.onlineStatusLabel.setText(ServiceUtil.multiLanguageResource.getString("上線"));
				}else{
					ServiceInfo.onlineStatusLabel.setStyle("-fx-text-fill: red;");
					ServiceInfo.onlineStatusLabel.setText(ServiceUtil.multiLanguageResource.getString("離線"));
				}
			}
		});
	}
}
