/*
 * Base of the screens that save a listing or a search. onCreate takes the cached object named by
 * the intent and sets listings and the indexes the subclass reads; the subclass then calls
 * initScreen, which sets the layout and has initViews bind it. The checkbox helpers keep the
 * frequency boxes exclusive, colour the checked options with the theme's header colours and enable
 * the options only while the notification toggle is on. The save button flags the favourites as
 * changed before handing over to saveProperty.
 */
package com.lorranix.android.fav;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.model.FeaturedListing;
import com.lorranix.android.model.Listing;
import com.lorranix.android.resources.AppResources.Id;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.CacheManager;
import com.lorranix.android.xml.SavedProperty;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.Response;

/**
 * Base of the save screens. onCreate reads the cached object (extra chacheParam): listings with
 * the extras listingIndex and groupItemIndex, or a SavedProperty ("EditSaveProperty"), whose
 * property is fetched by id into listings at index 0 and whose name becomes saveNameOverride.
 * The subclass then calls initScreen; the layout's save button calls onSave.
 */
public abstract class BaseSaveActivity extends BaseActivity {
    /**
     * The layout must hold all nine ids, since the helpers below use them without null checks.
     */
    private static final int[] FREQUENCY_BOXES = {Id.instantCheckBox, Id.dailyCheckBox, Id.weeklyCheckBox};
    private static final int[] DELIVERY_BOXES = {Id.emailCheckBox, Id.pushCheckBox, Id.textCheckBox};
    private static final int[] TRIGGER_BOXES = {Id.priceChangeCheckBox, Id.openHouseCheckBox, Id.offMarketCheckBox};

    private final int layoutId;
    protected Listing listings;
    /**
     * Stays -1 when the intent names no cached listing or saved property.
     */
    protected int listingIndex = -1;
    /** Index inside the group at listingIndex, -1 when that entry is the listing itself. */
    protected int groupItemIndex = -1;
    /** Shown as the save name instead of the listing's name when set. */
    protected String saveNameOverride;
    protected ApiClient favoritesService;
    /** Extra parameters of a favourite save; none. */
    protected Map<String, String> saveParams;
    protected int checkedBackgroundColor;
    protected int checkedTextColor;

    protected BaseSaveActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    /** Binds the views; initScreen calls it after setting the layout. */
    protected abstract void initViews();

    /** Saves; the save button calls it. */
    protected abstract void saveProperty();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favoritesService = ApiClient.getInstance();
        ThemeConfig theme = ApiClient.getDefaultTheme();
        // Checked options use the default theme's header colours.
        checkedBackgroundColor = theme.getHeaderColor();
        checkedTextColor = theme.getHeaderTextColor();
        Intent intent = getIntent();
        String key = intent.getStringExtra("chacheParam");
        // A missing key or an unknown object leaves listings null and both indexes at -1.
        Object cached = key != null ? CacheManager.getInstance().get(key) : null;
        if (cached instanceof SavedProperty) {
            SavedProperty saved = (SavedProperty) cached;
            saveNameOverride = saved.getName();
            // The fetch runs on another thread, but onCreate waits for it, so the screen is built
            // only after the details load.
            listings = fetchProperty(saved.getProp().getPropId());
            listingIndex = 0;
        } else if (cached instanceof Listing) {
            listings = (Listing) cached;
            listingIndex = intent.getIntExtra("listingIndex", -1);
            groupItemIndex = intent.getIntExtra("groupItemIndex", -1);
        }
    }

    /** The property of that id, fetched as the only child of the result; waits for the fetch off the UI thread. */
    private static Listing fetchProperty(String propId) {
        final FeaturedListing property = new FeaturedListing(false);
        property.setPropertyId(propId);
        Thread fetch = new Thread(property::loadDetails);
        fetch.start();
        try {
            // join blocks the caller until loadDetails returns.
            fetch.join();
        } catch (InterruptedException e) {
            // An interrupt restores the flag and returns the property as far as it has loaded.
            Thread.currentThread().interrupt();
        }
        return property;
    }

    /** Sets the layout and binds it. */
    protected void initScreen() {
        setContentView(layoutId);
        initViews();
    }

    /** The save button: marks the saved items as changed for the screens that list them, then saves. */
    public void onSave(View v) {
        // The flag is set before saving, so it stays set even if the save then fails.
        AppUtils.setFlag(this, "fav_updated_flag");
        saveProperty();
    }

    /** Colours the frequency and delivery boxes: the theme's colours when checked, grey otherwise. */
    protected void updateCheckboxColors() {
        for (int[] boxes : new int[][] {FREQUENCY_BOXES, DELIVERY_BOXES}) {
            for (int id : boxes) {
                CheckBox box = (CheckBox) findViewById(id);
                // Checked boxes take the theme colours, unchecked ones are grey with white text,
                // and the trigger boxes keep their own colours.
                box.setBackgroundColor(box.isChecked() ? checkedBackgroundColor : 0xFF888888);
                box.setTextColor(box.isChecked() ? checkedTextColor : 0xFFFFFFFF);
            }
        }
    }

    /** A checked frequency box unchecks the other frequencies: one frequency at a time. */
    public void onCheckboxClicked(View view) {
        for (int id : FREQUENCY_BOXES) {
            // The id test comes first, so only a frequency box is cast and clicks on other boxes
            // do nothing here. Unchecking a frequency box leaves none checked.
            if (id == view.getId() && ((CheckBox) view).isChecked()) {
                for (int other : FREQUENCY_BOXES) {
                    ((CheckBox) findViewById(other)).setChecked(other == id);
                }
            }
        }
    }

    /**
     * Shows the notification state: a subscription reply (null: none) sets the on/off toggle, and
     * the option boxes are enabled while it is on, also when the user turns it.
     */
    protected void updateNotificationSubscriptionUI(JSONObject subscription) {
        ToggleButton toggle = (ToggleButton) findViewById(Id.notification_on_off);
        if (subscription != null) {
            // A reply without "success" reads as false and turns the toggle off. setChecked may
            // fire the listener from an earlier call, which only repeats the enabling below.
            toggle.setChecked(subscription.optBoolean("success"));
        }
        for (int[] boxes : new int[][] {FREQUENCY_BOXES, DELIVERY_BOXES, TRIGGER_BOXES}) {
            for (int id : boxes) {
                findViewById(id).setEnabled(toggle.isChecked());
            }
        }
        // Setting the listener again replaces the old one. It calls this method with null, so the
        // user's turn re-applies the enabled state without touching the toggle.
        toggle.setOnCheckedChangeListener((button, on) -> updateNotificationSubscriptionUI(null));
    }

    /** Shows the reply's message to a subscription request and its state. */
    protected void handleSubscriptionResponse(JSONObject reply, Response response) {
        AppUtils.showMessage(reply.optString("message"), this, response.isSuccessful());
        // Only a 2xx reply changes the toggle and the boxes; any other reply shows its message and
        // leaves them as they are.
        if (response.isSuccessful()) {
            updateNotificationSubscriptionUI(reply);
        }
    }
}
