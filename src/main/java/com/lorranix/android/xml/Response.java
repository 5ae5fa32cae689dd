/*
 * Maps the root response element that every reply shares. Each attribute and child is optional,
 * and non-strict parsing skips unknown ones, so one class holds config, branding, menu,
 * saved-data, refine and listing-page replies alike. Every part a reply leaves out stays null, so
 * the getters that return non-null show which kind of reply arrived, and a non-null error marks a
 * refusal.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of every server reply. A refused request carries an error text; a page of listings carries
 * the total row count and the start index of its rows, with a summary, image and disclaimer.
 */
@Root(name = "response", strict = false)
public class Response {
    @Attribute(required = false) private String error;
    @Attribute(required = false) private String message;
    @Attribute(required = false) private String session;
    @Attribute(required = false) private String accountType;
    @Attribute(required = false) private String summary;
    /**
     * An int, so an absent total reads as 0 rather than null, the same as a page with no rows.
     */
    @Attribute(required = false) private int total;
    @Element(required = false) private BrandingInfo brinfo;
    @Element(required = false) private MainMenu mainMenu;
    @Element(required = false) private Settings settings;
    @Element(required = false) private SavedData saveddata;
    @Element(required = false) private Share share;
    @Element(required = false) private RefineSettings refineSettings;
    @Element(required = false) private Image image;
    @Element(required = false) private Disclaimer disclaimer;
    /**
     * Property elements sit directly under the root without a wrapper; the list starts empty, so a
     * reply without listings yields an empty list instead of null.
     */
    @ElementList(inline = true, entry = "property", required = false) private List<Property> properties = new ArrayList<>();

    public String getError() { return error; }
    public String getMessage() { return message; }
    public String getSession() { return session; }
    public String getAccountType() { return accountType; }
    public String getSummary() { return summary; }
    public int getTotal() { return total; }
    public BrandingInfo getBrinfo() { return brinfo; }
    public MainMenu getMainMenu() { return mainMenu; }
    public Settings getSettings() { return settings; }
    public SavedData getSaveddata() { return saveddata; }
    public Share getShare() { return share; }
    public RefineSettings getRefineSettings() { return refineSettings; }
    public Image getImage() { return image; }
    public Disclaimer getDisclaimer() { return disclaimer; }
    public List<Property> getProperties() { return properties; }
}
