/*
 * Shares a web page to WeChat with the scene given by its caller. doInBackground finds a thumbnail
 * through a chain of sources. onPostExecute builds the webpage message, shrinks the thumbnail into
 * thumbData and sends the request through the fragment's wxApi.
 */
package com.beltatra.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.beltatra.util.ThumbUtils;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.Md5;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import vos.hs.R;

final class WeChatShareTask
        extends AsyncTask
{

    WeChatShareTask(ShareMenuHandler menu, String iconUrl, String url, String title, String summary, int scene)
    {
        this.menu = menu;
        this.iconUrl = iconUrl;
        this.url = url;
        this.title = title;
        this.summary = summary;
        this.scene = scene;
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        return loadThumbnail();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        menu.owner.fragment.dismissWaitingDialog();
        // As in the QQ share, a missing URL, or one of five characters or fewer, falls back to the
        // current page.
        String webpageUrl = (url == null || url.length() <= 5) ? menu.owner.fragment.getCurrentUrl() : url;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl= webpageUrl;
        WXMediaMessage message = new WXMediaMessage(webpage);
        // Title and summary are capped at 50 characters and must be non-null.
        message.title = title.length() <= 50 ? title : title.substring(0, 50);
        message.description = summary.length() <= 50 ? summary : summary.substring(0, 50);
        if(thumbnail != null){
            Bitmap bitmap;

            try
            {
                // Any failure here drops only the thumbnail, and the message is still sent without
                // thumbData.
                bitmap = BitmapUtils.createThumbnail(thumbnail, 96, 96);
                thumbnail.recycle();
                message.thumbData = ThumbUtils.toBytes(bitmap);
            }
            catch(Exception ignored){}
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time suffix gives each request its own transaction string, for example "webpage"
        // followed by the epoch milliseconds.
        req.transaction = (new StringBuilder()).append("webpage").append(System.currentTimeMillis()).toString();
        req.message = message;
        req.scene = scene;
        menu.owner.fragment.wxApi.sendReq(req);
    }

    private Integer loadThumbnail(){
        try
        {
            // Sources are tried in order: the icon URL when non-empty, then the favicon of
            // currentDomain over http, then the bundled web_link drawable. Each downloaded source
            // is cached under the MD5 of its URL or domain.
            if(iconUrl.length() > 0)
                thumbnail = BitmapUtils.loadBitmap(iconUrl, FileCache.getInstance().getReceiveFile(Md5.md5(iconUrl)));
            if(thumbnail == null)
                thumbnail = BitmapUtils.loadBitmap((new StringBuilder("http://")).append(menu.owner.fragment.currentDomain).append("/favicon.ico").toString(), FileCache.getInstance().getReceiveFile(Md5.md5(menu.owner.fragment.currentDomain)));
            // The copy gives an independent bitmap, so recycling it after the send leaves the
            // drawable's own bitmap untouched.
            if(thumbnail == null)
                thumbnail = ((BitmapDrawable)menu.owner.fragment.getResources().getDrawable(R.drawable.web_link)).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        }
        catch(Exception ignored) { }
        return null;
    }

    Bitmap thumbnail = null;
    final ShareMenuHandler menu;
    final String iconUrl;
    final String title;
    final String summary;
    final String url;
    final int scene;
}
