/*
 * Checks the local database rules that BusinessDBLogic keeps: defaults on first use, one-based
 * tool-link slots, friend groups built from ServiceInfo fields, picture records with their counts,
 * and stored settings. The database file is removed once before the class, so all tests share one
 * database and see each other's writes.
 */
package com.miveren.faxlinebot.member.client.common.db;

import static org.junit.jupiter.api.Assertions.*;

import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the local database that the client rests on. One fresh database file for the class.
 */
class BusinessDBLogicTest {

	@BeforeAll
	static void freshDatabase() {
		// Removed so the first access rebuilds it with defaults; delete just returns false when
		// the file is absent.
		new File("FaxLinebotMember.db").delete();
	}

	@Test
	void firstUseCreatesTheDefaults() throws Exception {
		assertEquals(0, BusinessDBLogic.getLoginRemember().getInt("remember"));
		assertEquals("中文", BusinessDBLogic.getLanguage());
		assertEquals("", BusinessDBLogic.getLocalVersionControl());
		JSONArray links = BusinessDBLogic.getHyperLink();
		// Eight link slots exist from the start, and the last is still empty.
		assertEquals(8, links.length());
		assertEquals("", links.getJSONObject(7).getString("item_name"));
	}

	@Test
	void toolLinkIsSavedInItsOneBasedSlot() throws Exception {
		// Slot "3" counts from one, so it lands at array index 2 and index 3 stays empty.
		BusinessDBLogic.saveHyperLinkInfo("3", "Bank", "https://bank.example/");
		JSONArray links = BusinessDBLogic.getHyperLink();
		assertEquals("Bank", links.getJSONObject(2).getString("item_name"));
		assertEquals("https://bank.example/", links.getJSONObject(2).getString("url"));
		assertEquals("", links.getJSONObject(3).getString("item_name"));
	}

	@Test
	void groupsTakeTheirValuesFromServiceInfo() throws Exception {
		// The group calls take no arguments and read the name, member list and group ID from
		// ServiceInfo, so those fields must be set before each call.
		ServiceInfo.lineFriendGroupName = "Family";
		ServiceInfo.friendGroupSetupQueueList = new ArrayList<String>(List.of("U1", "U2"));
		assertEquals(1, BusinessDBLogic.addLineFriendsGroupList());
		String id = BusinessDBLogic.getLineFriendsGroupList().getJSONObject(0).getString("groupID");
		// The new group gets a generated ID other than "0", which the group rows reserve for all
		// friends.
		assertNotEquals("0", id);
		assertEquals("U1_U2", BusinessDBLogic.getLineFriendsGroupListByID(id));

		ServiceInfo.lineFriendGroupID = id;
		ServiceInfo.lineFriendGroupName = "Work";
		ServiceInfo.friendGroupSetupQueueList = new ArrayList<String>(List.of("U3"));
		assertEquals(1, BusinessDBLogic.updateLineFriendsGroupList());
		assertEquals("Work", BusinessDBLogic.getLineFriendsGroupList().getJSONObject(0).getString("groupName"));
		assertEquals("U3", BusinessDBLogic.getLineFriendsGroupListByID(id));

		// Delete also targets ServiceInfo.lineFriendGroupID. A second call finds no row and
		// returns 0, and a missing group's members read as an empty string.
		assertEquals(1, BusinessDBLogic.deleteLineFriendsGroupList());
		assertEquals(0, BusinessDBLogic.deleteLineFriendsGroupList());
		assertEquals("", BusinessDBLogic.getLineFriendsGroupListByID(id));
		assertEquals(0, BusinessDBLogic.getLineFriendsGroupList().length());
	}

	@Test
	void pictureRecordsAreCountedAndMarkedPrinted() throws Exception {
		BusinessDBLogic.addLinePicRecord("P1", "1", "Amy", "a.jpg", "2026-12-01 10:00:00");
		BusinessDBLogic.addLinePicRecord("P2", "2", "Bob", "b.jpg", "2026-12-01 10:01:00");
		BusinessDBLogic.addLinePicRecord("P3", "3", "Amy", "c.jpg", "2026-12-01 10:02:00");
		BusinessDBLogic.setRecordPrinted("P1");
		BusinessDBLogic.updateLinePicRecordPrintTime("P1", "2026-12-01 10:05:00");

		JSONArray unprinted = BusinessDBLogic.getPicRecordFilterByUnPrint();
		assertEquals(2, unprinted.length());
		// The earlier of the two unprinted records comes first, and the print flag reads back as
		// text, not a boolean.
		assertEquals("P2", unprinted.getJSONObject(0).getString("uuid"));
		assertEquals("否", unprinted.getJSONObject(0).getString("pic_print"));
		assertEquals("2", unprinted.getJSONObject(0).getString("pic_no"));
		assertEquals("Bob", unprinted.getJSONObject(0).getString("pic_sender"));
		assertEquals("b.jpg", unprinted.getJSONObject(0).getString("pic_name"));
		assertEquals("2026-12-01 10:01:00", unprinted.getJSONObject(0).getString("pic_timestamp"));

		assertEquals(1, BusinessDBLogic.getPicPrintedCount());
		assertEquals(2, BusinessDBLogic.getPicNotPrintCount());
		// Counted by sender name: two of the three records share one sender, and an unknown sender
		// gives 0, not an error.
		assertEquals(2, BusinessDBLogic.getPicCountByAccount("Amy"));
		assertEquals(0, BusinessDBLogic.getPicCountByAccount("Nobody"));
		assertEquals(0, BusinessDBLogic.getTotalMailDownloadCountList().length());
		JSONArray all = BusinessDBLogic.getPicRecordList();
		assertEquals(3, all.length());
		assertEquals("是", all.getJSONObject(0).getString("pic_print"));
		assertEquals("2026-12-01 10:05:00", all.getJSONObject(0).getString("print_time"));
	}

	@Test
	void settingsAreStoredAndReadBack() throws Exception {
		BusinessDBLogic.updateRememberAccount(1);
		BusinessDBLogic.updateLoginAccount("DEMO01");
		// similar compares keys and values in any order, so this checks that the account and
		// remember flag are kept together.
		assertTrue(new JSONObject("{loginAccount: DEMO01, remember: 1}").similar(BusinessDBLogic.getLoginRemember()));
		BusinessDBLogic.modifyLocalVersionControl("241201.zip");
		assertEquals("241201.zip", BusinessDBLogic.getLocalVersionControl());
		assertEquals("", BusinessDBLogic.getPrinterConfig().getString("printer1"));
		BusinessDBLogic.savePrinterConfig("P1", "", "A4", "3", "5", "/tmp/a.wav");
		// An empty second printer reads back as an empty string, and the limits stay text, '3' and
		// '5'.
		assertTrue(new JSONObject("{printer1: P1, printer2: '', paper: A4, alert_limit: '3', queue_limit: '5', sound_path: '/tmp/a.wav'}")
				.similar(BusinessDBLogic.getPrinterConfig()));
	}
}
