/*
 * Holds the setting elements listed directly under the settings element and answers lookups by
 * name with a linear scan.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/** App settings of the config reply, looked up by name. */
@Root(strict = false)
public class Settings {
    @ElementList(inline = true, entry = "setting", required = false) private List<Setting> settings;

    /** The value of the first setting with this name, or null when there is none. */
    public String getValue(String key) {
        // With no setting elements the list is null, so every lookup returns null.
        if (settings != null) {
            for (Setting s : settings) {
                // key must not be null; the first match wins, so a duplicate name further down the
                // list is never read.
                if (key.equals(s.getName())) return s.getValue();
            }
        }
        return null;
    }
}
