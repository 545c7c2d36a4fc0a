/*
 * Takes a picture-push command and hands the download and record-keeping to the shared pool, so
 * handleCommand returns without waiting for the download.
 */
package com.miveren.faxlinebot.member.client.common.handler;

import com.miveren.faxlinebot.member.client.common.entity.APIScriptNameMap;
import com.miveren.faxlinebot.member.client.common.interfaced.ICommandHandler;
import com.miveren.faxlinebot.member.client.common.task.DownloadImageTask;
import com.miveren.faxlinebot.member.client.common.util.ThreadPool;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * LINE好友傳送圖片API
 * APIScriptNameMap : MEMBER_LINE_PIC_PUSH
 */
public class MemberLinePicPushHandler implements ICommandHandler {
	private static final Logger log = Logger.getLogger(MemberLinePicPushHandler.class);

	/**
	 * data {url, file_name, uuid, pic_no, sender_name, timestamp "yyyy-MM-dd HH:mm:ss"}: the picture
	 * is downloaded and recorded on a pool thread.
	 */
	@Override
	public void handleCommand(JSONObject data) {

		try {
			// All six fields are read before the task is queued. A missing field throws
			// JSONException, so nothing is downloaded or recorded, and the failure is only logged.
			JSONObject pic = data.getJSONObject("data");
			log.info("收到圖片 → " + pic.getString("sender_name") + " " + pic.getString("file_name"));
			// Each push gets its own task; the pool is cached, so many pushes at once run in
			// parallel.
			ThreadPool.getInstance().putThread(new DownloadImageTask(pic.getString("url"), pic.getString("file_name"),
					pic.getString("uuid"), pic.getString("pic_no"), pic.getString("sender_name"), pic.getString("timestamp")));
		} catch (JSONException e) {
			log.info(APIScriptNameMap.MEMBER_LINE_PIC_PUSH.getAPIScriptNameMap() + " 解析資料異常", e);
		}
	}
}
