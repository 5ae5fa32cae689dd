/*
 * Reads the active attribute into a boolean, which is false when the attribute is missing.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** Whether notifications are on for a saved item. */
@Root(strict = false)
public class NotificationSettings {
    @Attribute(required = false) private boolean active;

    public boolean isActive() { return active; }
}
