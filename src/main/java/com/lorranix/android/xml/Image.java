/*
 * Holds an image URL, an optional pixel size and a last-modified text. The sizes are Integer, so a
 * missing attribute stays null and is left out of the sized URL.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** An image on the server. Its URL already holds a query, so callers append "&..." parameters. */
@Root(strict = false)
public class Image {
    @Attribute(required = false) private String url;
    @Attribute(required = false) private Integer width;
    @Attribute(required = false) private Integer height;
    /**
     * The misspelt field name is also the XML attribute name, so renaming it changes which
     * attribute is read.
     */
    @Attribute(required = false) private String lastModifed;

    public String getImageURL() { return url; }
    public String getLastModifed() { return lastModifed; }

    /** The URL with the stored height and width appended, each left out when absent. */
    public String getImageURLWithHeightAndWidth() {
        // Example: url u, height 120 and width 80 give u&height=120&width=80. With the width
        // missing, only &height=120 is added.
        return url + (height != null ? "&height=" + height : "") + (width != null ? "&width=" + width : "");
    }
}
