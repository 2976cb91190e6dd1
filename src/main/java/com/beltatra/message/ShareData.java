package com.beltatra.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What another app shares into this one: the MIME type, a stream or data uri, and the title, url,
 * text content and image of a shared link. Parcelable so it can ride in an Intent.
 */
public final class ShareData implements Parcelable {
	public String type;
	public Uri uri;
	public String title;
	public String url;
	public String content;
	public String imageUrl;

	public ShareData() {
	}

	private ShareData(Parcel in) {
		type = in.readString();
		uri = in.readParcelable(Uri.class.getClassLoader());
		title = in.readString();
		url = in.readString();
		content = in.readString();
		imageUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeParcelable(uri, flags);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(content);
		dest.writeString(imageUrl);
	}

	public static final Creator<ShareData> CREATOR = new Creator<ShareData>() {
		@Override
		public ShareData createFromParcel(Parcel in) {
			return new ShareData(in);
		}

		@Override
		public ShareData[] newArray(int size) {
			return new ShareData[size];
		}
	};
}
