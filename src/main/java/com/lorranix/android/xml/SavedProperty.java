/*
 * Maps one saved property: the user's name for it, its application type, and optional image,
 * notification settings and prop children, the last holding the listing itself. Non-strict parsing
 * ignores other content, and every absent attribute or child reads as null.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** A saved property: the user's name for it and the listing. */
@Root(strict = false)
public class SavedProperty {
    @Attribute(required = false) private String name;
    @Attribute(required = false) private String applicationType;
    @Element(required = false) private Image image;
    @Element(required = false) private NotificationSettings notificationSettings;
    @Element(required = false) private Property prop;

    public String getName() { return name; }
    public String getApplicationType() { return applicationType; }
    public Image getImage() { return image; }
    public NotificationSettings getNotificationSettings() { return notificationSettings; }
    public Property getProp() { return prop; }
}
