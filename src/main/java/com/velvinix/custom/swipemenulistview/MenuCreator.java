/*
 * A one-method callback. create receives the SwipeMenu and fills it through addMenuItem.
 */
package com.velvinix.custom.swipemenulistview;

/**
 * Fills in the swipe menu of one list row. SwipeMenuListView calls it once for every row view it
 * builds.
 */
public interface MenuCreator {
    void create(SwipeMenu menu);
}
