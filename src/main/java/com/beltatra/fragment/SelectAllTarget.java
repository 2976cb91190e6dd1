package com.beltatra.fragment;

/**
 * A picker list that the select-all box acts on: it selects or deselects every listed item and
 * reports whether all of them are selected and whether anything is listed to select.
 */
public interface SelectAllTarget {
    public abstract void selectAll();

    public abstract void deselectAll();

    public abstract boolean isAllSelected();

    public abstract boolean canSelectAll();
}
