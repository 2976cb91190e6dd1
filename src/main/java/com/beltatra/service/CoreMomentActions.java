/*
 * Implements the moments library's callbacks by mapping its models onto the app's own screens and
 * contacts. Locations go to the map screen, and users and share targets are looked up by open id
 * through the online user manager. Links and non-phone URLs open in the web launcher, and image
 * previews start the image browser from the service context. Location picking parks the listener
 * on the service and registers a receiver before the map opens. The badge-related callbacks all
 * end in the same badges-ready broadcast.
 */
package com.beltatra.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.beltatra.activity.BaiduMapActivity;
import com.beltatra.activity.ImageBrowserActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.XWalkLauncher;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.BaiduLocation;
import com.beltatra.message.EventNames;
import com.beltatra.message.User;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

final class CoreMomentActions implements MomentsSdk.MomentActions {
	final CoreService core;

	CoreMomentActions(CoreService coreService) {
		core = coreService;
	}

	@Override
	public void openLocation(Activity activity,
			GeoLocation location) {
		// The moment's location fields are copied one by one into the app's map location type.
		BaiduLocation baiduLocation = new BaiduLocation();
		baiduLocation.setBaiduLat(location.lat);
		baiduLocation.setBaiduLng(location.lng);
		baiduLocation.setAddress(location.address);
		baiduLocation.setCity(location.city);
		baiduLocation.setName(location.name);
		BaiduMapActivity.openLocation(activity, baiduLocation,
				-1);
	}

	@Override
	public void openUser(Activity activity,
			com.dalvinor.momentslibrary.moments.model.User user) {
		core.getApplication();
		IMClientApplication.getOnlineUserManager();
		User contact = OnlineUserManager.loadContact(user.openId, true);
		// An unknown open id leaves the call without effect, and no screen is opened.
		if (contact != null)
			ObjectInfoActivity.openUserInfo(activity, contact, true);
	}

	@Override
	public boolean openLink(Activity activity,
			LinkAttachment link) {
		XWalkLauncher.open(activity, null, link.url, null, null,
				true);
		// Always reports the link as handled.
		return true;
	}

	@Override
	public boolean previewImages(Activity activity,
			ArrayList<String> imagesUrl, ArrayList<String> thumbsLocalFile, int defaultIndex) {
		Intent intent = new Intent(activity, ImageBrowserActivity.class);
		// Image URLs are optional, while the thumbnail list and the default index are always set.
		if (imagesUrl != null)
			intent.putStringArrayListExtra("imageBrowserImagesUrl", imagesUrl);
		intent.putStringArrayListExtra("imageBrowserThumbsLocalFile",
				thumbsLocalFile);
		intent.putExtra("imageBrowserDefaultIndex", defaultIndex);
		// The browser is started from the service rather than the activity, so the new-task flag
		// is needed; the slide transition is still applied on the calling activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		core.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		return true;
	}

	@Override
	public void share(
			com.dalvinor.momentslibrary.moments.model.User user,
			MomentsSdk.OnShareListener listener) {
		core.getApplication();
		IMClientApplication.getOnlineUserManager();
		User contact = OnlineUserManager.loadContact(user.openId, true);
		// A contact without a name takes the moments user's name and loses its remark, so the
		// shared name is not blank.
		if (contact != null && (contact.getName() == null || contact.getName().length() == 0)) {
			contact.setRemark(null);
			contact.setName(user.getName());
		}
		if (contact != null) {
			listener.onShare(contact.getName(), "",
					contact.getPhoto(core.getApplicationContext()),
					contact.getPhotoUrl(core.getApplicationContext(), false));

		} else {
			// With no contact found, the share callback still runs, with four empty strings.
			listener.onShare("", "", "", "");
		}
	}

	@Override
	public void pickLocation(Activity activity,
			MomentsSdk.OnMomentListener listener) {
		// The listener is kept on the service so the receiver registered next can hand the picked
		// location back to it.
		core.locationListener = listener;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("baiduMapLocationResult");
		core.registerReceiver(core.locationReceiver, intentFilter);
		BaiduMapActivity.openLocation(activity, null, 999);
	}

	@Override
	public boolean openUrl(final Activity activity,
			final String phoneNo) {
		// Phone links open a bottom dialog offering call or SMS; any other value opens in the web
		// launcher.
		if (phoneNo.startsWith("tel:")) {
			final List<String> operator = new ArrayList<String>();
			operator.add(core.getString(R.string.call_phone_no));
			operator.add(core.getString(R.string.sms_phone_no));

			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setItems(operator.toArray(new String[0]),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									// The choice is matched by comparing the tapped label with the
									// resource text, so the two labels must stay distinct.
									if (operator.get(which).equals(
											core.getString(R.string.call_phone_no))) {
										Intent intent = new Intent(
												Intent.ACTION_CALL,
												Uri.parse(phoneNo));
										try {
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											core.startActivity(intent);
										} catch (Exception e) {
											Toast.makeText(
															core
																	.getApplicationContext(),
															core
																	.getString(R.string.call_phone_fail),
															Toast.LENGTH_SHORT)
													.show();
										}
									}

									if (operator.get(which).equals(
											core.getString(R.string.sms_phone_no))) {
										// The tel: scheme is swapped for smsto:, so tel:12345
										// becomes smsto:12345, and an empty body is preset.
										Uri uri = Uri.parse("smsto:"
												+ phoneNo.replace("tel:", ""));
										final Intent intent = new Intent(
												Intent.ACTION_SENDTO, uri);
										intent.putExtra("sms_body", "");
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										try {
											core.startActivity(intent);
										} catch (Exception e) {
											Toast.makeText(
															core
																	.getApplicationContext(),
															core
																	.getString(R.string.send_sms_fail),
															Toast.LENGTH_SHORT)
													.show();
										}
									}
								}
							}).create();
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.show();
		} else {
			XWalkLauncher.open(activity, null, phoneNo,
					"", "", true, true);
		}
		// Always reports the URL as handled, whichever branch ran.
		return true;
	}

	@Override
	public void dismiss() {
		// onConfigChanged and onNewMessages both end here, so all three callbacks only tell
		// receivers that badges are ready.
		Intent intent = new Intent(EventNames.getAppsBadgesReadyAction());
		core.sendBroadcast(intent);
	}

	@Override
	public void onConfigChanged() {
		dismiss();
	}

	@Override
	public void onNewMessages() {
		dismiss();
	}
}
