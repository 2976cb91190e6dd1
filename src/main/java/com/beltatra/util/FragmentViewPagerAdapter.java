package com.beltatra.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages that are fragments which live as long as the pager: each is added to the fragment
 * manager once, on its first showing, and a page that leaves the pager only takes its view out,
 * so the fragment keeps its state. instantiateItem returns the fragment's view. The constructor
 * sets itself as the pager's adapter.
 */
public class FragmentViewPagerAdapter extends PagerAdapter {
	protected final List<Fragment> fragments;
	protected final FragmentManager fragmentManager;
	protected final ViewPager viewPager;

	public FragmentViewPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
		this.fragmentManager = fragmentManager;
		this.viewPager = viewPager;
		this.fragments = fragments;
		viewPager.setAdapter(this);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = fragments.get(position);
		if (!fragment.isAdded()) {
			fragmentManager.beginTransaction().add(fragment, "page:" + container.getId() + ":" + position)
					.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
		View view = fragment.getView();
		if (view != null && view.getParent() != container) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		for (int i = 0; i < fragments.size(); i++) {
			if (fragments.get(i).getView() == object) {
				return i;
			}
		}
		return POSITION_NONE;
	}
}
