/*
 * Collects the displayBlock elements placed directly inside this element. The list stays null when
 * there are none.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** Extra label/value facts of a listing. */
@Root(strict = false)
public class DisplayBlocks {
    @ElementList(inline = true, entry = "displayBlock", required = false) private List<DisplayBlock> displayBlocks;

    public List<DisplayBlock> getDisplayBlocks() { return displayBlocks; }
}
