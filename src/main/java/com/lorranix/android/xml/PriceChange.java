/*
 * Holds the previous price as display text, the change as a whole percent number and a direction
 * code.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A price change; direction "D" is down, anything else up. */
@Root(strict = false)
public class PriceChange {
    @Attribute(required = false) private String previousPrice;
    /**
     * A missing percentChange attribute reads as 0.
     */
    @Attribute(required = false) private int percentChange;
    @Attribute(required = false) private String changeDirection;

    public String getPreviousPrice() { return previousPrice; }
    public int getPercentChange() { return percentChange; }
    public String getChangeDirection() { return changeDirection; }
}
