package com.beltatra.fragment;

import android.widget.Toast;

import com.beltatra.message.Message2;

import vos.hs.R;

final class BridgeVoicePlayListener implements Message2.PlayListener {
    final /* synthetic */ WebViewBaseFragment.JsBridge this$0;
    final /* synthetic */ Message2 val$m;

    BridgeVoicePlayListener(WebViewBaseFragment.JsBridge this$0, Message2 message2) {
        this.this$0 = this$0;
        this.val$m = message2;
    }

    @Override
    public final void onResult(boolean flag) {
        // The result is ignored unless this message is still the one the player holds, so a late
        // download for an older clip does nothing.
        if (this.this$0.this$0.audioPlayer != null && this.val$m.uuid.equalsIgnoreCase(this.this$0.this$0.audioPlayer.uuid)) {
            if (flag) {
                this.val$m.toggleVoice(this.this$0.this$0.getActivity(), false, 3);
                return;
            }
            Toast.makeText(this.this$0.this$0.getActivity().getBaseContext(), this.this$0.this$0.getString(R.string.download_voice_file_fail), 0).show();
            // On download failure the page receives -1 and both player fields are cleared.
            WebViewBaseFragment.sendAudioResult(this.this$0.this$0, -1);
            this.this$0.this$0.audioPlayer = null;
            this.this$0.this$0.playingFile = null;
        }
    }
}
