/*
 * Handles the server reply to a call request for one outgoing call message. A successful reply is
 * read from its "MIDS" object, the room info and media type are stored as JSON content, and the
 * message is saved and reported to the listener. A parse error or a failed reply marks the message
 * failed and reports failure with a zero ID and no message. Both outcomes end in the manager's
 * finishMessage.
 */
package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.MessageDao;
import com.beltatra.message.Message2;
import com.beltatra.utils.Logger2;

public final class CallRequestCallback implements ApiHelper.ResponseCallback {
	final MessageManager	messageManager;
	final Message2			message;
	final CallManager.CallResultListener listener;
	final String roomInfo;
	final CallManager.MediaType mediaType;
	
	public CallRequestCallback(MessageManager messageManager, Message2 message, CallManager.CallResultListener listener, String roomInfo, CallManager.MediaType mediaType) {
		this.messageManager = messageManager;
		this.message = message;
		this.listener = listener;	
		this.roomInfo = roomInfo;
		this.mediaType = mediaType;
	}

	@Override
	public boolean onResult(boolean success, int statusCode, JSONObject json) {
		if (success && json != null) {
			Logger2.logInfo("/api/webrtc/call", json.toString());
			try {
				final JSONObject mids = json.getJSONObject("MIDS");
				// The caller's own ID becomes callUserId, the field the message code elsewhere
				// holds a message's server ID in.
				message.callUserId = mids.getLong("MyMID");
				JSONObject content = new JSONObject();
				content.put("roomInfo", roomInfo);
				content.put("type", mediaType.value());				
				message.setContent(content.toString());
				final long receiverMid = mids.getLong("ReceiverMID");
				message.sent = true;
				MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
					@Override
					public void onResult(boolean success) {
						// Success is reported only from the save callback, whatever that save
						// returned.
						listener.onCallResult(true, receiverMid, message);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();			
				Logger2.logInfo("/api/webrtc/call", e.toString());
				message.failed = true;
				MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
					@Override
					public void onResult(boolean success) {
						listener.onCallResult(false, 0, null);
					}
				});
			}
			
			messageManager.finishMessage(message);
		} else {
			Logger2.logInfo("/api/webrtc/call", ":false " + statusCode);
			message.failed = true;
			// On this path finishMessage runs before the save is queued, the reverse of the order
			// used above.
			messageManager.finishMessage(message);			
			MessageDao.getInstance().saveMessage(message, true, new MessageDao.ResultCallback() {
				@Override
				public void onResult(boolean success2) {
					listener.onCallResult(false, 0, null);
				}
			});
		}
		return true;
	}
}
