/*
 * Shows a round or square avatar or thumbnail for a team, search result, icon URL, app, user or
 * chat message. It either asks the shared ImageDownloader to display a remote image into this view
 * or falls back to a bundled drawable. Most setters follow the same path: if the target URL
 * differs from getCurrentUrl(), they record it, set the NO_DOWNLOADED_DRAWABLE load mode and call
 * displayImage; a placeholder is shown when there is no URL or displayImage returns false.
 * getCurrentUrl() holds either a URL or a placeholder name, so repeating a call with the same
 * source does nothing. User and app requests made before the view has a size are stored and
 * replayed from onLayout.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.beltatra.api.ContactManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.AppInfo;
import com.beltatra.message.Message2;
import com.beltatra.message.SearchResult;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.Md5;
import com.beltatra.utils.views.BaseCircleImageView;

import vos.hs.R;

public class CircleImageView extends BaseCircleImageView {
	
	/**
	 * The last app and user passed in are kept so that onLayout can replay a request that was
	 * deferred while the view had no size.
	 */
	private AppInfo app;
	private User user;
	private TeamInfo team;
	private Message2 message;
	/**
	 * Each deferring setter clears the other flag, so only the most recent deferred request, user
	 * or app, is replayed.
	 */
	private boolean pendingUserImage;
	private boolean pendingAppImage;
	/**
	 * Cached from getLayoutParams() on the first non-video setMessageImage call and then changed
	 * in place on every later call.
	 */
	FrameLayout.LayoutParams layoutParams = null;

	public CircleImageView(Context context) {
		super(context);	
	}
	
	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Cancels any download bound to this view before showing the placeholder; the name check turns
	 * repeated calls into no-ops.
	 */
	public void setUnknownImage() {
		isTeamImage = false;
		if (!getCurrentUrl().equals("icon_unknown")) {
			ImageDownloader.getInstance().cancelDownload(this);
			setShowImageSource(R.drawable.icon_unknown);
			setCurrentUrl("icon_unknown");
		}
	}
	
	public void setTeamImage(TeamInfo team) {
		isTeamImage = true;
		boolean loadOK = true;
		boolean setImage = true;
		setShowCircle(true);	
		this.team = team;
		
		String url = team.getPhotoURL();
		
		if (url.length() > 0) {	
			if (!getCurrentUrl().equals(url)) {
				setCurrentUrl(url);
				ImageDownloader.getInstance().setLoadMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				loadOK = ImageDownloader.getInstance().displayImage(url, team.getPhoto(), this);
				// The fallback drawable is shown only when displayImage reports false; a true
				// result leaves the downloader in charge of the image.
				setImage &= !loadOK;
			} else {
				setImage = false;
			}

		} 			
			
		if (setImage) {
			if (team == null || team.isDiscussion()) {
				// The download is cancelled and the placeholder name recorded only when there is
				// no URL; after a failed load, currentUrl keeps the requested URL, so a later call
				// with the same URL takes the equal-URL branch and shows nothing new.
				if (url.length() == 0)
					ImageDownloader.getInstance().cancelDownload(this);
				setShowImageSource(R.drawable.headimage_discussion);
				if (url.length() == 0)
					setCurrentUrl("headimage_discussion");	
			} else {
				if (url.length() == 0)
					ImageDownloader.getInstance().cancelDownload(this);
				setShowImageSource(R.drawable.headimage_team);
				if (url.length() == 0)
					setCurrentUrl("headimage_team");	
			}
			
			
		}
	}
	
	/**
	 * The displayed URL is built from sr.icon by the URL provider, while the raw icon string is
	 * passed as the downloader's second argument; circles are turned off for search results.
	 */
	public void setSearchImage(SearchResult sr) {
		isTeamImage = false;
		setShowCircleBySelf(false);
		setShowCircle(false);
		boolean loadOK = true;
		boolean setImage = true;

		Context c = getContext().getApplicationContext();
		String url = IMClientApplication.getUrlProvider().buildPhotoUploadUrl(sr.icon);
		
		if (url.length() > 0) {	
			if (!getCurrentUrl().equals(url)) {
				setCurrentUrl(url);
				ImageDownloader.getInstance().setLoadMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				loadOK = ImageDownloader.getInstance().displayImage(url, sr.icon, this);
				setImage &= !loadOK;
			} else {
				setImage = false;
			}

		} 			
			
		if (setImage) {
			if (!getCurrentUrl().equals("icon_search")) { 
				if (url.length() == 0)
					ImageDownloader.getInstance().cancelDownload(this);
				setShowImageSource(R.drawable.icon_search);
				if (url.length() == 0)
					setCurrentUrl("icon_search");	
			}
		}
	}
			
	/**
	 * A null or empty url leaves iconUrl empty, so defaultImageResId is shown and currentUrl
	 * becomes ""; because this fallback has no name check, it is applied again on every such call.
	 */
	public void setIconImage(String url, int defaultImageResId) {
		isTeamImage = false;
		boolean loadOK = true;
		boolean setImage = true;

		Context c = getContext().getApplicationContext();
		String iconUrl = "";
		if (url != null && url.length() > 0)
			iconUrl = IMClientApplication.getUrlProvider().buildPhotoUploadUrl(url);
		if (iconUrl.length() > 0) {
			if (!getCurrentUrl().equals(iconUrl)) {
				setCurrentUrl(iconUrl);
				ImageDownloader.getInstance().setLoadMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				loadOK = ImageDownloader.getInstance().displayImage(iconUrl, url, this);
				setImage &= !loadOK;
			} else
				setImage = false;
		} 			
		
		if (setImage) {
			if (iconUrl.length() == 0)
				ImageDownloader.getInstance().cancelDownload(this);
			setShowImageSource(defaultImageResId);
			if (iconUrl.length() == 0)
				setCurrentUrl("");
		}
	}
	
	/**
	 * There is no fallback here: an empty url leaves the current image untouched, and the MD5 of
	 * the URL is passed as the downloader's second argument.
	 */
	public void setUrlImage(String url, boolean showCircle) {
		isTeamImage = false;

		setShowCircle(showCircle);
		setShowCircleBySelf(false);
		if (url.length() > 0) {	
			if (!getCurrentUrl().equals(url)) {
				setCurrentUrl(url);
				ImageDownloader.getInstance().setLoadMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				ImageDownloader.getInstance().displayImage(url, Md5.encode(url), this, false);
			}

		} 			
	}
	
	public void setAppImage(AppInfo app) {
		isTeamImage = false;		
		boolean setImage = true;
		boolean loadOK = true;
		this.app = app;
		pendingUserImage = false;
		
		// A view with zero width or height is not laid out yet, so the request is stored and
		// onLayout calls this method again.
		if (getViewWidth() == 0 || getViewHeight() == 0) {
			pendingAppImage = true;
		} else {			
			String url = "";
			// Four fixed ids map straight to bundled drawables, without any download; the -2 id
			// only does so while its icon version is 0 or less, otherwise it goes through the
			// normal URL path.
			if (app != null && app.getId() == -1) {
				if (!getCurrentUrl().equals("app_scan_qr")) { 
					ImageDownloader.getInstance().cancelDownload(this);
					setShowCircle(false);
					setShowImageSource(R.drawable.app_scan_qr);
					setCurrentUrl("app_scan_qr");
				} 
				setImage = false;
			} else if (app != null && app.getId() == -2 && app.getIconVersion() <= 0) {
				if (!getCurrentUrl().equals("app_moments")) { 
					ImageDownloader.getInstance().cancelDownload(this);
					setShowCircle(false);
					setShowImageSource(R.drawable.ic_moments_circle);
					setCurrentUrl("app_moments");
				} 
				setImage = false;
			} else if (app != null && app.getId() == 197) {
				if (!getCurrentUrl().equals("ic_new_contact_yellow")) { 
					ImageDownloader.getInstance().cancelDownload(this);
					setShowImageSource(R.drawable.ic_new_contact_yellow);
					setCurrentUrl("ic_new_contact_yellow");
				} 
				setImage = false;
			} else if (app != null && app.getId() == 196) {
				if (!getCurrentUrl().equals("ic_new_group_yellow")) { 
					ImageDownloader.getInstance().cancelDownload(this);
					setShowImageSource(R.drawable.ic_new_group_yellow);
					setCurrentUrl("ic_new_group_yellow");
				} 
				setImage = false;
			} else {
				// A null app gets a circle and an empty URL, which leads to the icon_unknown
				// fallback below.
				boolean showC = app == null ? true : app.getAppConfig().showCircle;
				if (app == null)
					url = "";			
				else
					url = app.getPhotoURL();
				setShowCircle(showC);
				if (url.length() > 0) {	
					if (!getCurrentUrl().equals(url)) {
						setCurrentUrl(url);
						ImageDownloader.getInstance().setLoadMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
						loadOK = ImageDownloader.getInstance().displayImage(url, app.getPhoto(), this);
						if (loadOK) {
							setShowCircle(app == null ? true : app.getAppConfig().showCircle);
							setImage = false;
						}
						
					} else {
						setShowCircle(app == null ? true : app.getAppConfig().showCircle);
						setImage = false;
					}

				} 
			}
				
			// The fallback is chosen by app type: SCAN and MOMENTS get their own drawables, and
			// every other type gets icon_unknown.
			if (setImage) {
				if (app != null && app.getAppType() == AppInfo.AppType.SCAN) {
					if (!getCurrentUrl().equals("app_scan_qr")) { 
						setShowCircle(false);
						setShowImageSource(R.drawable.app_scan_qr);
						setCurrentUrl("app_scan_qr");
					} 
				} else if (app != null && app.getAppType() == AppInfo.AppType.MOMENTS) {
					if (!getCurrentUrl().equals("app_moments")) { 
						setShowCircle(false);
						setShowImageSource(R.drawable.ic_moments_circle);
						setCurrentUrl("app_moments");
					} 
				} else {
					if (!getCurrentUrl().equals("icon_unknown")) { 
						if (url.length() == 0)
							ImageDownloader.getInstance().cancelDownload(this);
						setShowImageSource(R.drawable.icon_unknown);
						if (url.length() == 0)
							setCurrentUrl("icon_unknown");						
					}
				}
			}
		} 			
	}
	
	
	public void setUserImage(final User user) {
		isTeamImage = false;
		boolean loadOK = true;
		boolean setImage = true;
		setShowCircle(true);
		setShowCircleBySelf(false);
		this.user = user;
		pendingAppImage = false;
		if (getViewWidth() == 0 || getViewHeight() == 0) {
			pendingUserImage = true;
		} else {
			
			String url = "";
			// Users with the two reserved contact ids get no URL, so they always fall through to
			// the default head bitmap.
			if (user != null && user.id != ContactManager.ID_DEVICE && user.id != ContactManager.ID_EXTRA) {
				url = user.getPhotoUrl(getContext(), true);
			}
			
			if (url.length() > 0) {	
				if (!getCurrentUrl().equals(url)) {
					setCurrentUrl(url);
					ImageDownloader.getInstance().setLoadMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
					loadOK = ImageDownloader.getInstance().displayImage(url, user.getPhoto(getContext()), this, false, new ImageDownloader.LoadCallback() {
						
						@Override
						public void onLoadComplete(boolean loadSuccess, Bitmap res) {
							
						}
						
						@Override
						public Bitmap getFallbackBitmap(String url) {
							if (CircleImageView.this.user == user && url.startsWith("file://")) {								
								return user.loadHeadBitmap(getContext(), false);
							} else {
								return null;
							}
						}
					});
					setImage &= !loadOK;
				} else {
					setImage = false;
				}

			} 			
				
			if (setImage) {
				// A null user shows icon_unknown; otherwise the default head bitmap is keyed by
				// getDefaultHeadImageName, which makes a repeated call skip the reload.
				if (user == null) {
					setUnknownImage();
				} else if (!getCurrentUrl().equals(user.getDefaultHeadImageName(getContext()))) {
					if (url.length() == 0)
						ImageDownloader.getInstance().cancelDownload(this);
					setImageBitmap(user.loadHeadBitmap(getContext(), true));
					if (url.length() == 0)
						setCurrentUrl(user.getDefaultHeadImageName(getContext()));
				}
			}	
		}	
	}
	
	/**
	 * For non-video messages the view is first resized to the image's aspect ratio and capped at
	 * maxDP in both directions. Example with hasLength, width 800 and height 400: this gives 400dp
	 * by 200dp; with maxDP 200 the width is too large, so it becomes dpToPx(200) and the height
	 * becomes half of that.
	 */
	public void setMessageImage(Message2 message, int maxDP, boolean forceHiRes) {
		isTeamImage = false;
		boolean loadOK = true;
		boolean setImage = true;
		boolean video = false;
		this.message = message;
		
		
		String url = "";
		Message2.ImageInfo imageInfo = null;
		if (message.type == Message2.MessageType.VIDEO)
			video = true;
		else {
			imageInfo = message.getImageInfo();
			if (layoutParams == null) {
				// The parent must give FrameLayout.LayoutParams, or this cast throws; gravity is
				// set only once, when the params are first cached.
				layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
				layoutParams.gravity = Gravity.CENTER;
			}
			if (imageInfo.hasLength) {
				// With hasLength the stored sizes are halved before the dp conversion; integer
				// division drops the odd pixel. Without it they are treated as dp and scaled by
				// the screen density.
				layoutParams.width = DisplayUtils.dpToPx(getContext(), imageInfo.width / 2);
				layoutParams.height =  DisplayUtils.dpToPx(getContext(), imageInfo.height / 2);
			} else {
				layoutParams.width = (int) (imageInfo.width * getContext().getResources().getDisplayMetrics().density);
				layoutParams.height = (int) (imageInfo.height * getContext().getResources().getDisplayMetrics().density);
			}
			if (layoutParams.width > DisplayUtils.dpToPx(getContext(), maxDP) || layoutParams.height > DisplayUtils.dpToPx(getContext(), maxDP)) {
				if (layoutParams.width > layoutParams.height) {
					layoutParams.width = DisplayUtils.dpToPx(getContext(), maxDP);
					layoutParams.height = (int)(((float)imageInfo.height / (float)imageInfo.width) * layoutParams.width);
				} else {
					if (layoutParams.height > DisplayUtils.dpToPx(getContext(), maxDP)) {
						layoutParams.height = DisplayUtils.dpToPx(getContext(), maxDP);
						layoutParams.width = (int)(((float)imageInfo.width / (float)imageInfo.height) * layoutParams.height);
					}
				}
			}
			setLayoutParams(layoutParams);
		}
		
		// Videos show square thumbnails; images are drawn with the circle setting.
		setShowCircle(!video);

		if (message == null)
			url = "";
		else if (video)
			url = LoginInformation.getInstance().buildPhotoUploadUrl(message.getVideoInfo().getSmallName());
		else
			url = message.getImagePath();
		String uri = "";
		if (message != null) {
			if (video)
				uri = message.getVideoInfo().getSmallName();
			else
				uri = message.getImageInfo().getDisplayPath();
		}
		
		if (url.length() > 0) {	
			if (!getCurrentUrl().equals(url)) {
				setCurrentUrl(url);
				ImageDownloader.getInstance().setLoadMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
				loadOK = ImageDownloader.getInstance().displayImage(url, uri, this, forceHiRes);
				setImage &= !loadOK;
			} else {
				setImage = false;
			}

		} 			
			
		if (setImage) {	
			if (video) {
				if (!getCurrentUrl().equals("ic_small_video_default")) { 
					if (url.length() == 0)
						ImageDownloader.getInstance().cancelDownload(this);
					// Unlike the other setters, placeholders here go through setImageResource
					// instead of setShowImageSource.
					setImageResource(R.drawable.ic_small_video_default);
					if (url.length() == 0)
						setCurrentUrl("ic_small_video_default");										
				} 
			} else {
				if (!getCurrentUrl().equals("photo_placeholder")) { 
					if (url.length() == 0)
						ImageDownloader.getInstance().cancelDownload(this);				
					setImageResource(R.drawable.photo_placeholder);
					if (url.length() == 0)
						setCurrentUrl("photo_placeholder");						
				} 
			}			
		} 			
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Images requested before the view had a size are applied once it is laid out
		if (pendingUserImage) {
			// The flag is cleared before the call so that setUserImage can set it again if the
			// view still has zero size.
			pendingUserImage = false;
			setUserImage(user);
		}
		if (pendingAppImage) {
			pendingAppImage = false;
			setAppImage(app);
		}
	}
}
