/*
 * The shared selection lives in static fields, so every toolbar and every picker screen reads and
 * writes the same list and limits. Picker screens change it through the static methods and set the
 * limits with setLimits. Those methods do not redraw, so a screen must call updateView on its
 * toolbar after a change. A tap on an avatar is the one path that both changes the list and
 * redraws the bar, and it then tells the listener. clearObjects empties the list but keeps the
 * limits.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.beltatra.api.OnlineUserManager;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

/**
 * Bottom bar of the user pickers. The selection is one process-wide list shared by every picker
 * screen: user ids (Long) and teams (TeamInfo), in the order picked. The bar shows an avatar per
 * picked object (a tap removes it) and a confirm button that is enabled once the minimum is met.
 */
public class UserPickerToolbar extends LinearLayout {

    public interface ToolbarListener {
        void onObjectAdded();

        void onObjectRemoved();

        void onConfirm();
    }

    /**
     * User ids are Longs compared with equals; teams are matched by getId rather than by identity.
     */
    private static final List<Object> objects = new ArrayList<Object>();
    private static int minLimit = 0;
    private static int maxLimit = 0;
    /**
     * Null until setLimits gives a list.
     */
    private static List<Long> unSelectAbleUsers;

    private LinearLayout avatarsLayout;
    private Button confirmButton;
    private ToolbarListener listener;

    public UserPickerToolbar(Context context) {
        this(context, null);
    }

    public UserPickerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_user_picker_toolbar, this, true);
        avatarsLayout = (LinearLayout) findViewById(R.id.layout_picked_objects);
        confirmButton = (Button) findViewById(R.id.button_confirm_pick);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onConfirm();
            }
        });
        // Drawing at once means a bar created after objects were picked shows them straight away.
        updateView();
    }

    public static List<Object> getObjects() {
        return objects;
    }

    public static void clearObjects() {
        objects.clear();
    }

    /**
     * Limits of the picker now open; a maximum of 0 or less means no limit, a null list of
     * unselectable users excludes none.
     */
    public static void setLimits(int min, int max, List<Long> unSelectAble) {
        minLimit = min;
        maxLimit = max;
        unSelectAbleUsers = unSelectAble;
    }

    public static boolean isSelectAble(Long id) {
        return unSelectAbleUsers == null || !unSelectAbleUsers.contains(id);
    }

    public static int getMaxLimit() {
        return maxLimit;
    }

    public static void addUser(Long id) {
        // A second add of the same id is ignored, so each user counts once.
        if (!objects.contains(id))
            objects.add(id);
    }

    public static void removeUser(Long id) {
        // id is a Long, so this calls remove(Object) and deletes that user, not the element at an
        // index.
        objects.remove(id);
    }

    public static boolean containsUser(Long id) {
        return objects.contains(id);
    }

    public static void addTeam(TeamInfo team) {
        if (!containsTeam(team))
            objects.add(team);
    }

    public static void removeTeam(TeamInfo team) {
        // Walking backwards means removing index i never shifts an element that is still to be
        // checked. Every team with a matching id is removed.
        for (int i = objects.size() - 1; i >= 0; i--) {
            Object o = objects.get(i);
            if (o instanceof TeamInfo && ((TeamInfo) o).getId() == team.getId())
                objects.remove(i);
        }
    }

    public static boolean containsTeam(TeamInfo team) {
        for (Object o : objects) {
            if (o instanceof TeamInfo && ((TeamInfo) o).getId() == team.getId())
                return true;
        }
        return false;
    }

    public void setOnUserListChange(ToolbarListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the avatars and the confirm button from the shared selection.
     */
    public void updateView() {
        avatarsLayout.removeAllViews();
        // Avatar size is 36 dp and the side margins are 4 dp; at density 2 that is 72 px and 8 px.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        for (final Object o : new ArrayList<Object>(objects)) {
            CircleImageView image = new CircleImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, 0, margin, 0);
            image.setLayoutParams(lp);
            if (o instanceof TeamInfo) {
                image.setTeamImage((TeamInfo) o);
            } else {
                // If the contact is not found, the avatar keeps its default image but still shows
                // and can still be tapped to remove it.
                User user = OnlineUserManager.getContactById((Long) o, true, true);
                if (user != null)
                    image.setUserImage(user);
            }
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (o instanceof TeamInfo)
                        removeTeam((TeamInfo) o);
                    else
                        removeUser((Long) o);
                    // The bar is redrawn before the listener runs, so the listener already sees
                    // the new count.
                    updateView();
                    if (listener != null)
                        listener.onObjectRemoved();
                }
            });
            avatarsLayout.addView(image);
        }
        int count = objects.size();
        String text = getResources().getString(R.string.button_ok);
        // Example: 3 picks with a max of 9 gives the button_ok text followed by (3/9); with a max
        // of 0 or less it gives (3). With no picks the bare text is shown.
        if (count > 0)
            text = text + "(" + count + (maxLimit > 0 ? "/" + maxLimit : "") + ")";
        confirmButton.setText(text);
        // At least one pick is always needed, even when minLimit is 0. Example: with min 2 and one
        // pick the button is disabled. The maximum is only shown here, not enforced.
        confirmButton.setEnabled(count > 0 && count >= minLimit);
    }
}
