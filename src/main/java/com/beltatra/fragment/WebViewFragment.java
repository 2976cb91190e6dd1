package com.beltatra.fragment;

/**
 * Page of a server-set web tab that got no pooled browser view from MainActivity: the same web
 * container as XWalkViewFragment, loading the tab's homepageUrl in the view of its own layout.
 */
public class WebViewFragment extends XWalkViewFragment {
}
