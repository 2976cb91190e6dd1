package com.beltatra.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The content of a message as text and, when the text is a JSON object, as that object.
 */
public final class MessageBody {
	public final String text;
	public final JSONObject json;

	public MessageBody(String text) {
		this.text = text == null ? "" : text;
		JSONObject parsed = null;
		if (this.text.startsWith("{")) {
			try {
				parsed = JSON.parseObject(this.text);
			} catch (Exception e) {
				parsed = null;
			}
		}
		this.json = parsed;
	}
}
