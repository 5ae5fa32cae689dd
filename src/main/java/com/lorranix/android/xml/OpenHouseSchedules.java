/*
 * Holds one open-house entry as text attributes: type, start and end times, a display string and
 * remarks. The times stay strings, so any date parsing is left to callers.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** One open-house time ("yyyy-MM-dd HH:mm"); type "B" is a broker open house. */
@Root(strict = false)
public class OpenHouseSchedules {
    @Attribute(required = false) private String type;
    @Attribute(required = false) private String startTime;
    @Attribute(required = false) private String endTime;
    @Attribute(required = false) private String display;
    @Attribute(required = false) private String remarks;

    public String getType() { return type; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }
    public String getDisplay() { return display; }
    public String getRemarks() { return remarks; }
}
