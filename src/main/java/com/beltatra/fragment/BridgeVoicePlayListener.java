/*
 * Reacts to the download result for a voice message the page asked to play. It acts only while the
 * fragment's current player still refers to this message, compared by uuid ignoring case, so a
 * late result for a replaced message is dropped. On success the voice toggles on the music stream;
 * on failure the user sees a toast, the page gets -1 and the playback state is cleared.
 */
package com.beltatra.fragment;

import android.media.AudioManager;
import android.widget.Toast;

import com.beltatra.message.Message2;

import vos.hs.R;

final class BridgeVoicePlayListener implements Message2.PlayListener {
    final WebViewBaseFragment.JsBridge bridge;
    final Message2 message;

    BridgeVoicePlayListener(WebViewBaseFragment.JsBridge bridge, Message2 message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public final void onResult(boolean downloaded) {
        if (this.bridge.fragment.audioPlayer != null && this.message.uuid.equalsIgnoreCase(this.bridge.fragment.audioPlayer.uuid)) {
            if (downloaded) {
                this.message.toggleVoice(this.bridge.fragment.getActivity(), false, AudioManager.STREAM_MUSIC);
                return;
            }
            Toast.makeText(this.bridge.fragment.getActivity().getBaseContext(), this.bridge.fragment.getString(R.string.download_voice_file_fail), Toast.LENGTH_SHORT).show();
            WebViewBaseFragment.sendAudioResult(this.bridge.fragment, -1);
            this.bridge.fragment.audioPlayer = null;
            this.bridge.fragment.playingFile = null;
        }
    }
}
