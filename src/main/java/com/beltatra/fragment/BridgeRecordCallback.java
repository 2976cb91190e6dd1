package com.beltatra.fragment;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.view.AudioDialog;

/**
 * Sends recording results to the page callback. The waiting dialog is hidden first on both
 * outcomes.
 */
final class BridgeRecordCallback implements AudioDialog.RecordCallback {
    final /* synthetic */ int val$callbackId;
    final /* synthetic */ WebViewBaseFragment.JsBridge this$0;

    BridgeRecordCallback(WebViewBaseFragment.JsBridge this$0, int callbackId) {
        this.this$0 = this$0;
        this.val$callbackId = callbackId;
    }

    @Override
    public final void onRecordSuccess(float second, String file) {
        WebViewBaseFragment.hideWaitingDialog(this.this$0.this$0);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("success", Boolean.valueOf(true));
            jSONObject.put("file", file);
            // second is the recorded length as a float.
            jSONObject.put("second", Float.valueOf(second));
            this.this$0.sendBack(this.val$callbackId, jSONObject.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onRecordFailed() {
        WebViewBaseFragment.hideWaitingDialog(this.this$0.this$0);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("success", Boolean.valueOf(false));
            // Failure sends only success:false, with no file or second keys.
            this.this$0.sendBack(this.val$callbackId, jSONObject.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
