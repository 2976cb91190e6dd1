/*
 * Sends the outcome of an audio recording dialog back to the page. Both outcomes hide the
 * fragment's waiting dialog and send a JSON string through the bridge, using the callback id
 * captured at construction. Success carries the file and its duration, and failure carries only
 * success false.
 */
package com.beltatra.fragment;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.view.AudioDialog;

final class BridgeRecordCallback implements AudioDialog.RecordCallback {
    final int callbackId;
    final WebViewBaseFragment.JsBridge bridge;

    BridgeRecordCallback(WebViewBaseFragment.JsBridge bridge, int callbackId) {
        this.bridge = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public final void onRecordSuccess(float second, String file) {
        WebViewBaseFragment.hideWaitingDialog(this.bridge.fragment);
        JSONObject json = new JSONObject();
        try {
            json.put("success", Boolean.valueOf(true));
            json.put("file", file);
            // The duration is the float from the recorder, boxed, so 2.5 seconds is sent as
            // "second":2.5.
            json.put("second", Float.valueOf(second));
            this.bridge.sendBack(this.callbackId, json.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onRecordFailed() {
        WebViewBaseFragment.hideWaitingDialog(this.bridge.fragment);
        JSONObject json = new JSONObject();
        try {
            json.put("success", Boolean.valueOf(false));
            this.bridge.sendBack(this.callbackId, json.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
