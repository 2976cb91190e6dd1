package com.dalvinor.momentslibrary.moments.views;

/**
 * Asked by a list cell before it plays a video inline, for example whether the cell is on screen.
 */
public interface ListItemEvent {
    boolean canPlay();
}
