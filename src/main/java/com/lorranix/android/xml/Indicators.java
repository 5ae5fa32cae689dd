/*
 * Collects the indicator elements placed directly inside, and leaves the list null when there are
 * none.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** A listing's badges. */
@Root(strict = false)
public class Indicators {
    @ElementList(inline = true, entry = "indicator", required = false) private List<Indicator> indicators;

    public List<Indicator> getIndicators() { return indicators; }
}
