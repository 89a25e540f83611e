/*
 * An ordered list of SwipeMenuItem. addMenuItem appends to it, and the package-private
 * getMenuItems hands back that same list.
 */
package com.velvinix.custom.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, in the order they are shown.
 */
public class SwipeMenu {
    private List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    /**
     * The field itself is returned rather than a copy, so changes made through the returned list
     * change the menu.
     */
    List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
