/*
 * Download callback for one video attachment. Each event first checks that the view still shows an
 * attachment with the same filePath, so a download that finishes after the view was rebound to
 * another video leaves it untouched. Progress uses a 200 scale on which completion marks the
 * halfway point, and decoding fills the rest.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.widget.Toast;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.data.ApiHelper;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.utils.CacheContextHolder;

final class VideoDownloadListener implements CacheContextHolder.DownloadCallback
{
	final VideoAttachmentView attachmentView;
	final VideoAttachment video;
	VideoDownloadListener(VideoAttachmentView attachmentView, VideoAttachment video)
	{
		this.attachmentView = attachmentView;
		this.video = video;
	}

	@Override
	public final String getDownloadUrl()
	{
		// Resets the bar to 0 of 1 before the download starts.
		attachmentView.downloadProgressBar.setMax(1);
		attachmentView.downloadProgressBar.setProgress(0);
		return ApiHelper.getInstance().getImageUrl(video.filePath);
	}

	@Override
	public final void onCompleted()
	{
		if(video.filePath.equals(attachmentView.momentVideo.filePath)
				&& video.getCacheFile().exists())
		{
			attachmentView.bindVideo(video);
			attachmentView.downloadProgressBar.setMax(100);
			attachmentView.downloadProgressBar.setProgress(50);
			// Switches setProgress in the player filter to the second half of the 200 scale.
			attachmentView.downloadPhase = true;
			if(attachmentView.videoPlayer != null)
				attachmentView.stopPlayer();
		}
	}

	@Override
	public final boolean onFailed()
	{
		if(video.filePath.equals(attachmentView.momentVideo.filePath)
				&& !video.getCacheFile().exists())
		{
			// The toast appears only when the view still shows this video and no file was saved.
			Toast.makeText(
					attachmentView.getContext(), 
					attachmentView.getContext().getString(R.string.cannot_download_video_file), 
					Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public final void onProgress(long progress)
	{
		if(video.filePath.equals(attachmentView.momentVideo.filePath))
		{
			// Raw progress is shown against 200. For example, 100 shows half full, the same point
			// that onCompleted sets as 50 of 100.
			attachmentView.downloadProgressBar.setMax(200);
			attachmentView.downloadProgressBar.setProgress((int)progress);
		}
	}
}
