/*
 * Logs in once against the member service after seeding the database with a picture record, a
 * saved tool link and printer settings. It then works through the main view and its popup windows
 * in order. main and pop look up nodes in the primary and secondary stage. click and mouseClick
 * fire through runLater so a step can answer the alerts they open, and selectFriend picks friend
 * rows by name. Each step changes state the later ones see: a friend is removed and another
 * renamed, a group is added, edited and removed, and the last step closes the client.
 */
package com.miveren.faxlinebot.member.client.view.controller;

import static com.miveren.faxlinebot.member.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.miveren.faxlinebot.member.client.ClientTestSupport.MemberService;
import com.miveren.faxlinebot.member.client.common.db.BusinessDBLogic;
import com.miveren.faxlinebot.member.client.common.util.ServiceInfo;
import com.miveren.faxlinebot.member.client.common.util.ServiceUtil;
import com.miveren.faxlinebot.member.client.view.model.LineFriendsListDataModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.print.Paper;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The main view and its popups after a real login: one client, steps in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainViewTest {

	static MemberService service;

	@BeforeAll
	static void logIn() throws Exception {
		new File("FaxLinebotMember.db").delete();
		// This record is seeded before the client starts, so the opened view must show one
		// downloaded, unprinted picture without any push.
		BusinessDBLogic.addLinePicRecord("P1", "1", "Amy", "a.jpg", "2026-12-01 10:00:00");
		// Tool link 5 is preset while link 1 stays empty, so both button states can be checked.
		BusinessDBLogic.saveHyperLinkInfo("5", "Preset", "https://preset.example/");
		// The Letter, 3 and 7 given here are read back in step one as the paper, alert limit and
		// queue limit.
		BusinessDBLogic.savePrinterConfig("", "", "Letter", "3", "7", "");
		startFx();
		service = new MemberService().start();
		service.reply("memberLogin", 1, loginData(LocalDate.now().toString(), "3", friends("U1", "Amy", "U2", "Bob", "U3", "Cat")));
		service.reply("lineFriendsListUpdate", 1, new JSONObject().put("friends_list", friends("U1", "Amy", "U2", "Bob", "U3", "Cat")));
		startClientAndLogIn(service, 3);
	}

	/**
	 * Looks up a node by id in the main window; the caller's type decides the unchecked cast.
	 */
	static <T> T main(String id) {
		return (T) ServiceInfo.primaryStage.getScene().lookup("#" + id);
	}

	static <T> T pop(String id) {
		return (T) ServiceInfo.slaveStage.getScene().lookup("#" + id);
	}

	/**
	 * The button is fired later on the FX thread without waiting, because the confirm buttons open
	 * alerts that the test thread must then answer.
	 */
	static void click(String popupButton) {
		Platform.runLater(() -> ((Button) pop(popupButton)).fire());
	}

	/**
	 * Fires a single click of the given button at the origin, later on the FX thread, for nodes
	 * that are driven by mouse clicks rather than by fire().
	 */
	static void mouseClick(Node node, MouseButton button) {
		Platform.runLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, 1, false, false,
				false, false, false, false, false, false, false, true, null)));
	}

	/**
	 * Selects every row whose name matches; the names used here are unique, so that means one row.
	 */
	static void selectFriend(String name) throws Exception {
		runFx(() -> {
			for (LineFriendsListDataModel friend : ServiceInfo.lineFriendsTableView.getItems()) {
				if (friend.getFriendName().getValue().equals(name)) {
					ServiceInfo.lineFriendsTableView.getSelectionModel().select(friend);
				}
			}
		});
	}

	static String text(Label label) throws Exception {
		return onFx(label::getText);
	}

	@Test
	@Order(1)
	void openingFillsTheViewFromTheServiceAndTheDatabase() throws Exception {
		// The labels come from the login reply: the account, an end date 30 days after today, and
		// the friend count.
		assertEquals(ServiceUtil.multiLanguageResource.getString("上線"), text(main("onlineStatusLabel")));
		assertEquals("DEMO01", text(main("accountLabel")));
		assertEquals(LocalDate.now().plusDays(30).toString(), text(main("licenseEndDateLabel")));
		assertEquals("LINE好友數：3", text(main("lineFriendsCountLabel")));
		// The download totals fill three rows, as many as there are friends, and the first row
		// counts the seeded picture.
		waitFor(() -> ServiceInfo.picDownloadTotalTableView.getItems().size() == 3);
		assertEquals(1, onFx(() -> ServiceInfo.picDownloadTotalTableView.getItems().get(0).getDownloadTotalCount().get()));
		assertEquals("a.jpg", onFx(() -> ServiceInfo.picDownloadReportTableView.getItems().get(0).getPicName().get()));
		assertEquals(1, onFx(() -> ServiceInfo.picDownloadPrintTableView.getItems().size()));
		assertEquals("1 1 0", text(main("totalDownloadCountLabel")) + " " + text(main("totalNotPrintLabel")) + " " + text(main("totalPrintedLabel")));
		assertEquals("全部好友", onFx(() -> ServiceInfo.lineFriendsGroupTableView.getItems().get(0).getGroupName().get()));
		// Link 5 shows its saved name in green, while the empty link 1 keeps its default text.
		assertEquals("Preset", onFx(ServiceInfo.hyperLink5Button::getText));
		assertTrue(ServiceInfo.hyperLink5Button.getStyleClass().contains("hyperLinkGreenButton"));
		assertEquals("\u9ede\u64ca\u65b0\u589e", onFx(ServiceInfo.hyperLink1Button::getText));
		assertEquals(Paper.NA_LETTER, ServiceInfo.selectPrintPaperType);
		assertEquals(3, ServiceInfo.printJobAlertOverLimit);
		assertEquals(7, ServiceInfo.printQueueLimitStopPrint);
		// The print checker thread is already running after login.
		assertTrue(ServiceInfo.printJobQueueCheckerTask.isAlive());
	}

	@Test
	@Order(2)
	void deletingAFriendAsksTheServiceAndRefreshesTheList() throws Exception {
		// Both replies are queued before the menu is used: the delete answer, then the shorter
		// friend list that the refresh receives.
		service.reply("deleteLineFriend", 1, new JSONObject());
		service.reply("lineFriendsListUpdate", 1, new JSONObject().put("friends_list", friends("U1", "Amy", "U3", "Cat")));
		selectFriend("Bob");
		// The first menu item deletes. It is fired without waiting because it opens a confirmation
		// that the next line answers.
		Platform.runLater(() -> ServiceInfo.lineFriendEditMenu.getItems().get(0).fire());
		answerAlert(0);
		// The request names the selected friend by id.
		assertEquals("U2", service.next("deleteLineFriend").getJSONObject("data").getString("line_friend_id"));
		waitFor(() -> ServiceInfo.lineFriendsTableView.getItems().size() == 2);
		assertEquals("LINE好友數：2", text(main("lineFriendsCountLabel")));
	}

	@Test
	@Order(3)
	void renamingAFriend() throws Exception {
		// Earlier traffic is cleared so the emptiness check below sees only this step's messages.
		service.received.clear();
		selectFriend("Amy");
		runFx(() -> ServiceInfo.lineFriendEditMenu.getItems().get(1).fire());
		assertEquals("Amy", onFx(() -> ((TextField) pop("lineFriendNameTextField")).getText()));
		// An empty name is refused with an alert before any confirmation.
		runFx(() -> ((TextField) pop("lineFriendNameTextField")).setText(""));
		click("modifyNameConfirmButton");
		assertEquals("請輸入名稱", alertText());

		runFx(() -> ((TextField) pop("lineFriendNameTextField")).setText("Amy Chen"));
		click("modifyNameConfirmButton");
		// Answering with the second button cancels, and a second later still nothing has been
		// sent.
		answerAlert(1);
		Thread.sleep(1000);
		assertTrue(service.received.isEmpty(), "cancel sends nothing");
		// A -1 reply makes the rename fail with an alert, and the popup stays open for another
		// try.
		service.reply("modifyLineFriendName", -1, new JSONObject());
		click("modifyNameConfirmButton");
		answerAlert(0);
		assertEquals("Amy Chen", service.next("modifyLineFriendName").getJSONObject("data").getString("line_friend_name"));
		assertEquals("失敗", alertText());
		assertTrue(onFx(ServiceInfo.slaveStage::isShowing));

		// On success the popup closes and the refreshed list carries the new name.
		service.reply("modifyLineFriendName", 1, new JSONObject());
		service.reply("lineFriendsListUpdate", 1, new JSONObject().put("friends_list", friends("U1", "Amy Chen", "U3", "Cat")));
		click("modifyNameConfirmButton");
		answerAlert(0);
		waitFor(() -> !ServiceInfo.slaveStage.isShowing()
				&& ServiceInfo.lineFriendsTableView.getItems().get(0).getFriendName().get().equals("Amy Chen"));
	}

	@Test
	@Order(4)
	void changingThePassword() throws Exception {
		service.reply("changeMemberPassword", 1, new JSONObject());
		// The checks come in order: an empty password, then a confirmation that does not match,
		// each giving an alert. Only a matching pair is sent.
		Platform.runLater(() -> ((Button) main("changePasswordButton")).fire());
		waitFor(() -> ServiceInfo.slaveStage.isShowing() && pop("memberChanegePasswordButton") != null);
		click("memberChanegePasswordButton");
		assertEquals("密碼不可空白", alertText());
		runFx(() -> {
			((TextField) pop("memberChanegePasswordNewTextField")).setText("5678");
			((TextField) pop("memberChanegePasswordConfirmTextField")).setText("5679");
		});
		click("memberChanegePasswordButton");
		assertEquals("密碼不一致", alertText());
		runFx(() -> ((TextField) pop("memberChanegePasswordConfirmTextField")).setText("5678"));
		click("memberChanegePasswordButton");
		assertEquals("5678", service.next("changeMemberPassword").getJSONObject("data").getString("new_password"));
		assertEquals("成功", alertText());
		waitFor(() -> !ServiceInfo.slaveStage.isShowing());
	}

	@Test
	@Order(5)
	void addingEditingAndDeletingAGroup() throws Exception {
		Platform.runLater(() -> ((Button) main("addLineFriendsGroupButton")).fire());
		waitFor(() -> ServiceInfo.slaveStage.isShowing() && pop("lineFriendGroupConfirmButton") != null);
		// Confirming without a name first asks for confirmation and then reports that the name is
		// missing.
		click("lineFriendGroupConfirmButton");
		answerAlert(0);
		assertEquals("群組名稱未填寫", alertText());
		runFx(() -> {
			((TextField) pop("lineFriendSetupGroupNameTextField")).setText("Family");
			// Ticking every friend in the popup puts all of them into the new group.
			ServiceInfo.lineFriendSetupGroupListTableView.getItems().forEach(friend -> friend.getSelection().set(true));
		});
		click("lineFriendGroupConfirmButton");
		answerAlert(0);
		assertEquals("成功", alertText());
		waitFor(() -> ServiceInfo.lineFriendsGroupTableView.getItems().size() == 2);

		TableView<?> groups = main("lineFriendsGroupTableView");
		runFx(() -> groups.getSelectionModel().select(1));
		mouseClick(groups, MouseButton.PRIMARY);
		// Clicking the selected new group opens it for editing with two members counted, the
		// friends left after the deletion step.
		waitFor(() -> ServiceInfo.slaveStage.isShowing() && ((Label) pop("selectCountLabel")).getText().equals("2"));
		assertEquals("Family", onFx(() -> ((TextField) pop("lineFriendSetupGroupNameTextField")).getText()));
		runFx(() -> ((TextField) pop("lineFriendSetupGroupNameTextField")).setText("Family 2"));
		click("lineFriendGroupConfirmButton");
		answerAlert(0);
		// The result alert is read only to get it out of the way; its text is not checked.
		alertText();
		waitFor(() -> ServiceInfo.lineFriendsGroupTableView.getItems().get(1).getGroupName().get().equals("Family 2"));

		// The same click opens the group again, this time to delete it, which leaves only the
		// all-friends row.
		runFx(() -> groups.getSelectionModel().select(1));
		mouseClick(groups, MouseButton.PRIMARY);
		waitFor(() -> ServiceInfo.slaveStage.isShowing() && pop("lineFriendGroupDeleteButton") != null);
		click("lineFriendGroupDeleteButton");
		answerAlert(0);
		assertEquals("成功", alertText());
		waitFor(() -> ServiceInfo.lineFriendsGroupTableView.getItems().size() == 1);
	}

	@Test
	@Order(6)
	void settingAToolLink() throws Exception {
		// Clicking an unset tool link opens the link editor.
		mouseClick(ServiceInfo.hyperLink3Button, MouseButton.PRIMARY);
		waitFor(() -> ServiceInfo.slaveStage.isShowing() && pop("hyperLinkTextField") != null);
		runFx(() -> {
			((TextField) pop("hyperLinkTextField")).setText("Bank");
			((TextInputControl) pop("hyperLinkTextArea")).setText("https://bank.example/");
		});
		click("saveHyperLinkButton");
		answerAlert(0);
		assertEquals("成功", alertText());
		waitFor(() -> !ServiceInfo.slaveStage.isShowing());
		assertEquals("Bank", onFx(ServiceInfo.hyperLink3Button::getText));
		assertTrue(ServiceInfo.hyperLink3Button.getStyleClass().contains("hyperLinkGreenButton"));
		// Link 3 is the third saved entry, at index 2.
		assertEquals("https://bank.example/", BusinessDBLogic.getHyperLink().getJSONObject(2).getString("url"));
	}

	@Test
	@Order(7)
	void backingUpThePictures() throws Exception {
		// a.jpg matches the seeded record's file name, which gives the backup one known file to
		// copy.
		Files.createDirectories(Path.of("pic"));
		Files.writeString(Path.of("pic", "a.jpg"), "picture");
		// A unique name under tmp; the copy is looked for at "/" plus this name.
		String name = "tmp/faxline-backup-" + System.nanoTime();
		// The same name is used twice: the first backup succeeds, and the second reports that the
		// folder exists while the copied file stays in place.
		for (String expected : new String[] { "成功", "目錄已存在" }) {
			Platform.runLater(() -> ((Button) main("backupPicButton")).fire());
			waitFor(() -> ServiceInfo.slaveStage.isShowing() && pop("backupFileNameTextField") != null);
			runFx(() -> ((TextField) pop("backupFileNameTextField")).setText(name));
			click("backupDataButton");
			assertEquals(expected, alertText());
			assertEquals("picture", Files.readString(Path.of("/" + name, "a.jpg")));
			// The popup is closed by hand before the next round opens it again.
			runFx(ServiceInfo.slaveStage::close);
		}
	}

	@Test
	@Order(8)
	void closingSavesTheSettingsAndStopsTheThreads() throws Exception {
		// The spinner is set to 4, so closing must save it over the seeded 3 while keeping the
		// seeded Letter paper.
		runFx(() -> ((Spinner<Integer>) main("alertLimitSpinner")).getValueFactory().setValue(4));
		try {
			// The IOException stop may throw is ignored, so the saved settings and stopped threads
			// can still be checked.
			new Startup().stop();
		} catch (IOException windowsOnlyTaskkill) {
		}
		assertEquals("4", BusinessDBLogic.getPrinterConfig().getString("alert_limit"));
		assertEquals("Letter", BusinessDBLogic.getPrinterConfig().getString("paper"));
		// Each thread gets up to ten seconds to end after stop.
		ServiceInfo.connectionController.join(10000);
		ServiceInfo.printJobQueueCheckerTask.join(10000);
		assertFalse(ServiceInfo.connectionController.isAlive());
		assertFalse(ServiceInfo.printJobQueueCheckerTask.isAlive());
	}
}
