/*
 * Holds a menu entry's name, target screen and segment attributes, plus two optional picture
 * children: icon, of type IconImage, and image, a plain Image.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** A menu entry naming the screen it opens (a screen name such as "AdvancedSearch"). */
@Root(strict = false)
public class MenuItem {
    @Attribute(required = false) private String name;
    @Attribute(required = false) private String screen;
    /**
     * Segments are matched as exact text by Menu, so "1" and " 1" differ.
     */
    @Attribute(required = false) private String segment;
    @Element(required = false) private IconImage icon;
    @Element(required = false) private Image image;

    public String getName() { return name; }
    public String getScreen() { return screen; }
    public String getSegment() { return segment; }
    public IconImage getIcon() { return icon; }
    public Image getImage() { return image; }
}
