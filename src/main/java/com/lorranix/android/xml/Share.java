/*
 * Maps a share element's message and url attributes, each null when absent; non-strict parsing
 * ignores anything else.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** Share text and link of a listing. */
@Root(strict = false)
public class Share {
    @Attribute(required = false) private String message;
    @Attribute(required = false) private String url;

    public String getMessage() { return message; }
    public String getUrl() { return url; }
}
