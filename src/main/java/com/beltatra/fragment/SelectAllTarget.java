package com.beltatra.fragment;

/**
 * Implementers receive onStart2 and onStop2 and report their own ready and closed states.
 */
public interface SelectAllTarget {
    public abstract void onStart2();

    public abstract void onStop2();

    public abstract boolean isReady();

    public abstract boolean isClosed();
}
