/*
 * Stores the client's settings, tool links, friend groups and picture records in a local SQLite
 * file. Every public method goes through query or update. Both are synchronized on the class and
 * open a fresh connection per call, so calls from pool threads and the UI thread run one at a
 * time. The first connection runs the schema script before anything else. Rows come back as JSON
 * objects keyed by column label, every value as text and SQL null as an empty string. Settings are
 * key/value rows in system_config, read and written through getConfig and setConfig.
 */
package com.miveren.faxlinebot.member.client.common.db;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local database: a SQLite file in the working folder, created from schema.sql on first use.
 * Every value comes back as text.
 */
public class BusinessDBLogic {

	private static final String DB_URL = "jdbc:sqlite:FaxLinebotMember.db";
	/**
	 * Read and set only inside getConnection, which is reached only from the synchronized query
	 * and update, so the schema script runs once per process; after a failed run it stays false
	 * and the next connection runs the script again.
	 */
	private static boolean schemaReady = false;

	private static Connection getConnection() throws SQLException {
		Connection connection = DriverManager.getConnection(DB_URL);
		if (!schemaReady) {
			// schema.sql is looked up in this class's package. The script is split on every
			// semicolon and each non-blank piece runs in order, so no statement in it may contain
			// a semicolon of its own.
			try (InputStream in = BusinessDBLogic.class.getResourceAsStream("schema.sql");
					Statement statement = connection.createStatement()) {
				for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!sql.isBlank()) {
						statement.execute(sql);
					}
				}
			} catch (IOException e) {
				// Closed here because the caller never receives the connection on this path.
				connection.close();
				throw new SQLException("讀取資料庫結構異常", e);
			}
			schemaReady = true;
		}
		return connection;
	}

	private static synchronized JSONArray query(String sql, Object... params) throws SQLException {
		// Parameters bind in order to the ? marks, starting at JDBC index 1.
		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			JSONArray rows = new JSONArray();
			try (ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					JSONObject row = new JSONObject();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						// The column label, not the column name, becomes the key, so an alias such
						// as groupID in getLineFriendsGroupList is the key callers read.
						row.put(meta.getColumnLabel(i), Objects.toString(rs.getString(i), ""));
					}
					rows.put(row);
				}
			}
			return rows;
		}
	}

	/**
	 * Returns the number of rows changed, which is 0 when the WHERE clause matches nothing;
	 * setConfig and the void save methods drop this count.
	 */
	private static synchronized int update(String sql, Object... params) throws SQLException {
		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			return statement.executeUpdate();
		}
	}

	/**
	 * A key with no row leaves the result empty, and getJSONObject(0) then throws a JSONException
	 * instead of returning a default.
	 */
	private static String getConfig(String key) throws SQLException {
		return query("SELECT config_value FROM system_config WHERE config_key = ?", key).getJSONObject(0)
				.getString("config_value");
	}

	/**
	 * Only updates: a key that is not already a row in system_config is not created, and the value
	 * is dropped without an error.
	 */
	private static void setConfig(String key, String value) throws SQLException {
		update("UPDATE system_config SET config_value = ? WHERE config_key = ?", value, key);
	}

	/**
	 * The SQL must alias its count as total; the text comes back as, for example, "3" and is
	 * parsed to 3.
	 */
	private static int count(String sql, Object... params) throws SQLException {
		return Integer.parseInt(query(sql, params).getJSONObject(0).getString("total"));
	}

	/**
	 * {remember: 1 or 0, loginAccount}
	 */
	public static JSONObject getLoginRemember() throws SQLException {
		JSONObject job = new JSONObject();
		// remember_account must hold a whole number as text, otherwise parseInt throws
		// NumberFormatException.
		job.put("remember", Integer.parseInt(getConfig("remember_account")));
		job.put("loginAccount", getConfig("login_account"));
		return job;
	}

	public static void updateRememberAccount(int remember) throws SQLException {
		setConfig("remember_account", String.valueOf(remember));
	}

	public static void updateLoginAccount(String account) throws SQLException {
		setConfig("login_account", account);
	}

	public static String getLanguage() throws SQLException {
		return getConfig("language");
	}

	public static void updateLanguage(String language) throws SQLException {
		setConfig("language", language);
	}

	public static String getLocalVersionControl() throws SQLException {
		return getConfig("local_version");
	}

	public static void modifyLocalVersionControl(String version) throws SQLException {
		setConfig("local_version", version);
	}

	public static void savePrinterConfig(String printer1, String printer2, String paper, String alertLimit,
			String queueLimit, String soundPath) throws SQLException {
		// Six separate updates, each on its own connection and outside any transaction, so a
		// failure part way leaves the earlier keys saved.
		setConfig("printer1", printer1);
		setConfig("printer2", printer2);
		setConfig("paper", paper);
		setConfig("alert_limit", alertLimit);
		setConfig("queue_limit", queueLimit);
		setConfig("sound_path", soundPath);
	}

	/**
	 * The settings savePrinterConfig stored: {printer1, printer2, paper, alert_limit, queue_limit,
	 * sound_path}, each empty until first saved.
	 */
	public static JSONObject getPrinterConfig() throws SQLException {
		JSONObject config = new JSONObject();
		for (String key : new String[] { "printer1", "printer2", "paper", "alert_limit", "queue_limit", "sound_path" }) {
			config.put(key, getConfig(key));
		}
		return config;
	}

	/**
	 * The eight tool-link slots in order, each {item_name, url}; an empty item_name is an unused slot.
	 */
	public static JSONArray getHyperLink() throws SQLException {
		// Returns as many rows as hyper_link holds; the main view's link buttons read the first
		// eight by position.
		return query("SELECT item_name, url FROM hyper_link ORDER BY slot");
	}

	public static void saveHyperLinkInfo(String slot, String itemName, String url) throws SQLException {
		update("UPDATE hyper_link SET item_name = ?, url = ? WHERE slot = ?", itemName, url, slot);
	}

	/**
	 * The stored groups, each {groupID, groupName}.
	 */
	public static JSONArray getLineFriendsGroupList() throws SQLException {
		return query("SELECT group_id AS groupID, group_name AS groupName FROM line_friend_group ORDER BY group_id");
	}

	/**
	 * The group's member IDs joined by "_"; empty for an unknown group.
	 */
	public static String getLineFriendsGroupListByID(String groupID) throws SQLException {
		JSONArray rows = query("SELECT member_list FROM line_friend_group WHERE group_id = ?", groupID);
		return rows.length() == 0 ? "" : rows.getJSONObject(0).getString("member_list");
	}

	/**
	 * Adds ServiceInfo.lineFriendGroupName with the members in ServiceInfo.friendGroupSetupQueueList;
	 * 1 on success.
	 */
	public static int addLineFriendsGroupList() throws SQLException {
		// Reads the name and queued members from ServiceInfo, so both must be set before the call.
		// A list of U1 and U2 is stored as U1_U2, and an empty list as an empty string. group_id
		// is not supplied here.
		return update("INSERT INTO line_friend_group (group_name, member_list) VALUES (?, ?)",
				ServiceInfo.lineFriendGroupName, String.join("_", ServiceInfo.friendGroupSetupQueueList));
	}

	/**
	 * Stores ServiceInfo.lineFriendGroupName and the queued members under ServiceInfo.lineFriendGroupID;
	 * 1 on success.
	 */
	public static int updateLineFriendsGroupList() throws SQLException {
		// Returns 0 when no row has that group_id, for example when lineFriendGroupID is still "0"
		// from a new-group setup.
		return update("UPDATE line_friend_group SET group_name = ?, member_list = ? WHERE group_id = ?",
				ServiceInfo.lineFriendGroupName, String.join("_", ServiceInfo.friendGroupSetupQueueList),
				ServiceInfo.lineFriendGroupID);
	}

	/**
	 * Deletes the group ServiceInfo.lineFriendGroupID; 1 on success.
	 */
	public static int deleteLineFriendsGroupList() throws SQLException {
		return update("DELETE FROM line_friend_group WHERE group_id = ?", ServiceInfo.lineFriendGroupID);
	}

	public static void addLinePicRecord(String uuid, String picNO, String senderName, String fileName,
			String timestamp) throws SQLException {
		// The insert leaves out pic_print, print_time and pic_source, so those columns take
		// whatever the schema gives them.
		update("INSERT INTO line_pic_record (uuid, pic_no, pic_sender, pic_name, pic_timestamp) VALUES (?, ?, ?, ?, ?)",
				uuid, picNO, senderName, fileName, timestamp);
	}

	/**
	 * Keeps a picture whose download failed, for a later retry.
	 */
	public static void addLinePicRegetRecord(String uuid, String url, String fileName, String picNO,
			String senderName, String timestamp) throws SQLException {
		update("INSERT INTO line_pic_reget_record (uuid, url, pic_name, pic_no, pic_sender, pic_timestamp) VALUES (?, ?, ?, ?, ?, ?)",
				uuid, url, fileName, picNO, senderName, timestamp);
	}

	public static int getPicPrintedCount() throws SQLException {
		// Only rows whose pic_print is exactly '是' are counted here and only '否' in the next
		// method, so a row with any other value is in neither count.
		return count("SELECT COUNT(*) AS total FROM line_pic_record WHERE pic_print = '是'");
	}

	public static int getPicNotPrintCount() throws SQLException {
		return count("SELECT COUNT(*) AS total FROM line_pic_record WHERE pic_print = '否'");
	}

	public static int getPicCountByAccount(String senderName) throws SQLException {
		// Counts every picture from that sender whatever its pic_source, unlike the mail-only list
		// below.
		return count("SELECT COUNT(*) AS total FROM line_pic_record WHERE pic_sender = ?", senderName);
	}

	/**
	 * Pictures received by mail, counted per sender: each {senderName, downloadTotalCount}.
	 */
	public static JSONArray getTotalMailDownloadCountList() throws SQLException {
		return query("SELECT pic_sender AS senderName, COUNT(*) AS downloadTotalCount FROM line_pic_record "
				+ "WHERE pic_source = 'MAIL' GROUP BY pic_sender ORDER BY pic_sender");
	}

	/**
	 * The unprinted pictures (pic_print 否) in the order received.
	 */
	public static JSONArray getPicRecordFilterByUnPrint() throws SQLException {
		return query("SELECT * FROM line_pic_record WHERE pic_print = '否' ORDER BY rowid");
	}

	/**
	 * Every stored picture in the order received.
	 */
	public static JSONArray getPicRecordList() throws SQLException {
		return query("SELECT * FROM line_pic_record ORDER BY rowid");
	}

	/**
	 * The print flag and print_time are written by two separate calls, this one and
	 * updateLinePicRecordPrintTime, so a reader in between sees a printed row with its old
	 * print_time.
	 */
	public static void setRecordPrinted(String uuid) throws SQLException {
		update("UPDATE line_pic_record SET pic_print = '是' WHERE uuid = ?", uuid);
	}

	public static void updateLinePicRecordPrintTime(String uuid, String printTime) throws SQLException {
		update("UPDATE line_pic_record SET print_time = ? WHERE uuid = ?", printTime, uuid);
	}
}
