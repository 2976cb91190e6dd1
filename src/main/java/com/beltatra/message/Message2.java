/*
 * Holds one chat message: its routing ids, type, status flags and a raw content string whose
 * format depends on the type. Typed views (voice, video, image, file, map, call, card, link,
 * system content, app) are parsed from content on first request and cached in fields, and
 * setContent clears them so the next getter reparses. The static build* helpers write the content
 * strings those getters read back; for example, buildImageContent writes the "[IMG:md5?info=json]"
 * form that getImageInfo splits. Display helpers such as getDisplayText, getSenderName, getAvatar
 * and CallInfo.getStatusText combine the views with manager singletons. Voice playback and file
 * lookup go through VoicePlayer, DownloadManager and FileCache, keyed by the md5 taken from the
 * parsed views.
 */
package com.beltatra.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.CallManager;
import com.beltatra.api.MessageManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.TeamManager;
import com.beltatra.api.VoicePlayer;
import com.beltatra.app.IMClientApplication;
import com.beltatra.update.JsonUtils;
import com.beltatra.update.StringUtils;
import com.beltatra.update.TimeFormatter;
import com.beltatra.utils.DateUtils;
import com.beltatra.utils.DownloadManager;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.Md5;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import vos.hs.R;

public final class Message2
implements Cloneable
{
  public static final long MESSAGE_ID_RECORDING = -2L;
  public static final String SMALL_CROP_IMAGE_EXT = ".square_small";
  /**
   * Suffix for the thumbnail variant of an image or video; ImageInfo.getDisplayPath and
   * VideoInfo.getSmallName append the same literal.
   */
  public static final String SMALL_IMAGE_EXT = ".small";
  /**
   * Marks where the JSON metadata starts inside image content; buildImageContent and getImageInfo
   * use the same literal, so the two must stay in step.
   */
  private static final String IMAGE_INFO_START = "?info=";
  public long localId;
  public long senderId;
  /**
   * Read by getSenderName and getAvatar as a user, team or app id, depending on chatType.
   */
  public long targetId;
  public ChatType chatType;
  public MessageType type;
  public UserStatus.ClientType clientType;
  /**
   * Zero means no peer has been set yet; CallInfo.getStatusText then reports an outgoing call as
   * still calling.
   */
  public long callUserId;
  public Date date;
  public String content;
  public String filePath;
  public boolean outgoing;
  public boolean read;
  public boolean failed;
  public boolean sent;
  public boolean canceled;
  public long createTime;
  /**
   * Extra JSON for the message, merged key by key by mergeExtJson; for CALL messages it also feeds
   * CallInfo.parse, and any non-empty value makes isCanceledOrExtended true.
   */
  public String extJson;
  public MessageBody body;
  public long recordId = 0L;
  public long serverId = 0L;
  public boolean pending = false;
  /**
   * Set by playVoice before a download starts and cleared in both download callbacks, so a second
   * playVoice call during a download does nothing.
   */
  public boolean recording = false;
  
  /**
   * Cached typed views, each null until its getter first parses content and reset to null by
   * setContent.
   */
  private ImageInfo imageInfo = null;
  private MapInfo mapInfo = null;
  public BadgeList extra = null;
  public VoiceInfo voiceInfo = null;
  private VideoInfo videoInfo = null;
  public FileInfo fileInfo = null;
  private SystemContent systemContent = null;
  private CallInfo callInfo = null;
  private CardInfo cardInfo = null;
  private LinkInfo linkInfo = null;
  
  public List<SystemNotice> notices = null;
  
  private AppInfo appInfo = null;
  
  /**
   * JSON array text that getNotices parses into SystemNotice objects; toNoticesJson writes the
   * same keys back.
   */
  public String systemItems;
  public String uuid;
  /**
   * When non-empty, getDisplayText returns it unchanged instead of building text from the type.
   */
  public String displayText;
  
  /**
   * Returned by getSenderName when the target cannot be found through its manager.
   */
  String fallbackName;
  
  /**
   * Told true when a voice download finishes and false when it fails.
   */
  public static abstract interface PlayListener
  {
    public abstract void onResult(boolean paramBoolean);
  }
  
  /**
   * Inner class, so each notice belongs to an enclosing Message2; getNotices creates them from
   * systemItems.
   */
  public final class SystemNotice
  {
    public Date date;
    public String text;
    public boolean failed;
    public boolean sendSuccess;
    
    public SystemNotice() {}
  }
  
  /**
   * Each instance gets its own uuid from a random UUID hashed with Md5; VoicePlayer uses it to
   * tell which message is playing.
   */
  public Message2()
  {
    this.uuid = Md5.md5(UUID.randomUUID().toString());
  }
  
  /**
   * Creates the list on first access, so callers never see null from this getter even though the
   * field itself may be null.
   */
  public final BadgeList getExtra()
  {
    if (this.extra == null) {
      this.extra = new BadgeList();
    }
    return this.extra;
  }
  
  /**
   * Object.clone copies fields shallowly: the copy shares the original's cached view objects,
   * lists and uuid, so the copy also counts as playing in isSelfSent, and changing a shared view
   * changes both.
   */
  @Override
  public final Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
  
  public static enum ChatType
  {
    USER_MESSAGE(0),  TEAM_MESSAGE(1),  APP_MESSAGE(2);
    
    private int value = 0;
    
    private ChatType(int paramInt)
    {
      this.value = paramInt;
    }
    
    public final int value()
    {
      return this.value;
    }
    
    /**
     * Maps the wire values 0, 1 and 2; any other value falls back to USER_MESSAGE instead of
     * throwing, unlike the built-in valueOf(String).
     */
    public static ChatType valueOf(int paramInt)
    {
      switch (paramInt)
      {
      case 0: 
        return USER_MESSAGE;
      case 1: 
        return TEAM_MESSAGE;
      case 2: 
        return APP_MESSAGE;
      }
      return USER_MESSAGE;
    }
  }
  
  public static enum MessageType
  {
    TEXT(0),  
    
    TIP(99),  
    VOICE(100),  
    IMAGE(101),  
    FILE(102),  
    MAP(103),  
    CALL(104),  
    CARD(105),  
    LINK(106),  
    VIDEO(107),  
    HISTORY(108), 
    CANCELED(109), 
    CANCELING(110), 
    SUBSCRIPTION(111),  
    
    SYSTEM(200), 
    
    UNKNOWN(999);
    
    private int value = 0;
    
    private MessageType(int paramInt)
    {
      this.value = paramInt;
    }
    
    public final int value()
    {
      return this.value;
    }
    
    /**
     * Maps each listed wire code back to its constant, such as 104 to CALL; any unlisted code,
     * such as 5, gives UNKNOWN.
     */
    public static MessageType valueOf(int paramInt)
    {
      switch (paramInt)
      {
      case 0: 
        return TEXT;
      case 101: 
        return IMAGE;
      case 100: 
        return VOICE;
      case 103: 
        return MAP;
      case 104: 
        return CALL;
      case 102: 
        return FILE;
      case 105: 
        return CARD;
      case 106: 
        return LINK;
      case 107: 
        return VIDEO;
      case 200: 
        return SYSTEM;
      case 108: 
        return HISTORY;
      case 99: 
        return TIP;
      case 109: 
        return CANCELED;
      case 110: 
        return CANCELING;
      case 111: 
        return SUBSCRIPTION;
      }
      return UNKNOWN;
    }
  }
  
  /**
   * md5 keys both the cached voice file and the download URL; length comes from the "LEN" key of
   * voice content.
   */
  public final class VoiceInfo
  {
    public String md5;
    public int length = 0;
    
    public VoiceInfo(String paramString)
    {
      this.md5 = paramString;
    }
    
    public VoiceInfo() {}
  }
  
  /**
   * Resolves the video itself in the video cache by md5, and the thumbnail in the image cache
   * under md5 plus ".small"; md5 "abc" gives the thumbnail name "abc.small".
   */
  public final class VideoInfo
  {
    public String md5;
    int size;
    
    public VideoInfo() {}
    
    public final File getFile()
    {
      return FileCache.getInstance().getVideoFile(this.md5);
    }
    
    public final File getThumbFile()
    {
      return FileCache.getInstance().getImageFile(getSmallName());
    }
    
    public final String getSmallName()
    {
      return this.md5 + ".small";
    }
  }
  
  /**
   * hasLength is true only when the content's "len" is above zero; getDisplayPath then adds
   * ".small", so getImagePath asks for the small variant, while a len of 0 keeps the original
   * path.
   */
  public final class ImageInfo
  {
    String type;
    public int length;
    public boolean hasLength;
    public int width;
    public int height;
    public String path = "";
    
    public ImageInfo() {}
    
    public final String getDisplayPath()
    {
      return this.hasLength ? this.path + ".small" : this.path;
    }
  }
  
  public final class MapInfo
  {
    public LatLng baiduLocation;
    LatLng googleLocation;
    public String region;
    String address;
    String city;
    String road;
    
    public MapInfo() {}
    
    public final String getAddressText()
    {
      // An address that is null or empty falls back to region; address "" with region "Harbor"
      // gives "Harbor".
      return (this.address == null) || (this.address.length() == 0) ? this.region : this.address;
    }
  }
  
  /**
   * type and roomInfo come from the message content in getCallInfo; json comes from the message's
   * extJson through parse.
   */
  public final class CallInfo
  {
    public String type = "";
    public String roomInfo = "";
    public String roomId;
    public JSONObject json;
    
    public CallInfo() {}
    
    public final void parse(String extJsonString)
    {
      // Both fields are cleared first, so empty or unparsable input leaves them null and never
      // keeps the previous call's values.
      this.roomId = null;
      this.json = null;
      if ((StringUtils.isEmpty(extJsonString)) || (extJsonString == "show")) {
        return;
      }
      try
      {
        this.json = JSON.parseObject(extJsonString);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    
    /**
     * Picks the status in one of two ways: with no extJson it reads live state from CallManager
     * and this message's outgoing, failed and callUserId; with extJson it switches on that JSON's
     * "type" key. As an inner class it reads those fields from the enclosing message.
     */
    public final String getStatusText(Context context)
    {
      CallManager callManager = CallManager.getInstance();
      if (StringUtils.isEmpty(extJson))
      {
        // For an outgoing call, failed wins, then an unset peer reports calling; a peer that is
        // not the current call is labelled by the "audio" or "video" media type, and anything else
        // still reports calling.
        if (outgoing)
        {
          if (failed) {
            return context.getString(R.string.call_status_error);
          }
          if (callUserId == 0L) {
            return context.getString(R.string.call_status_calling);
          }
          if (!callManager.isCurrentCall(callUserId)) {
            switch (this.type)
            {
            case "audio": 
              return context.getString(R.string.call_audio);
            case "video": 
              return context.getString(R.string.call_video);
            }
          }
          return context.getString(R.string.call_status_calling);
        }
        // Not the call currently in progress with this user
        if (!((!callManager.callInProgress) && (callManager.currentCall != null) && (callManager.currentCall.callUserId == callUserId))) {
          switch (this.type)
          {
          case "audio": 
            return context.getString(R.string.call_audio);
          case "video": 
            return context.getString(R.string.call_video);
          }
        }
        // Reached when no call is in progress but currentCall still refers to callUserId, or when
        // the media type is neither "audio" nor "video".
        return context.getString(R.string.call_status_calling_my);
      }
      try
      {
        // Parses extJson again on every call, replacing the json that parse stored earlier.
        this.json = JSON.parseObject(extJson);
        String str = JsonUtils.getString(this.json, "type");
        UserStatus.ClientType.valueOf(JsonUtils.getInt(this.json, "client"));
        // A null type string makes this switch throw NullPointerException, which the catch below
        // turns into call_status_end.
        switch (str)
        {
        case "call": 
          switch (this.type)
          {
          case "audio": 
            return context.getString(R.string.call_audio);
          case "video": 
            return context.getString(R.string.call_video);
          }
          return context.getString(R.string.call_status_busy);
        case "busy": 
          return context.getString(R.string.call_status_busy);
        case "show": 
          if (CallManager.getInstance().isCurrentCall(callUserId)) {
            return context.getString(R.string.call_status_call);
          }
          return context.getString(R.string.call_status_call);
        // Any other type is read as a finished call. For example, time 65 gives the
        // call_status_time text followed by TimeFormatter.formatDuration(65). A time of zero or
        // less means the call never connected: it was my cancel when the "sender" is the logged-in
        // user, otherwise the target's cancel.
        default: 
          long sender = JsonUtils.getLong(this.json, "sender");
          int time = JsonUtils.getInt(this.json, "time");
          long currentUserId = LoginInformation.getInstance().userId;
          if (time <= 0) {
            if (sender == currentUserId) {
              return context.getString(R.string.call_status_my_cancel);
            }
          }
          else {
            return context.getString(R.string.call_status_time) + TimeFormatter.formatDuration(time);
          }
          return context.getString(R.string.call_status_target_cancel);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return context.getString(R.string.call_status_end);
      }
    }
  }
  
  /**
   * Writes the keys userId, userNumber, userDisplayName and userSex, the same keys getCardInfo
   * reads back; sex must be set before toJson, because sex.value() is called on it.
   */
  public final class CardInfo
  {
    public long userId;
    public String displayName;
    long userNumber;
    public User.Sex sex;
    
    public CardInfo() {}
    
    public CardInfo(User user)
    {
      this.userId = user.id;
      this.displayName = user.getDisplayName();
      this.userNumber = user.number;
      this.sex = user.getSex();
    }
    
    public final User getUser()
    {
      // The lookup is a static method, and the result of the preceding getInstance call is
      // discarded.
      OnlineUserManager.getInstance();return OnlineUserManager.getContactById(Long.valueOf(this.userId), true, true);
    }
    
    public final String toJson()
    {
      JSONObject json = new JSONObject();
      try
      {
        json.put("userId", Long.valueOf(this.userId));
        json.put("userNumber", Long.valueOf(this.userNumber));
        json.put("userDisplayName", this.displayName);
        json.put("userSex", Integer.valueOf(this.sex.value()));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      return json.toString();
    }
  }
  
  public final class LinkInfo
  {
    public String url;
    public String imageUrl;
    public String title;
    public String summary;
    
    public LinkInfo() {}
    
    public LinkInfo(String url, String imageUrl, String title, String summary)
    {
      this.url = url;
      this.imageUrl = imageUrl;
      this.title = title;
      this.summary = summary;
    }
    
    /**
     * Writes the same four keys that getLinkInfo reads back.
     */
    public final String toJson()
    {
      JSONObject json = new JSONObject();
      try
      {
        json.put("url", this.url);
        json.put("imageUrl", this.imageUrl);
        json.put("title", this.title);
        json.put("summary", this.summary);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      return json.toString();
    }
  }
  
  public final boolean isSendFailed()
  {
    // An outgoing message that is unsent and no longer pending in MessageManager counts as failed;
    // otherwise the failed flag decides. An unsent message that is still pending returns failed,
    // which is normally false, so getDisplayText shows it as sending.
    return (this.outgoing) && (!this.sent) && (!MessageManager.getInstance().isPending(this)) ? true : this.failed;
  }
  
  public final long getRemoteId()
  {
    // Incoming messages outside team chats carry their id under "SID", all others under "ID";
    // content must be a JSON object holding that key, since the Long is unboxed.
    return JSON.parseObject(this.content).getLong((!this.outgoing) && (this.chatType != ChatType.TEAM_MESSAGE) ? "SID" : "ID");
  }
  
  public final String getPlainText()
  {
    // For SYSTEM messages, each item adds its title, a newline and its text with markup removed:
    // "[br]" becomes a newline and the b, u and font tags are dropped, so "[b]Hi[/b][br]there"
    // becomes "Hi\nthere". Items are joined with no separator between them.
    if (this.type == MessageType.SYSTEM)
    {
      String str = "";
      for (SystemMessageItem item : getSystemContent().messages)
      {
        String title = item.title;
        String text = item.text.replace("[br]", "\n").replace("[b]", "").replace("[/b]", "").replace("[u]", "").replace("[/u]", "");
        // Drops both opening tags with attributes, such as "[font color=red]", and closing
        // "[/font]" tags.
        text = text.replaceAll("\\[/?font[^\\]]*\\]", "");
        
        str = str + title + "\n" + text;
      }
      return str;
    }
    return this.content;
  }
  
  public final void setContent(String content)
  {
    // The parsed views are reset when the content changes, so their getters reparse the new
    // content.
    if ((this.content == null) || (!this.content.equals(content)))
    {
      this.content = content;
      this.voiceInfo = null;
      this.imageInfo = null;
      this.mapInfo = null;
      this.fileInfo = null;
      this.callInfo = null;
      this.cardInfo = null;
      this.systemContent = null;
      this.videoInfo = null;
      this.linkInfo = null;
      this.appInfo = null;
      this.body = null;
    }
  }
  
  public final String getSenderName()
  {
    // Names the conversation target, not the sender: it looks up targetId as a contact, team or
    // app depending on chatType, then falls back to fallbackName and finally to "".
    switch (this.chatType)
    {
    case USER_MESSAGE: 
      OnlineUserManager.getInstance();User user = OnlineUserManager.getContactById(Long.valueOf(this.targetId), false, true);
      if (user != null) {
        return user.getName();
      }
      break;
    case TEAM_MESSAGE: 
      TeamManager.getInstance();TeamInfo team = TeamManager.getTeam(this.targetId, false);
      if (team != null) {
        return team.getName();
      }
      break;
    case APP_MESSAGE: 
      AppInfo app = AppRegistry.getInstance().findApp(this.targetId);
      if (app != null) {
        return app.getName();
      }
      break;
    }
    if (this.fallbackName != null) {
      return this.fallbackName;
    }
    return "";
  }
  
  public final Bitmap getAvatar(Context context)
  {
    switch (this.chatType)
    {
    case USER_MESSAGE: 
      OnlineUserManager.getInstance();User user = OnlineUserManager.getContactById(Long.valueOf(this.targetId), false, true);
      if (user != null) {
        return user.loadHeadBitmap(context, false);
      }
      break;
    case TEAM_MESSAGE: 
      TeamManager.getInstance();TeamInfo team = TeamManager.getTeam(this.targetId, false);
      // Teams with a group id other than -1 get the team image; every other case, including a team
      // that is not found, gets the discussion image.
      if ((team != null) && (team.getGroupID() != -1L)) {
        return ((BitmapDrawable)context.getResources().getDrawable(R.drawable.headimage_team)).getBitmap();
      }
      return ((BitmapDrawable)context.getResources().getDrawable(R.drawable.headimage_discussion)).getBitmap();
    case APP_MESSAGE: 
      AppInfo app = AppRegistry.getInstance().findApp(this.targetId);
      if (app != null)
      {
        // An app avatar is loaded from FileCache by the app's photo; when that yields nothing the
        // method returns null, as it does for an unknown user or app.
        Bitmap avatar = FileCache.getInstance().loadImage(app.getPhoto(), false);
        if (avatar != null) {
          return avatar;
        }
      }
      break;
    }
    return null;
  }
  
  public final String getDisplayText(Context context)
  {
    if ((this.displayText != null) && (this.displayText.length() > 0)) {
      return this.displayText;
    }
    // Status prefix for the list preview: send failure takes precedence over sending.
    String str = "";
    if (isSendFailed()) {
      str = context.getString(R.string.message_send_fail);
    } else if ((this.outgoing) && (!this.sent)) {
      str = context.getString(R.string.message_sending);
    }
    // In team chats the prefix is replaced, not extended, by the sender's name: a sending team
    // message from "Ann" starts with "Ann: " and shows no sending text.
    if (this.chatType == ChatType.TEAM_MESSAGE)
    {
      OnlineUserManager.getInstance();User user = OnlineUserManager.getContactById(Long.valueOf(this.senderId), false, true);
      if (user != null) {
        str = user.getName() + ": ";
      }
    }
    String defText = "";
    switch (this.type)
    {
    case CANCELED: 
    case CANCELING: 
      // Side effect: rendering a cancel notice marks the message canceled, which makes
      // isCanceledOrExtended true afterwards.
      this.canceled = true;
      IMClientApplication app1 = (IMClientApplication)context.getApplicationContext();
      // Shows the "you" string when the logged-in user sent it, the quoted contact name otherwise,
      // or only the cancel text when the contact is unknown.
      if (this.senderId == IMClientApplication.getInstance().getAccountManager().userId) {
        defText = app1.getString(R.string.string_you);
      } else {
        OnlineUserManager.getInstance();User user =  OnlineUserManager.getContactById(Long.valueOf(this.senderId), false, true);
        if (user != null) {
          defText = "\"" + user.getName() + "\"";
        }
      }
      return defText + app1.getString(R.string.string_canceled_one_message);
    case SUBSCRIPTION: 
      return str + "[" + getApp().getName() + "]";
    case TEXT: 
      return str + this.content;
    case VOICE: 
      return str + context.getString(R.string.message_voice);
    case IMAGE: 
      return str + context.getString(R.string.message_image);
    case MAP: 
      return str + context.getString(R.string.message_map);
    case CARD: 
      String cardName = getCardInfo().displayName;
      return str + context.getString(R.string.message_card) + " - " + cardName;
    case LINK: 
    {
      // Prefer title, then summary, then url
      LinkInfo info = getLinkInfo();
      String linkTitle = "";
      if ((info.title != null) && (info.title.length() > 0)) {
        linkTitle = info.title;
      } else if ((info.summary != null) && (info.summary.length() > 0)) {
        linkTitle = info.summary;
      } else if ((info.url != null) && (info.url.length() > 0)) {
        linkTitle = info.url;
      }
      return str + context.getString(R.string.message_link) + " - " + linkTitle;
    }
    case FILE: 
      return str + context.getString(R.string.message_file);
    case VIDEO: 
      return str + context.getString(R.string.message_video);
    case SYSTEM: 
      return str + context.getString(R.string.message_sys);
    // Call and tip previews ignore the status and sender prefix; a call whose media type is
    // neither "video" nor "audio" shows "".
    case CALL: 
      switch (getCallInfo().type)
      {
      case "video": 
        return context.getString(R.string.message_call_video);
      case "audio": 
        return context.getString(R.string.message_call_audio);
      }
      return "";
    case TIP: 
      return this.content;
    case HISTORY: 
      return str + context.getString(R.string.message_history);
    }
    // Only reached for types with no case above, such as UNKNOWN, where defText is still "".
    return defText;
  }
  
  /**
   * For CALL messages this also reparses the call view's json, so CallInfo stays in step with the
   * new extJson.
   */
  public final void setExtJson(String extJson)
  {
    this.extJson = extJson;
    if (this.type == MessageType.CALL) {
      getCallInfo().parse(extJson);
    }
  }
  
  public final boolean isCanceledOrExtended()
  {
    // True when the message is canceled or carries any non-empty extJson.
    return (this.canceled) || (this.extJson != null) && (this.extJson.length() > 0);
  }
  
  /**
   * Parses once and caches the list; non-SYSTEM messages get an empty list that is cached too. A
   * null systemItems is parsed as an empty string, and when parsing gives no array the list stays
   * empty.
   */
  public final List<SystemNotice> getNotices()
  {
    if (this.notices == null)
    {
      this.notices = new ArrayList();
      if (this.type != MessageType.SYSTEM) {
        return this.notices;
      }
      JSONArray arr = JSON.parseArray(this.systemItems == null ? "" : this.systemItems);
      if (arr == null)
      {
        this.notices.clear();
      }
      else
      {
        int i = 0;
        while (i < arr.size())
        {
          JSONObject item = arr.getJSONObject(i);
          SystemNotice notice = new SystemNotice();
          notice.date = item.getDate("date");
          notice.text = item.getString("text");
          // A missing "fail" or "sendSuccess" key defaults to false.
          notice.failed = (item.containsKey("fail") ? item.getBoolean("fail").booleanValue() : false);
          notice.sendSuccess = (item.containsKey("sendSuccess") ? item.getBoolean("sendSuccess").booleanValue() : false);
          this.notices.add(notice);
          i++;
        }
      }
    }
    return this.notices;
  }
  
  /**
   * Calls getNotices first, so unparsed systemItems are read before being written back with the
   * same keys, which makes the two methods round-trip.
   */
  public final String toNoticesJson()
  {
    JSONArray arr = new JSONArray();
    List<SystemNotice> notices = getNotices();
    for (SystemNotice notice : notices)
    {
      JSONObject item = new JSONObject();
      item.put("date", notice.date);
      item.put("text", notice.text);
      item.put("fail", Boolean.valueOf(notice.failed));
      item.put("sendSuccess", Boolean.valueOf(notice.sendSuccess));
      arr.add(item);
    }
    return arr.toJSONString();
  }
  
  /**
   * Parses the SYSTEM content once: a top-level "msg_id", a "Messages" array, an optional
   * "Buttons" array and an optional "FullScreenPush" object. Missing keys become "" or 0. Each
   * item is added to its list before its fields are filled, so a JSONException partway through
   * leaves a partly filled item in place; only JSONException is caught.
   */
  public final SystemContent getSystemContent()
  {
    if (this.systemContent == null)
    {
      this.systemContent = new SystemContent();
      if (this.type != MessageType.SYSTEM) {
        return this.systemContent;
      }
      try
      {
        JSONObject json = JSON.parseObject(this.content);
        if (json == null) {
          return this.systemContent;
        }
        this.systemContent.msgId = (json.containsKey("msg_id") ? json.getString("msg_id") : "");
        JSONArray messages = json.getJSONArray("Messages");
        if (messages == null) {
          return this.systemContent;
        }
        int i = 0;
        while (i < messages.size())
        {
          JSONObject msg = messages.getJSONObject(i);
          SystemMessageItem item = new SystemMessageItem();
          this.systemContent.messages.add(item);
          item.title = (msg.containsKey("Title") ? msg.getString("Title") : "");
          item.text = (msg.containsKey("Text") ? msg.getString("Text") : "");
          // An absent "Type" is passed as "", which TargetType maps to NONE.
          item.type = TargetType.valueOfString(msg.containsKey("Type") ? msg.getString("Type") : "");
          item.target = (msg.containsKey("Target") ? msg.getString("Target") : "");
          item.hasImage = msg.containsKey("Image");
          if (item.hasImage)
          {
            JSONObject imgJson = msg.getJSONObject("Image");
            item.align = ImageAlign.valueOfString(imgJson.containsKey("Align") ? imgJson.getString("Align") : "");
            item.width = (imgJson.containsKey("Width") ? imgJson.getIntValue("Width") : 0);
            item.height = (imgJson.containsKey("Height") ? imgJson.getIntValue("Height") : 0);
            item.imageType = (imgJson.containsKey("Type") ? ImageType.valueOfString(imgJson.getString("Type")) : ImageType.IMAGE);
            item.src = (imgJson.containsKey("Src") ? imgJson.getString("Src") : "");
            // For user images, Src is itself JSON whose "User" key gives the user id: Src
            // {"User":42} sets userId 42.
            if ((item.imageType == ImageType.USER) && 
              (item.src.length() > 0))
            {
              JSONObject srcJson = JSON.parseObject(item.src);
              item.userId = srcJson.getLong("User");
            }
            item.imageTitle = (imgJson.containsKey("Title") ? imgJson.getString("Title") : "");
          }
          i++;
        }
        if (json.containsKey("Buttons"))
        {
          JSONArray buttons = json.getJSONArray("Buttons");
          i = 0;
          while (i < buttons.size())
          {
            JSONObject btn = buttons.getJSONObject(i);
            ButtonInfo button = new ButtonInfo();
            this.systemContent.buttons.add(button);
            button.name = (btn.containsKey("Name") ? btn.getString("Name") : "");
            button.key = (btn.containsKey("Key") ? btn.getString("Key") : "");
            // valueOfString only yields URL, OPEN_APP or EVENT, so parsed buttons never get REPLY.
            button.type = ButtonType.valueOfString(btn.containsKey("Type") ? btn.getString("Type") : "");
            button.url = (btn.containsKey("Url") ? btn.getString("Url") : "");
            button.color = (btn.containsKey("Color") ? btn.getString("Color") : "");
            button.param = (btn.containsKey("Param") ? btn.getString("Param") : "");
            i++;
          }
        }
        if (json.containsKey("FullScreenPush"))
        {
          // Reads the value as a string and parses it again, so the push block is read whether it
          // was stored as a nested object or as JSON text.
          JSONObject pushJson = JSONObject.parseObject(json.getString("FullScreenPush"));
          this.systemContent.pushImageUrl = (pushJson.containsKey("image_url") ? pushJson.getString("image_url") : "");
          this.systemContent.pushUrl = (pushJson.containsKey("url") ? pushJson.getString("url") : "");
          this.systemContent.pushExpire = DateUtils.parseDate(pushJson.containsKey("expire") ? pushJson.getString("expire") : "");
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return this.systemContent;
  }
  
  public final boolean isSelfSent()
  {
    // True when VoicePlayer's current sender is this message's uuid, meaning this message is the
    // one playing.
    return this.uuid.equals(VoicePlayer.getInstance().currentSender);
  }
  
  public final boolean hasVoiceFile()
  {
    return FileCache.getInstance().hasVoice(getVoiceInfo().md5);
  }
  
  /**
   * Downloads the voice file from getVoicePath; it reads voiceInfo directly, so getVoiceInfo must
   * already have run, as it has on the toggleVoice path through hasVoiceFile.
   */
  public final void playVoice(final PlayListener listener)
  {
    if (this.recording) {
      return;
    }
    this.recording = true;
    
    DownloadManager.getInstance().download(this.voiceInfo.md5, DownloadManager.DownloadType.VOICE, new DownloadManager.DownloadCallback()
    {
      @Override
      public final void onSuccess()
      {
        Message2.this.recording = false;
        if (listener != null) {
          listener.onResult(true);
        }
      }
      
      @Override
      public final boolean onError(int code)
      {
        // The flag is cleared first, so the listener always hears false here and the method
        // returns true.
        Message2.this.recording = false;
        if (!Message2.this.recording) {
          if (listener != null) {
            listener.onResult(false);
          }
        }
        return !Message2.this.recording;
      }
      
      @Override
      public final void onProgress(long progress) {}
      
      @Override
      public final String getUrl()
      {
        return Message2.this.getVoicePath();
      }
    });
  }
  
  // Stops this voice message if it is playing, plays it if cached, otherwise downloads it
  public final void toggleVoice(Context context, boolean force, int mode)
  {
    // Acts only when forced or when nothing is playing. If this message is the one playing it
    // stops; a cached file plays under this uuid; otherwise the file is only downloaded, with no
    // listener, and does not play.
    if ((force) || (!VoicePlayer.getInstance().isPlaying()))
    {
      if (isSelfSent()) {
        VoicePlayer.getInstance().stop();
      } else if (hasVoiceFile()) {
        VoicePlayer.getInstance().play(context, this.uuid, FileCache.getInstance().getVoiceFile(getVoiceInfo().md5), mode);
      } else {
        playVoice(null);
      }
    }
  }
  
  /**
   * Reads "MD5" and "LEN", the keys buildVoiceContent writes; non-VOICE messages get an empty view
   * with md5 null.
   */
  public final VoiceInfo getVoiceInfo()
  {
    if (this.voiceInfo == null)
    {
      this.voiceInfo = new VoiceInfo();
      if (this.type != MessageType.VOICE) {
        return this.voiceInfo;
      }
      try
      {
        JSONObject json = JSON.parseObject(this.content);
        if (json == null) {
          return this.voiceInfo;
        }
        this.voiceInfo.md5 = (json.containsKey("MD5") ? json.getString("MD5") : "");
        this.voiceInfo.length = (json.containsKey("LEN") ? json.getIntValue("LEN") : 0);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return this.voiceInfo;
  }
  
  /**
   * Reads "md5" and "size", the keys buildVideoContent writes; size is read as an int even though
   * the builder writes a long.
   */
  public final VideoInfo getVideoInfo()
  {
    if (this.videoInfo == null)
    {
      this.videoInfo = new VideoInfo();
      if (this.type != MessageType.VIDEO) {
        return this.videoInfo;
      }
      try
      {
        JSONObject json = JSON.parseObject(this.content);
        if (json == null) {
          return this.videoInfo;
        }
        this.videoInfo.md5 = (json.containsKey("md5") ? json.getString("md5") : "");
        this.videoInfo.size = (json.containsKey("size") ? json.getIntValue("size") : 0);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return this.videoInfo;
  }
  
  public final MessageBody getBody()
  {
    // Wraps the raw content once; setContent resets it with the other views.
    if (this.body == null) {
      this.body = new MessageBody(this.content);
    }
    return this.body;
  }
  
  /**
   * Reads "md5", "size" and "file", the keys buildFileContent writes; absent keys give "" or 0.
   */
  public final FileInfo getFileInfo()
  {
    if (this.fileInfo == null)
    {
      this.fileInfo = new FileInfo();
      if (this.type != MessageType.FILE) {
        return this.fileInfo;
      }
      try
      {
        JSONObject json = JSON.parseObject(this.content);
        if (json == null) {
          return this.fileInfo;
        }
        this.fileInfo.md5 = (json.containsKey("md5") ? json.getString("md5") : "");
        this.fileInfo.size = (json.containsKey("size") ? json.getLong("size").longValue() : 0L);
        this.fileInfo.name = (json.containsKey("file") ? json.getString("file") : "");
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return this.fileInfo;
  }
  
  /**
   * Keys the JSON lacks stay null; getDisplayText falls back from title to summary to url.
   */
  public final LinkInfo getLinkInfo()
  {
    if (this.linkInfo == null)
    {
      this.linkInfo = new LinkInfo();
      if (this.type != MessageType.LINK) {
        return this.linkInfo;
      }
      LinkInfo info = this.linkInfo;
      String content = this.content;
      try
      {
        JSONObject json = JSON.parseObject(content);
        if (json != null)
        {
          info.url = json.getString("url");
          info.imageUrl = json.getString("imageUrl");
          info.summary = json.getString("summary");
          info.title = json.getString("title");
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return this.linkInfo;
  }
  
  public final AppInfo getApp()
  {
    // Parses content whatever the message type; if fromJson returns null, the null check makes the
    // next call parse again.
    if (this.appInfo == null)
    {
      AppRegistry.getInstance();this.appInfo = AppRegistry.fromJson(JSON.parseObject(this.content));
    }
    return this.appInfo;
  }
  
  /**
   * userId and userNumber must be present, because they are unboxed from Long; a missing "userSex"
   * is passed to User.Sex.valueOf as 0.
   */
  public final CardInfo getCardInfo()
  {
    if (this.cardInfo == null)
    {
      this.cardInfo = new CardInfo();
      if (this.type != MessageType.CARD) {
        return this.cardInfo;
      }
      CardInfo info = this.cardInfo;
      String content = this.content;
      try
      {
        JSONObject json = JSON.parseObject(content);
        if (json != null)
        {
          info.userId = json.getLong("userId");
          info.userNumber = json.getLong("userNumber");
          info.displayName = json.getString("userDisplayName");
          info.sex = User.Sex.valueOf(json.getIntValue("userSex"));
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return this.cardInfo;
  }
  
  public final MapInfo getMapInfo()
  {
    if (this.mapInfo == null)
    {
      this.mapInfo = new MapInfo();
      if (this.type != MessageType.MAP) {
        return this.mapInfo;
      }
      try
      {
        // The four coordinate keys must be present, because they are unboxed into the LatLng
        // constructors; the text keys default to "".
        JSONObject json = JSON.parseObject(this.content);
        if (json == null) {
          return this.mapInfo;
        }
        this.mapInfo.address = (json.containsKey("address") ? json.getString("address") : "");
        this.mapInfo.region = (json.containsKey("region") ? json.getString("region") : "");
        this.mapInfo.city = (json.containsKey("city") ? json.getString("city") : "");
        this.mapInfo.road = (json.containsKey("road") ? json.getString("road") : "");
        this.mapInfo.baiduLocation = new LatLng(json.getDouble("baidu_lat"), json.getDouble("baidu_lng"));
        this.mapInfo.googleLocation = new LatLng(json.getDouble("google_lat"), json.getDouble("google_lng"));
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    return this.mapInfo;
  }
  
  /**
   * Reads type and roomInfo from content, then parses extJson into the call view. Content that
   * parses to null returns early and skips the extJson step; any exception while reading content
   * is caught, and extJson is still parsed afterwards.
   */
  public final CallInfo getCallInfo()
  {
    if (this.callInfo == null)
    {
      this.callInfo = new CallInfo();
      if (this.type != MessageType.CALL) {
        return this.callInfo;
      }
      try
      {
        if (!StringUtils.isEmpty(this.content))
        {
          JSONObject json = JSON.parseObject(this.content);
          if (json == null) {
            return this.callInfo;
          }
          this.callInfo.type = (json.containsKey("type") ? json.getString("type") : "");
          this.callInfo.roomInfo = (json.containsKey("roomInfo") ? json.getString("roomInfo") : "");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      this.callInfo.parse(this.extJson);
    }
    return this.callInfo;
  }
  
  public final ImageInfo getImageInfo()
  {
    if (this.imageInfo == null)
    {
      this.imageInfo = new ImageInfo();
      if (this.type != MessageType.IMAGE) {
        return this.imageInfo;
      }
      // Content looks like "[IMG:<md5>?info=<json>]"
      String sub = this.content.substring(5, this.content.length() - 1);
      
      int infoIndex = sub.indexOf("?info=");
      // Metadata is read only when "?info=" follows a non-empty md5; infoIndex + 6 skips that
      // marker to reach the JSON.
      if (infoIndex > 0)
      {
        String content = sub.substring(infoIndex + 6);
        try
        {
          JSONObject json = JSON.parseObject(content);
          if (json == null) {
            return this.imageInfo;
          }
          this.imageInfo.type = (json.containsKey("type") ? json.getString("type") : "");
          this.imageInfo.length = (json.containsKey("len") ? json.getIntValue("len") : 0);
          this.imageInfo.hasLength = (this.imageInfo.length <= 0 ? false : true);
          if (json.containsKey("size"))
          {
            String size = json.getString("size");
            // size is written as "{w,h}": "{640,480}" is stripped to "640,480" and split at the
            // comma into width 640 and height 480.
            size = size.substring(1, size.length() - 1);
            int commaIndex = size.indexOf(",");
            this.imageInfo.width = Integer.valueOf(size.substring(0, commaIndex).trim());
            this.imageInfo.height = Integer.valueOf(size.substring(commaIndex + 1, size.length()).trim());
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
      // The path is everything before the first "?", such as "abc"; content with no "?" uses the
      // whole of sub.
      int index = sub.indexOf("?");
      if (index > 0) {
        this.imageInfo.path = sub.substring(0, index);
      } else {
        this.imageInfo.path = sub;
      }
    }
    return this.imageInfo;
  }
  
  public final String getImagePath()
  {
    // Requests the ".small" thumbnail URL when the image has a length, and the original URL
    // otherwise.
    return getImageInfo().hasLength ? LoginInformation.getInstance().buildPhotoUploadUrl(getImageInfo().getDisplayPath()) : getOriginalImagePath();
  }
  
  public final String getOriginalImagePath()
  {
    return LoginInformation.getInstance().buildPhotoUploadUrl(getImageInfo().path);
  }
  
  public final String getVoicePath()
  {
    // Uses the same URL builder as images, keyed by the voice md5.
    return LoginInformation.getInstance().buildPhotoUploadUrl(getVoiceInfo().md5);
  }
  
  public final String getFilePath()
  {
    // Never returns null; an unset path becomes "".
    return (this.filePath != null) && (this.filePath.length() > 0) ? this.filePath : "";
  }
  
  public final boolean isFileInCache()
  {
    if ((this.filePath != null) && (this.filePath.length() != 0))
    {
      DownloadManager dm = DownloadManager.getInstance();
      // Looks for a DownloadManager task keyed by md5 followed by the local path, such as "abc"
      // plus "/sdcard/a.pdf"; messages without a path are never found.
      String key = getFileInfo().md5 + getFilePath();
      return dm.tasks.containsKey(key);
    }
    return false;
  }
  
  public final boolean isFileDownloadable()
  {
    if ((this.filePath != null) && (this.filePath.length() != 0) && (getFilePath().length() != 0))
    {
      // An outgoing file counts as available when it still exists at its local path; otherwise
      // DownloadManager decides whether it has been downloaded.
      if ((this.outgoing) && 
        (FileUtils.fileExists(getFilePath()))) {
        return true;
      }
      DownloadManager.getInstance();
      return DownloadManager.isDownloaded(getFilePath(), DownloadManager.DownloadType.FILE);
    }
    return false;
  }
  
  public final File getLocalFile()
  {
    // Returns null while a matching task exists in DownloadManager or when the file is not
    // available; outgoing messages prefer their original local file.
    if (!isFileInCache()) {
      if (isFileDownloadable())
      {
        if (this.outgoing)
        {
          File file = new File(getFilePath());
          if (file.exists()) {
            return file;
          }
        }
        DownloadManager.getInstance();
        return DownloadManager.getFile(getFilePath(), DownloadManager.DownloadType.FILE);
      }
    }
    return null;
  }
  
  /**
   * Keys in the new JSON override existing ones: {"S":1} merged with {"time":30} gives both keys.
   * Existing text that fails to parse counts as an empty object; new text that is empty or
   * unparsable leaves extJson unchanged. The result goes through setExtJson, so call views are
   * refreshed.
   */
  public final void mergeExtJson(String extJson)
  {
    JSONObject baseJson = null;
    try
    {
      if ((this.extJson != null) && (this.extJson.length() > 0)) {
        baseJson = JSON.parseObject(this.extJson);
      }
    }
    catch (JSONException e) {}
    if (baseJson == null) {
      baseJson = new JSONObject();
    }
    JSONObject extJ = null;
    try
    {
      if ((extJson != null) && (extJson.length() > 0)) {
        extJ = JSON.parseObject(extJson);
      }
    }
    catch (JSONException e) {}
    if (extJ != null)
    {
      for (Map.Entry<String, Object> entry : extJ.entrySet()) {
        baseJson.put(entry.getKey(), entry.getValue());
      }
      setExtJson(baseJson.toJSONString());
    }
  }
  
  public final boolean isCallStarted()
  {
    // For FILE messages any non-empty extJson counts as started; for other types extJson must hold
    // an "S" value above zero, so {"S":2} gives true and {"S":0} gives false.
    if (this.type == MessageType.FILE) {
      return (this.extJson != null) && (this.extJson.length() > 0);
    }
    JSONObject json = null;
    try
    {
      if ((this.extJson != null) && (this.extJson.length() > 0)) {
        json = JSON.parseObject(this.extJson);
      }
    }
    catch (JSONException e) {}
    if (json != null) {
      return json.containsKey("S") ? json.getInteger("S").intValue() > 0 : false;
    }
    return false;
  }
  
  public static String buildVoiceContent(String md5, long length)
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put("MD5", md5);
      json.put("LEN", Long.valueOf(length));
      return json.toString();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    // If building the JSON throws, the bare md5 is returned as the content.
    return md5;
  }
  
  public static String buildFileContent(String md5, File file)
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put("md5", md5);
      // File.length() gives 0 for a file that does not exist; only the name, not the full path, is
      // stored under "file".
      json.put("size", Long.valueOf(file.length()));
      json.put("file", FileUtils.getFileName(file.getAbsolutePath()));
      return json.toString();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return md5;
  }
  
  /**
   * Produces "[IMG:" + md5 + "?info=" + JSON + "]", with JSON keys type, len and size, and size
   * written as "{width,height}". With withLength false, len is 0, so readers show the original
   * image instead of the small one.
   */
  public static String buildImageContent(String md5, int width, int height, long length, boolean withLength)
  {
    String imgContent = md5;
    JSONObject json = new JSONObject();
    try
    {
      json.put("type", ".jpg");
      json.put("len", Long.valueOf(withLength ? length : 0L));
      json.put("size", "{" + width + "," + height + "}");
      imgContent = "[IMG:" + md5 + "?info=" + json.toString() + "]";
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return imgContent;
  }
  
  /**
   * Writes "md5" and the file's byte length as "size", the keys getVideoInfo reads.
   */
  public static String buildVideoContent(String md5, File videoFile)
  {
    JSONObject json = new JSONObject();
    try
    {
      json.put("md5", md5);
      json.put("size", Long.valueOf(videoFile.length()));
      return json.toString();
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return md5;
  }
  
  public final class FileInfo
  {
    public String name;
    public long size;
    public String md5;
    
    public FileInfo(String fileName, long size, String md5)
    {
      this.name = fileName;
      this.size = size;
      this.md5 = md5;
    }
    
    public FileInfo() {}
  }
  
  /**
   * Filled by getSystemContent; both lists start empty, so they are never null.
   */
  public final class SystemContent
  {
    public String msgId = "";
    public List<Message2.SystemMessageItem> messages = new ArrayList();
    public List<Message2.ButtonInfo> buttons = new ArrayList();
    public String pushImageUrl;
    public String pushUrl;
    public Date pushExpire;
    
    public SystemContent() {}
    
    /**
     * A push counts as having an image only when its image_url is non-empty.
     */
    public final boolean hasPushImage()
    {
      return (this.pushImageUrl != null) && (this.pushImageUrl.length() > 0);
    }
    
    /**
     * A system message shows in the chat only when it carries messages or buttons; one that only
     * holds a full-screen push does not.
     */
    public final boolean isDisplayable()
    {
      return (this.messages.size() > 0) || (this.buttons.size() > 0);
    }
  }
  
  public final class ButtonInfo
  {
    /**
     * Filled from a button's "Url", "Key", "Type", "Name", "Color" and "Param" keys, each "" when
     * absent.
     */
    public String url;
    public String key;
    public Message2.ButtonType type;
    public String name;
    public String color;
    public String param;
    
    public ButtonInfo() {}
  }
  
  /**
   * userId is set only for images of type USER with a non-empty Src; align, size, src and
   * imageTitle are filled only when hasImage is true.
   */
  public final class SystemMessageItem
  {
    public String title;
    public String text;
    public Message2.ImageAlign align;
    public String src;
    public boolean hasImage;
    public String target;
    public Message2.TargetType type;
    public int width;
    public int height;
    public Message2.ImageType imageType;
    public String imageTitle;
    public long userId;
    
    public SystemMessageItem() {}
  }
  
  public static enum ImageAlign
  {
    TOP,  LEFT,  RIGHT,  BOTTOM;
    
    /**
     * Matches exact, case-sensitive words; any other string, including "", gives TOP.
     */
    public static ImageAlign valueOfString(String str)
    {
      if (str.equals("Top")) {
        return TOP;
      }
      if (str.equals("Left")) {
        return LEFT;
      }
      if (str.equals("Right")) {
        return RIGHT;
      }
      if (str.equals("Bottom")) {
        return BOTTOM;
      }
      return TOP;
    }
  }
  
  public static enum ImageType
  {
    IMAGE,  USER;
    
    /**
     * Only the exact string "User" gives USER; everything else is treated as a plain image.
     */
    public static ImageType valueOfString(String str)
    {
      if (str.equals("User")) {
        return USER;
      }
      return IMAGE;
    }
  }
  
  public static enum ButtonType
  {
    URL,  EVENT,  OPEN_APP,  REPLY;
    
    /**
     * "Url" and "OpenApp" are matched exactly; every other string gives EVENT, so this method
     * never returns REPLY.
     */
    public static ButtonType valueOfString(String str)
    {
      if (str.equals("Url")) {
        return URL;
      }
      if (str.equals("OpenApp")) {
        return OPEN_APP;
      }
      return EVENT;
    }
  }
  
  public static enum TargetType
  {
    NONE,  URL,  EVENT;
    
    /**
     * "Url" and "Event" are matched exactly; any other string gives NONE, which is also what an
     * absent "Type" produces.
     */
    public static TargetType valueOfString(String str)
    {
      if (str.equals("Url")) {
        return URL;
      }
      if (str.equals("Event")) {
        return EVENT;
      }
      return NONE;
    }
  }
}
