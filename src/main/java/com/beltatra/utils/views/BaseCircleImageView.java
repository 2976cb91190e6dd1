package com.beltatra.utils.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beltatra.utils.BitmapUtils;

/**
 * An ImageView for avatars and pictures. currentUrl keys what it shows (a URL or a placeholder
 * name), so a second request for the same thing can be skipped. isCircle (setShowCircle) asks
 * ImageDownloader and setShowImageSource to round the bitmap they set, with the corner radius
 * getRound (0 for a full circle); setShowCircleBySelf makes the view clip whatever it draws to a
 * circle, for images set by other means.
 */
public class BaseCircleImageView extends ImageView {
	public boolean isCircle = false;
	public boolean isTeamImage = false;
	private boolean circleBySelf = false;
	private int round = 0;
	private String currentUrl = "";
	private final Path clipPath = new Path();

	public BaseCircleImageView(Context context) {
		super(context);
	}

	public BaseCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void setCurrentUrl(String url) {
		currentUrl = url == null ? "" : url;
	}

	public void setShowCircle(boolean showCircle) {
		isCircle = showCircle;
	}

	public void setShowCircleBySelf(boolean bySelf) {
		if (circleBySelf != bySelf) {
			circleBySelf = bySelf;
			invalidate();
		}
	}

	public int getRound() {
		return round;
	}

	public void setRound(int round) {
		this.round = round;
	}

	public int getViewWidth() {
		return getWidth();
	}

	public int getViewHeight() {
		return getHeight();
	}

	/**
	 * Shows the drawable resource, rounded like a downloaded image when isCircle is set.
	 */
	public void setShowImageSource(int resId) {
		if (isCircle) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
			if (bitmap != null) {
				setImageBitmap(BitmapUtils.round(bitmap, bitmap.getWidth(), bitmap.getHeight(), round));
				return;
			}
		}
		setImageResource(resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (circleBySelf && getWidth() > 0 && getHeight() > 0) {
			clipPath.reset();
			float radius = Math.min(getWidth(), getHeight()) / 2f;
			clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
			canvas.save();
			canvas.clipPath(clipPath);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
