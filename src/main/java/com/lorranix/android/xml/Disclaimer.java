/*
 * Reads the disclaimer text, a flag for showing the logo in search results, and an optional logo
 * image child.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** The courtesy/disclaimer paragraph of a listing or result set and its broker (MLS) logo. */
@Root(strict = false)
public class Disclaimer {
    @Attribute(required = false) private String text;
    /**
     * A missing logoInSearchResult attribute reads as false.
     */
    @Attribute(required = false) private boolean logoInSearchResult;
    @Element(required = false) private Image logo;

    public String getText() { return text; }
    public boolean isLogoInSearchResult() { return logoInSearchResult; }
    public Image getLogo() { return logo; }
}
