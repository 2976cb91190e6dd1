/*
 * Renders one list row as a user, team, app, file, search hit or recent conversation, reusing a
 * single inflated set of child views for every kind. Public setters store the bound object and
 * pass it to private bind methods, which set the text, icons and visibility of the shared
 * children. Because a row may be rebound to a different kind, each bind resets the children it
 * controls. Flags set before binding change how the next bind renders, among them the manager
 * label, the account display, the extra and custom second-line text, state display and pick mode.
 * A layout listener on the first line keeps the title narrow enough to leave room for the org-team
 * marker.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.ContactManager;
import com.beltatra.message.AppInfo;
import com.beltatra.message.ChatSetting;
import com.beltatra.message.Conversation;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2;
import com.beltatra.message.SearchResult;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.FamilyRelations;
import com.beltatra.message.MemberIdentity;
import com.beltatra.message.User;
import com.beltatra.message.UserGroup;
import com.beltatra.message.UserStatus;
import com.beltatra.util.ColorUtil;
import com.beltatra.utils.DateUtils;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import vos.hs.R;

/**
 * 用于列表的ListItem
 */
public class ListItemView extends RelativeLayout {

    /**
     * The bound contact, set by every setUser overload and by bindUser when a recent conversation
     * targets a user.
     */
    private User user;
    /**
     * When this is non-null and the user has a duty in this group, bindUser shows the name and
     * that duty in two colors on the first line.
     */
    private UserGroup department;
    /**
     * Picks which sub-group's duty bindUser reads from userTeam, and is consulted only when
     * userTeam is non-null.
     */
    private UserGroup subDepartment;

    /**
     * The team bound by setTeam or by a team conversation; getTeam returns it ahead of userTeam.
     */
    private TeamInfo team;
    /**
     * Team context for a member row. It enables remarks, owner and manager labels, the mute icon,
     * duties, identity names and family relations in bindUser.
     */
    private TeamInfo userTeam;
    public ImageView qrCodeImage;//二维码
    /**
     * Read only by bindApp, where true shows the registry badge and possibly the right photo. Only
     * the two-argument setApp changes it, so the one-argument form keeps whatever value an earlier
     * call left.
     */
    private boolean showRightBadge = false;
    /**
     * When false, bindUser leaves out the owner or manager label after a team member's name.
     */
    private boolean showManager = true;
    private com.beltatra.message.AppInfo app;

    /**
     * 应该显示帐号信息，而不是Title和职位.
     */
    private boolean showUserAccount = false;
    /**
     * Replaces the empty start of the user second line; the team or user second-line text is still
     * appended after it.
     */
    private String secondTextValue = null;
    /**
     * The last width applied to firstText by the layout listener, kept so setMaxWidth runs only
     * when the width changes.
     */
    private int lastMaxWidth = 0;
    /**
     * Defaults to true, so the status prefix and the PC and mobile icons stay hidden until
     * setDontShowUserState(false) is called before binding.
     */
    private boolean dontShowUserState = true;

    //用于设置其他行
    private String customSecondLineText;
    /**
     * The conversation shown by setRecentMessage.
     */
    private Conversation recentMessage;
    private String file;
    private String keyword;
    /**
     * Left indent in dp. It starts at 0, so setIndentation(0) on a new view leaves the layout's
     * own margin untouched.
     */
    private int indentation;

    private CircleImageView rightImage;
    private View orgTeamView;
    private CircleImageView icon;
    private TextView firstText;
    private TextView firstText2;
    private TextView secondText;
    private TextView tabTitle;
    private ImageView pcImage;
    private ImageView mobileImage;
    private View textRightSpace;
    private View itemLeftMargin;
    private BadgeView listItemBadge;
    private BadgeView listItemBadgeRight;
    private ImageView selectedImage;
    private ImageView forwardImage;
    private BadgeView todoBadge;
    private View bottomLine;
    private LinearLayout firstLine;
    private LinearLayout secondLine;
    private TextView identityText;
    private ImageView locationImage;
    private ImageView verifiedImage;
    private ImageView doNotAlertImage;
    private ImageView alwaysOnTopImage;
    /**
     * Set by setUserPickMode and never cleared in this class; while it is true, setRecentMessage
     * hides the unread badge.
     */
    private boolean userPickMode = false;

    /**
     * Mirrors the check mark's state, so setChoose can skip updates that change nothing.
     */
    public boolean chosen;

    public ListItemView(Context context) {
        this(context, null);
    }

    public void setShowManager (boolean showManager) {
        this.showManager = showManager;
    }

    public ListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the row layout, caches every child view, hides the optional indicators, styles the
     * to-do badge and installs the title-width listener; all setters rely on these cached fields
     * being non-null.
     */
    public ListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with attachToRoot true makes the layout's children direct children of this
        // view, so the findViewById calls below resolve against them.
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_view, this, true);
        rightImage = (CircleImageView)findViewById(R.id.image_view_right);
        orgTeamView = findViewById(R.id.text_view_org_team);
        icon = (CircleImageView) findViewById(R.id.icon);
        firstText = (TextView) findViewById(R.id.firstText);
        firstText2 = (TextView) findViewById(R.id.firstText2);
        tabTitle = (TextView) findViewById(R.id.tab_title);
        secondText = (TextView) findViewById(R.id.secondText);
        pcImage = (ImageView) findViewById(R.id.pcImage);
        mobileImage = (ImageView) findViewById(R.id.mobileImage);
        textRightSpace = findViewById(R.id.text_right_space);
        itemLeftMargin = findViewById(R.id.item_left_margin);
        listItemBadge = (BadgeView) findViewById(R.id.list_item_badge);
        listItemBadgeRight = (BadgeView) findViewById(R.id.list_item_badge_right);
        forwardImage = (ImageView) findViewById(R.id.image_forward);
        selectedImage = (ImageView) findViewById(R.id.image_view_selected);
        todoBadge = (BadgeView) findViewById(R.id.view_todo);
        bottomLine = findViewById(R.id.bottom_line);
        firstLine=(LinearLayout)findViewById(R.id.firstLine);
        secondLine=(LinearLayout)findViewById(R.id.secondLine);
        identityText = (TextView) findViewById(R.id.text_identity);
        locationImage = (ImageView) findViewById(R.id.image_location);
        verifiedImage = (ImageView) findViewById(R.id.image_verified);
        doNotAlertImage = (ImageView) findViewById(R.id.image_do_not_alert);
        alwaysOnTopImage = (ImageView) findViewById(R.id.image_always_on_top);
        qrCodeImage = (ImageView) findViewById(R.id.image_view_qr_code);

        //默认隐藏的imageView
        firstText2.setVisibility(View.GONE);
        listItemBadgeRight.setVisibility(View.GONE);
        doNotAlertImage.setVisibility(View.GONE);
        alwaysOnTopImage.setVisibility(View.GONE);
        identityText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        verifiedImage.setVisibility(View.GONE);
        bottomLine.setVisibility(View.GONE);
        todoBadge.setVisibility(View.GONE);
        listItemBadge.setVisibility(View.GONE);
        mobileImage.setVisibility(View.GONE);
        pcImage.setVisibility(View.GONE);
        qrCodeImage.setVisibility(View.GONE);
        orgTeamView.setVisibility(View.GONE);

        // The to-do marker is styled once here; setRecentMessage only toggles its visibility.
        todoBadge.setBadgeBackgroundColor(getResources().getColor(R.color.recent_todo_color));
        todoBadge.setBadgeMargin(0, 0);
        final int p = DisplayUtils.dipToPx(getContext(), 3.0f);
        todoBadge.setPadding(p, 0, p, DisplayUtils.dipToPx(getContext(), 1.0f));
        // This is the same view as firstLine, looked up again so the anonymous listener can
        // capture it.
        final LinearLayout magicLinearLayout = (LinearLayout)findViewById(R.id.firstLine);
        // Each relayout of the first line schedules a deferred recompute of the title's maximum
        // width, so a long name truncates before it overlaps the org-team marker.
        magicLinearLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, final int left, int top, final int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                new DelayedTrigger() {
                    @Override
                    protected void onTimeout() {
                        if (firstText != null) {
                            // left and right are captured from the layout event, while the marker
                            // width is read when the trigger fires. Example: a line from 0 to 600
                            // with a 60-pixel marker and 8dp at density 2 gives 600 - 60 - 16 =
                            // 524.
                            final int maxWidth = right - left - orgTeamView.getMeasuredWidth()
                                    - DisplayUtils.dipToPx(getContext(), 8.0f);
                            // Skipping an unchanged width avoids a needless setMaxWidth, which
                            // requests a new layout.
                            if (maxWidth != lastMaxWidth) {
                                firstText.setMaxWidth(maxWidth);
                            }
                            lastMaxWidth = maxWidth;
                        }
                    }
                }.scheduleTimeout(10);
            }
        });
    }

    public TextView getFirstText() {
        return firstText;
    }

    /**
     * 显示是否选择
     */
    public void setChoose(boolean choose) {
        // INVISIBLE rather than GONE keeps the check mark's space, so the text does not shift when
        // it is toggled. On a new view chosen is false, so setChoose(false) leaves the layout's
        // initial visibility as it is.
        if (this.chosen != choose) {
            this.chosen = choose;
            selectedImage.setVisibility(chosen ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 应该显示帐号信息，而不是Title和职位.
     */
    public void setShowUserAccount(boolean value) {
        // Read only by bindUser: when true, tabTitle shows the username instead of the team
        // identity name.
        showUserAccount = value;
    }

    /**
     * 设置上二行显示文字
     */
    public void setSecondTextValue(String secondTextValue) {
        // Read by bindUser, so it must be set before setUser to take effect.
        this.secondTextValue = secondTextValue;
    }

    public String getFile() {
        return file;
    }

    /**
     * Binds a local file path, showing its mime icon, file name and formatted size. File.length()
     * returns 0 for a missing path, so such a row shows a formatted zero size.
     */
    public void setFile(String file) {
        this.file = file;
        icon.setShowCircleBySelf(true);
        icon.setImageResource(ManifestMeta.getMimeIconRes(file));
        firstText.setText(FileUtils.getFileName(file));
        tabTitle.setVisibility(View.GONE);
        File xFile = new File(file);
        secondText.setText(FileUtils.formatSize(xFile.length()));
    }

    public com.beltatra.message.AppInfo getApp() {
        return app;
    }
    /**
     * Keeps the current showRightBadge value, unlike the two-argument overload.
     */
    public void setApp(com.beltatra.message.AppInfo app) {
        this.app = app;
        locationImage.setVisibility(View.GONE);
        bindApp(app, false);
    }
    /**
     * A null user hides the right image; any other user shows that user's avatar there.
     */
    public void setUserForRightImage(User user){
        if (user == null){
            rightImage.setVisibility(View.GONE);
        }else{
            rightImage.setVisibility(View.VISIBLE);
            rightImage.setUserImage(user);
        }
    }

    public void setApp(com.beltatra.message.AppInfo app, boolean showRightBadge) {
        this.app = app;
        this.showRightBadge = showRightBadge;
        locationImage.setVisibility(View.GONE);
        bindApp(app, false);
    }

    /**
     * Must run after the row is bound, because it reads the text already displayed. Only the first
     * match in each line is colored: for "Alice Smith" and keyword "Smith", indexes 6 to 11 are
     * colored. Rebuilding from toString() drops earlier spans, such as the two-color name or the
     * manager label set by bindUser.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
        if(this.keyword!=null&&this.keyword.length()>0){
            if(firstText.getText().toString().contains(this.keyword)) {
                int i= firstText.getText().toString().indexOf(keyword);
                SpannableStringBuilder style = new SpannableStringBuilder(firstText.getText().toString());
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tin_color)),i,i+keyword.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                firstText.setText(style);
            }
            if(secondText.getText().toString().contains(this.keyword)){
                int i= secondText.getText().toString().indexOf(this.keyword);
                SpannableStringBuilder style = new SpannableStringBuilder(secondText.getText().toString());
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tin_color)), i, i + this.keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                secondText.setText(style);
            }
        }
    }

    /**
     * Shows the result name followed by the search key and colors everything after the name.
     * Example: name "Maps" and key "cafe" give "Maps cafe", and the span runs from 4 to 4+1+4 = 9,
     * covering the space and the key.
     */
    public void setSearchEngine(SearchResult result, String key) {
        firstText.setText(result.name + " " + key);
        secondText.setText(result.description);
        pcImage.setVisibility(View.GONE);
        mobileImage.setVisibility(View.GONE);
        tabTitle.setVisibility(View.GONE);
        listItemBadge.setVisibility(View.GONE);
        icon.setSearchImage(result);

        int i = result.name.length();
        SpannableStringBuilder style = new SpannableStringBuilder(firstText.getText().toString());
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tin_color)),i,i+1+key.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        firstText.setText(style);
    }

    /**
     * With isRecentMessage true, the second line stays empty for setRecentMessage to fill, and
     * tabTitle and the unread badge are left for it. A customSecondLineText set beforehand
     * overrides the app title.
     */
    private void bindApp(com.beltatra.message.AppInfo app, boolean isRecentMessage) {
        this.app = app;
        firstText2.setVisibility(GONE);
        firstText.setText(app.getName());

        secondText.setText("");
        if (isRecentMessage) {

        } else {
            secondText.setText(app.getTitle());
            tabTitle.setVisibility(View.GONE);
            listItemBadge.setVisibility(View.GONE);
        }

        pcImage.setVisibility(View.GONE);
        mobileImage.setVisibility(View.GONE);
        icon.setAppImage(app);

        if (customSecondLineText != null && customSecondLineText.length() > 0) {
            secondText.setText(customSecondLineText);
        }
        //右边角badge
        getContext().getApplicationContext();
        // The right badge and photo come from the app registry only when showRightBadge is on;
        // otherwise both keep whatever state they already had.
        if (showRightBadge) {
            String badge = IMClientApplication.getAppRegistry().getBadge(this.app);
            setRightBadge(badge);
            // Apps with id -2 and moments apps get the badge but no right-photo lookup.
            if (this.app.getId() != -2L && this.app.getAppType() != AppInfo.AppType.MOMENTS){
                String photoUrl = IMClientApplication.getAppRegistry().getPhoto(this.app);
                AppRegistry appRegistry = IMClientApplication.getAppRegistry();
                boolean isCircle = false;
                // apiBadges holds a JSON string per app id. A "photo_type" of 1 makes the photo
                // circular; any other value or a missing key leaves it not circular.
                if (appRegistry.apiBadges != null && appRegistry.apiBadges.containsKey(this.app.getId())) {
                    //本地有值
                    String json = appRegistry.apiBadges.get(this.app.getId());
                    JSONObject jsonObject = JSON.parseObject(json);
                    if (jsonObject !=null && jsonObject.containsKey("photo_type"))
                        isCircle = jsonObject.getInteger("photo_type") == 1;
                }
                if (photoUrl == null || photoUrl.length() == 0) {
                    rightImage.setVisibility(View.GONE);

                } else {
                    rightImage.setVisibility(View.VISIBLE);
                    rightImage.setUrlImage(photoUrl, isCircle);
                }
            }
        }
    }

    /**
     * "." or " " shows a tiny dot without text, any other non-empty text shows a small counter
     * badge, and an empty string hides the badge. Example: "3" shows a badge reading 3 at 11dp.
     */
    public void setRightBadge(String badge){
        if (badge.equals(".")|| badge.equals(" ")) {//小图标
            listItemBadgeRight.setBackgroundResource(R.drawable.badge_tab_very_small);
            listItemBadgeRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
            listItemBadgeRight.setText(" ");
            listItemBadgeRight.setPadding(0, 0, 0, 0);
            listItemBadgeRight.setVisibility(View.VISIBLE);

        } else if (badge.length() > 0) {
            listItemBadgeRight.setBackgroundResource(R.drawable.badge_chat_small);
            listItemBadgeRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            listItemBadgeRight.setBadgeMargin(0, 0);
            listItemBadgeRight.setText(badge);
            final int padding = getResources().getDimensionPixelSize(R.dimen.small_badge_padding);
            listItemBadgeRight.setPadding(padding, 0, padding, 0);
            listItemBadgeRight.setVisibility(View.VISIBLE);

        } else {
            listItemBadgeRight.setVisibility(View.GONE);
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * Clears every team and department context, so a recycled row does not keep an earlier
     * member's labels, duties or relations.
     */
    public void setUser(User user) {
        this.user = user;
        this.userTeam = null;
        this.department = null;
        this.subDepartment = null;
        locationImage.setVisibility(View.GONE);
        bindUser(user, false);
    }

    /**
     * userTeam is cleared, and subDepartment keeps its earlier value but is ignored by bindUser
     * while userTeam is null.
     */
    public void setUser(User user, UserGroup department) {
        this.user = user;
        this.department = department;
        this.userTeam = null;
        locationImage.setVisibility(View.GONE);
        bindUser(user, false);
    }

    /**
     * A team member row that reads duties across the whole team, since subDepartment is cleared.
     */
    public void setUser(User user, TeamInfo userTeam) {
        this.user = user;
        this.userTeam = userTeam;
        this.department = null;
        this.subDepartment = null;
        locationImage.setVisibility(View.GONE);
        bindUser(user, false);
    }

    /**
     * A team member row whose duty lookup is limited to subDepartment.
     */
    public void setUser(User user, TeamInfo userTeam, UserGroup subDepartment){
        this.user = user;
        this.userTeam = userTeam;
        this.department = null;
        this.subDepartment = subDepartment;
        locationImage.setVisibility(View.GONE);
        bindUser(user, false);
    }

    public String getCustomSecondLineText() {
        return customSecondLineText;
    }

    /**
     * Applied at the end of bindUser, bindTeam and bindApp, so it overrides any second line they
     * computed; set it before binding.
     */
    public void setCustomSecondLineText(String customSecondLineText) {
        this.customSecondLineText = customSecondLineText;
    }

    public void setDontShowUserState(boolean dontShow) {
        dontShowUserState = dontShow;
    }

    /**
     * Builds the user row in order: first-line name, mute icon, second line, tab title, family
     * relations, client icons and avatar. With isRecentMessage true the second line is hidden so
     * setRecentMessage can fill it with the last message. The result depends on the flags and
     * context fields set before the call.
     */
    private void bindUser(User user, boolean isRecentMessage) {
        this.user = user;
        verifiedImage.setVisibility(View.GONE);
        firstText2.setVisibility(GONE);
        getContext().getApplicationContext();
        // The first line is chosen in order: the device entry, then a department duty, then the
        // team remark and role, else the plain display name.
        if (user.id == ContactManager.ID_DEVICE) {
            firstText.setText(getResources().getString(R.string.my_computer_device));//我的电脑
        } else if (department != null && user.getCompanyDuty(department.getId()).length() > 0) {
            firstText.setText(ColorUtil.twoColorHtml("#000000", user.getDisplayName(),
                    "#AAAAAA", " - " + user.getCompanyDuty(department.getId())));
        }else if(userTeam !=null){
            String remark = null;
            // A team remark for this user replaces the display name; without one, the display name
            // is used.
            if (userTeam.getRemarks() != null && userTeam.getRemarks().containsKey(user.id)){
                remark = userTeam.getRemarks().get(user.id);
            }else{
                remark = user.getDisplayName();
            }
            firstText.setText(remark);

            if(showManager){
                String str = null;
                // Owners of class-type teams get the class-owner label, other owners the
                // team-owner label, managers the manager label and regular members none.
                if(userTeam.getOwner()==user.id){
                    if(userTeam.getType()== TeamInfo.TeamType.CLASS)
                        str = getContext().getString(R.string.class_owner);
                    else
                        str = getContext().getString(R.string.team_owner);

                }else if (userTeam.getManagerList() != null && userTeam.getManagerList().indexOf(user.id) >= 0) {
                    str=getContext().getString(R.string.team_manager);
                }

                if(str!=null){
                    // The name is HTML-escaped before the colored label is appended, so markup
                    // characters in a remark show literally.
                    firstText.setText(Html.fromHtml(TextUtils.htmlEncode(firstText.getText().toString())
                        + "<font color=\""+getContext().getString(R.string.color_of_team_manager)
                        +"\">"+str+"</font>"));
                }

            }

        } else {
            firstText.setText(user.getDisplayName());
        }

        // The mute icon shows only for a regular member on the team's gag list, and owners and
        // managers never show it here. setRecentMessage later overrides this icon from the chat
        // setting.
        if (userTeam != null && userTeam.getOwner() != user.id
                && (userTeam.getManagerList() == null || userTeam.getManagerList().indexOf(user.id) < 0)) {
            if (userTeam.getGagList() != null && userTeam.getGagList().indexOf(user.id) >= 0){
                doNotAlertImage.setVisibility(View.VISIBLE);
            }else{
                doNotAlertImage.setVisibility(View.GONE);
            }
        }else{
            doNotAlertImage.setVisibility(View.GONE);
        }

        secondText.setText("");
        if (isRecentMessage) {
            secondText.setVisibility(View.GONE);
        } else {
            // Duty text goes into firstText2 after the name, not into the second line.
            if(secondTextValue != null){
                secondText.setText(secondTextValue);
                secondText.setVisibility(View.VISIBLE);
            }else{
                if(userTeam != null){
                    String duty = null;
                    if (subDepartment != null) {
                        // A subDepartment whose id is the negated team id stands for the team
                        // itself, and its duties are read under key 0. Example: team 42 with
                        // subDepartment id -42 calls getDuty(0L, user.id).
                        if (subDepartment.getId() == -userTeam.getId()) {
                            duty = userTeam.getUserTeamDuties().getDuty(0L, user.id);
                        } else {
                            duty = userTeam.getUserTeamDuties().getDuty(subDepartment.getId(), user.id);
                        }
                    }else{
                        // With no sub-group, getDuties reads the member's duties for the whole
                        // team.
                        duty = userTeam.getUserTeamDuties().getDuties(user.id);
                    }
                    if(duty != null){
                        firstText2.setText(" - " + duty);
                        firstText2.setVisibility(VISIBLE);
                    }else{
                        firstText2.setVisibility(GONE);
                    }
                }
            }

            // The status goes in brackets before the current second-line text; a user with no
            // status gets the state_offline string instead.
            if(!dontShowUserState){
                UserStatus userStatus =user.getStatus();
                if (userStatus != null ){
                    secondText.setText("["+userStatus.getStateString(getContext())+"]"+secondText.getText());
                }else{
                    secondText.setText("["+getResources().getString(R.string.state_offline)+"]"+secondText.getText());
                }
            }
            if (user.id == ContactManager.ID_DEVICE)
                secondText.setText(secondText.getText() + getContext().getString(R.string.send_file_computer_without_line));
            // Team rows append the team-specific second line, and all other rows append the
            // general one.
            if(userTeam != null){
                secondText.setText(secondText.getText()+user.getTeamSecondLine());
            }else{
                secondText.setText(secondText.getText()+user.getSecondLine());
            }
            secondText.setVisibility(View.VISIBLE);
        }

        // tabTitle on the right shows the username when showUserAccount is set, otherwise the
        // member's identity name in a team, and otherwise it is hidden.
        if (showUserAccount) {
            tabTitle.setText(user.username);
            tabTitle.setVisibility(View.VISIBLE);
        } else if (userTeam != null) {
            tabTitle.setText(userTeam.getMemberIdentitiesName(user.id));
            tabTitle.setVisibility(View.VISIBLE);
        } else {
            tabTitle.setVisibility(View.GONE);
        }

        if (userTeam != null) {
            FamilyRelations.Relations relations = null;
            // Only members with the parent identity list relations. A student member leaves
            // relations null, so the identity line is hidden.
            if (userTeam.memberContainsIdentity(user.id, MemberIdentity.IDENTITY_PARENT)){
                relations = userTeam.getFamilyRelations().getParentRelations(user.id);
            }else if(userTeam.memberContainsIdentity(user.id, MemberIdentity.IDENTITY_STUDENT)){
            }
            if (relations != null && relations.count() > 0) {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                Iterator<Long> it = relations.getKeyIterator();
                for (; it.hasNext(); ) {
                    Long targetUserId = it.next();
                    // Contacts that are not found are skipped, and each remaining one adds its
                    // name and relation, with a comma between entries.
                    User targetUser = IMClientApplication.getUserManager().getContactById(targetUserId,false,true);
                    if (targetUser == null) continue;
                    if (sb.length() > 0) sb.append(",");
                    sb.append(ColorUtil.twoColorHtml(getContext().getString(R.string.color_of_child), targetUser.getDisplayName(),
                            "#AAAAAA", getContext().getString(R.string.relaction_target_of)+relations.getRelation(targetUserId)));
                }
                identityText.setText(sb);
                identityText.setVisibility(View.VISIBLE);
            } else {
                identityText.setText("");
                identityText.setVisibility(View.GONE);
            }
        } else {
            identityText.setText("");
            identityText.setVisibility(View.GONE);
        }
        boolean hasPc = false;
        boolean hasMobile = false;
        // The client icons follow the user's states only when state display is on; with
        // dontShowUserState true, both are hidden.
        if (!dontShowUserState) {
            List<UserStatus> statusList = user.getStates();
            for (UserStatus userStatus : statusList) {
                if (userStatus.getClientType() == UserStatus.ClientType.PC)
                    hasPc = true;
                if (userStatus.getClientType() == UserStatus.ClientType.MOBILE)
                    hasMobile = true;
            }
        }
        pcImage.setVisibility(hasPc ? View.VISIBLE : View.GONE);
        mobileImage.setVisibility(hasMobile ? View.VISIBLE : View.GONE);

        listItemBadge.setVisibility(View.GONE);
        icon.setUserImage(user);
        // customSecondLineText takes priority over every second line built above.
        if (customSecondLineText != null && customSecondLineText.length() > 0) {
            secondText.setText(customSecondLineText);
        }
    }

    /**
     * Prefers a team bound through setTeam or a team conversation, and returns the member's team
     * context only when team is null.
     */
    public TeamInfo getTeam() {
        return team != null ? team : userTeam;
    }

    public void setTeam(TeamInfo team) {
        this.team = team;
        bindTeam(team, false);
    }

    /**
     * Fills a team row. For recent conversations, the second line, tab title, badge, certified
     * icon and identity views are left for setRecentMessage.
     */
    private void bindTeam(TeamInfo team, boolean isRecentMessage) {
        this.team = team;
        firstText2.setVisibility(GONE);
        // ORG and DISABLE teams show the org-team marker, whose width the layout listener
        // subtracts from the title's maximum width.
        if(team.getType() == com.beltatra.message.TeamInfo.TeamType.ORG || team.getType() == com.beltatra.message.TeamInfo.TeamType.DISABLE){
            orgTeamView.setVisibility(VISIBLE);
        }else{
            orgTeamView.setVisibility(GONE);
        }
        icon.setTeamImage(team);
        firstText.setText(team.getName());
        secondText.setText("");
        if (isRecentMessage) {
        } else {
            if (team.getMemberList() == null || team.getMemberList().size() <= 0) {
                secondText.setText("");
            } else {
                // Example: a team of 12 members shows "12" followed by the
                // team_member_count_string text; a null or empty member list leaves the line
                // blank.
                secondText.setText(team.getMemberList().size() + getResources().getString(R.string.team_member_count_string));
            }
            tabTitle.setVisibility(View.GONE);
            listItemBadge.setVisibility(View.GONE);
        }
        pcImage.setVisibility(View.GONE);
        mobileImage.setVisibility(View.GONE);

        if (isRecentMessage)
            verifiedImage.setVisibility(View.GONE);
        else
            verifiedImage.setVisibility(team.isCertified() ? View.VISIBLE : View.GONE);

        if (!isRecentMessage && team.getIdentity() != null && team.getIdentity().length() > 0) {
            identityText.setText(team.getIdentity());
            identityText.setVisibility(View.VISIBLE);
        } else {
            identityText.setText("");
            identityText.setVisibility(View.GONE);
        }

        // The school name replaces the member count only outside enterprise mode, outside recent
        // conversations and when the name is non-empty. Otherwise a known location address
        // replaces it, and the pin icon shows only when that address is non-empty.
        if (isRecentMessage || ManifestMeta.isEnterpriseMode(getContext())
                || team.getSchoolName() == null || team.getSchoolName().length() <= 0) {
            if (!isRecentMessage && team.getLocation() != null)
                secondText.setText(team.getLocation().getDisplayAddress());
            locationImage.setVisibility(isRecentMessage || team.getLocation() == null
                    || team.getLocation().getDisplayAddress() == null || team.getLocation().getDisplayAddress().length() == 0 ? View.GONE : View.VISIBLE);
        } else {
            secondText.setText(team.getSchoolName());
            locationImage.setVisibility(View.GONE);
        }

        if (customSecondLineText != null && customSecondLineText.length() > 0) {
            secondText.setText(customSecondLineText);
        }

    }

    public Conversation getRecentMessage() {
        return recentMessage;
    }

    /**
     * Binds a conversation row by first binding its target in recent mode, then adding chat
     * settings, time, the last message's text and the unread badge on top. isLast hides the
     * divider under the final row.
     */
    public void setRecentMessage(Conversation recentMessage, boolean isLast) {
        bottomLine.setVisibility(isLast ? GONE : VISIBLE);
        orgTeamView.setVisibility(GONE);
        IMClientApplication app = (IMClientApplication) getContext()
                .getApplicationContext();
        this.recentMessage = recentMessage;
        Object obj = recentMessage.getTarget(getContext());
        ChatSetting chatSetting = IMClientApplication.getChatSettingManager().getChatSetting(recentMessage);

        // A target that cannot be resolved shows the unknown-message title and icon.
        if (obj == null) {
            bindUnknownMessage(false);
        } else {
            // Categories other than these three leave the target views from the previous binding.
            switch (recentMessage.getCategory()) {
                case USER_MESSAGE:
                    bindUser((User) obj, true);
                    break;
                case TEAM_MESSAGE:
                    bindTeam((TeamInfo) obj, true);
                    break;
                case APP_MESSAGE:
                    bindApp((com.beltatra.message.AppInfo) obj, true);
                    break;
            }
        }

        // This runs after the target bind, so the chat setting replaces the mute icon that
        // bindUser derived from the gag list.
        doNotAlertImage.setVisibility(chatSetting != null
                && chatSetting.isDoNotAlert() ? View.VISIBLE : View.GONE);
        alwaysOnTopImage.setVisibility(chatSetting != null
                && chatSetting.isAlwaysOnTop() ? View.VISIBLE : View.GONE);
        todoBadge.setVisibility(recentMessage.isTodo() ? VISIBLE : GONE);

        Message2 message = recentMessage.getMessage(getContext()
                .getApplicationContext());
        Date time = recentMessage.getDate();
        if (time == null) {
            // INVISIBLE keeps the time column's width, so the row text stays aligned.
            tabTitle.setVisibility(View.INVISIBLE);
        } else {
            tabTitle.setVisibility(View.VISIBLE);
            tabTitle.setText(DateUtils.formatTime(getContext(), time));
        }

        if (message == null) {
            // With no message, only the second line is cleared, and the title and icon stay from
            // the target binding.
            bindUnknownMessage(true);
        } else {
            secondText.setText(message.getDisplayText(getContext()));
            // The preview is gray only when the message did not fail and is either outgoing or
            // canceled or extended; in every other case it is red.
            final int color = !message.isSendFailed() && (message.outgoing || message.isCanceledOrExtended()) ?
                    getResources().getColor(R.color.list_item_second_text) : Color.RED;
            secondText.setTextColor(color);
            secondText.setVisibility(View.VISIBLE);
            pcImage.setVisibility(View.GONE);
            mobileImage.setVisibility(View.GONE);
            int count = recentMessage.getUnreadCount(getContext()
                    .getApplicationContext());
            // Unread counts are never shown in pick mode.
            if (count > 0 && !userPickMode) {
                // A mention in a team chat puts red somebody_at_me text in front and drops
                // chatSetting locally, so the full numeric badge shows even for a muted chat.
                if(message.chatType == Message2.ChatType.TEAM_MESSAGE
                        && recentMessage.getHasAtMe(getContext()
                        .getApplicationContext())>0){
                    secondText.setText(ColorUtil.twoColorText(ColorUtil.colorToHex(Color.RED), app.getString(R.string.somebody_at_me),ColorUtil.colorToHex(color),secondText.getText().toString()));
                    chatSetting = null;
                }
                // A muted chat shows only a small dot, without the count.
                if (chatSetting != null && chatSetting.isDoNotAlert()) {
                    listItemBadge.setBackgroundResource(R.drawable.badge_tab_very_small);
                    listItemBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
                    listItemBadge.setText(" ");
                    listItemBadge.setPadding(0, 0, 0, 0);
                } else {
                    listItemBadge.setBackgroundResource(R.drawable.badge);
                    listItemBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    listItemBadge.setBadgeMargin(0, 0);
                    // The displayed count is capped: 5 shows "5", and 1000 or more shows "999".
                    if (count >= 1000)
                        listItemBadge.setText("999");
                    else
                        listItemBadge.setText(String.valueOf(count));
                    final int p = getResources().getDimensionPixelSize(R.dimen.big_badge_padding);
                    listItemBadge.setPadding(p, 0, p + 1, 1);
                }
                listItemBadge.setVisibility(View.VISIBLE);

            } else {
                if (listItemBadge != null)
                    listItemBadge.setVisibility(View.GONE);
            }

        }
    }

    /**
     * With isRecentMessage true, only the second line is cleared; with false, the side views are
     * also hidden and the unknown title and icon are shown.
     */
    private void bindUnknownMessage(boolean isRecentMessage) {
        secondText.setText("");
        if (isRecentMessage) {

        } else {
            tabTitle.setVisibility(View.GONE);
            pcImage.setVisibility(View.GONE);
            mobileImage.setVisibility(View.GONE);
            listItemBadge.setVisibility(View.GONE);
            todoBadge.setVisibility(View.GONE);

            firstText.setText(getContext().getString(R.string.unknown_message));
            icon.setUnknownImage();
        }

    }

    /**
     * Toggles the spacer at the right of the text, keeping the width given in the layout.
     */
    public void setShowRightSpace(boolean value) {
        if (value) {
            textRightSpace.setVisibility(View.VISIBLE);
        } else {
            textRightSpace.setVisibility(View.GONE);
        }
    }

    /**
     * width is in dp, and the spacer fills the row's height.
     */
    public void setShowRightSpace(boolean value, int width){
        if (value) {
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) textRightSpace
                    .getLayoutParams();
            params3.width = DisplayUtils.dipToPx(getContext(), width);
            params3.height = LayoutParams.MATCH_PARENT;
            textRightSpace.setLayoutParams(params3);
            textRightSpace.setVisibility(View.VISIBLE);
        } else {
            textRightSpace.setVisibility(View.GONE);
        }
    }

    /**
     * 选人模式
     */
    public void setUserPickMode(){
        // Hides the second line and the side indicators and turns on userPickMode for later
        // setRecentMessage calls; a later bind can make the second line visible again.
        mobileImage.setVisibility(View.GONE);
        pcImage.setVisibility(View.GONE);
        secondText.setVisibility(View.GONE);
        tabTitle.setVisibility(View.GONE);
        userPickMode = true;
    }

    /**
     * true shows the forward arrow and hides the client icons and tab title; false only hides the
     * arrow.
     */
    public void setForwardIcon(boolean isFirstPage) {
        if (isFirstPage) {
            forwardImage.setVisibility(View.VISIBLE);
            mobileImage.setVisibility(View.GONE);
            pcImage.setVisibility(View.GONE);
            tabTitle.setVisibility(View.GONE);
        } else
            forwardImage.setVisibility(View.GONE);
    }

    /**
     * Collapses the second line to 0 and fixes the first line at 45dp. The params are changed in
     * place without setLayoutParams, so the change shows at the next layout pass.
     */
    public void setSingleLineTextMode() {
        secondLine.getLayoutParams().height = DisplayUtils.dipToPx(getContext(), 0.0f);
        firstLine.getLayoutParams().height=DisplayUtils.dipToPx(getContext(), 45.0f);
    }

    /**
     * Sets a 32dp icon, a single 30dp line and a 45dp row. Any existing row params must be
     * AbsListView.LayoutParams, as for a child of a list; when none exist, they are created.
     */
    public void setSmallImageMode() {
        LayoutParams params2 = (LayoutParams) icon.getLayoutParams();
        params2.width = DisplayUtils.dipToPx(getContext(), 32.0f);
        params2.height = DisplayUtils.dipToPx(getContext(), 32.0f);
        icon.setLayoutParams(params2);
        secondLine.getLayoutParams().height=DisplayUtils.dipToPx(getContext(), 0.0f);
        firstLine.getLayoutParams().height=DisplayUtils.dipToPx(getContext(), 30.0f);
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dipToPx(getContext(), 45.0f));
        }
        lp.height = DisplayUtils.dipToPx(getContext(), 45.0f);
        setLayoutParams(lp);
    }

    @SuppressWarnings("unused")
	private void setIconImageSize(float size) {
        // Makes the icon a square of size dp, as the first step of setSmallImageMode does.
        LayoutParams params2 = (LayoutParams) icon.getLayoutParams();
        params2.width = DisplayUtils.dipToPx(getContext(), size);
        params2.height = DisplayUtils.dipToPx(getContext(), size);
        icon.setLayoutParams(params2);
    }

    public int getIndentation() {
        return indentation;
    }

    /**
     * Replaces the left-margin view's params with a width of indentation dp and a height of 10
     * pixels, and skips the update when the value is unchanged.
     */
    public void setIndentation(int indentation) {
        if (this.indentation != indentation) {
            this.indentation = indentation;
            LayoutParams params2 = new LayoutParams(DisplayUtils.dipToPx(getContext(), indentation), 10);
            itemLeftMargin.setLayoutParams(params2);
        }
    }

    /**
     * INVISIBLE keeps the icon's space, so the text stays aligned when it is hidden.
     */
    public void setShowImage(boolean show){
        if(show)
            icon.setVisibility(View.VISIBLE);
        else
            icon.setVisibility(View.INVISIBLE);
    }

    /**
     * Passing true hides the bottom line but keeps its space, and false shows it; width is in dp.
     */
    public void setLeftBottomLinePaddingVisible(boolean visible, float width) {
        bottomLine.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams)bottomLine.getLayoutParams();
        params.width = DisplayUtils.dipToPx(getContext(), width);
        bottomLine.setLayoutParams(params);
    }

    public void setLeftBottomLinePaddingVisible(boolean visible) {
        // Uses a default width of 18dp.
        setLeftBottomLinePaddingVisible(visible, 18.0f);
    }
}
