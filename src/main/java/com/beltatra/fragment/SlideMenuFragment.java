/*
 * Shows the menu items held in menuManager as a list whose rows carry an optional rounded badge.
 * The adapter is created in onCreateView and reads menuManager.menus directly on each draw, so
 * code that changes the list or a badge must call adapter.notifyDataSetChanged to redraw. adapter
 * stays null until the view exists.
 */
package com.beltatra.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vos.hs.R;

/**
 * Side menu of a web page: a list of menu items, each with an optional number badge in its own
 * colour (set by the page through setMobileMenuNumber).
 */
public class SlideMenuFragment extends Fragment {

    /**
     * badge and badgeColor can only be written through the setters, but the enclosing adapter
     * reads them directly when it binds a row.
     */
    public static final class MenuItem {
        public String id;
        public String title;
        private int badge;
        private int badgeColor;

        public final void setBadge(int badge) {
            this.badge = badge;
        }

        public final void setBadgeColor(int badgeColor) {
            this.badgeColor = badgeColor;
        }
    }

    public static final class MenuManager {
        public final List<MenuItem> menus = new ArrayList<MenuItem>();

        /**
         * Linear scan that returns the first item whose id equals the given id. Items with a null
         * id are skipped, so looking up null returns null. With duplicate ids, the earlier item
         * wins.
         */
        public static MenuItem getMenu(MenuManager manager, String id) {
            for (MenuItem item : manager.menus)
                if (item.id != null && item.id.equals(id))
                    return item;
            return null;
        }
    }

    public MenuManager menuManager = new MenuManager();
    public BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slide_menu, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.list_view_slide_menu);
        // The adapter is built here, so it is null before onCreateView runs.
        adapter = new MenuAdapter();
        listView.setAdapter(adapter);
        return rootView;
    }

    private final class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return menuManager.menus.size();
        }

        @Override
        public Object getItem(int position) {
            return menuManager.menus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when the list has none to
            // offer.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_slide_menu, parent, false);
            MenuItem item = menuManager.menus.get(position);
            ((TextView) convertView.findViewById(R.id.text_menu_title)).setText(item.title);
            TextView badgeText = (TextView) convertView.findViewById(R.id.text_menu_badge);
            // A badge of zero or less hides the count. Above 99 it is capped, so 42 shows "42" and
            // 150 shows "99+". The text is set even while the view is hidden.
            badgeText.setVisibility(item.badge > 0 ? View.VISIBLE : View.GONE);
            badgeText.setText(item.badge > 99 ? "99+" : String.valueOf(item.badge));
            // Each bind makes a fresh background. A radius of 100 rounds a short badge into a
            // pill. An unset badgeColor is 0, which is a fully transparent colour.
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(100);
            background.setColor(item.badgeColor);
            badgeText.setBackgroundDrawable(background);
            return convertView;
        }
    }
}
