/*
 * Adds the highlightedColor attribute, null when absent, to what it inherits from Settings.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A brand's colours ("#RRGGBB") by role name, plus its highlight colour. */
@Root(strict = false)
public class ColorScheme extends Settings {
    @Attribute(required = false) private String highlightedColor;

    public String getHighlightedColor() { return highlightedColor; }
}
