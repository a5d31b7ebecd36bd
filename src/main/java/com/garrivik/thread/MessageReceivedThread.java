package com.garrivik.thread;

import android.content.Context;

import com.garrivik.service.http.HttpMessageService;

/**
 * Tells the server that this user has received the message, so it is not delivered again.
 */
public class MessageReceivedThread extends Thread {

	private String userId;
	private String msgId;

	public MessageReceivedThread(Context context, String userId, String msgId) {
		this.userId = userId;
		this.msgId = msgId;
	}

	@Override
	public void run() {
		super.run();
		try {
			HttpMessageService.noticeMsgReceived(userId, msgId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
