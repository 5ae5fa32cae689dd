/*
 * Holds every menuItem element of a menu and returns the items of one segment. A new list is built
 * on each call, so callers may change it without affecting the menu.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** Menu items; segment "1" is the home grid, "2" the drawer. */
@Root(strict = false)
public class Menu {
    @ElementList(inline = true, entry = "menuItem", required = false) private List<MenuItem> menuItems;

    /** The items of one segment in document order; empty, never null, when there are none. */
    public List<MenuItem> getMenuItemsBySegment(String segment) {
        List<MenuItem> items = new ArrayList<>();
        if (menuItems != null) {
            for (MenuItem item : menuItems) {
                // Calling equals on the argument skips items that have no segment; the segment
                // argument itself must not be null.
                if (segment.equals(item.getSegment())) items.add(item);
            }
        }
        return items;
    }
}
