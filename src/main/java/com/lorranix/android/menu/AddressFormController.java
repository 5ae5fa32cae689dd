/*
 * Drives the address-entry area of a host activity. As the address text changes it swaps the clear
 * button with the GPS locator and the search button with voice input. It also lets the user pick a
 * country, then a province or state, then a city, through a chain of modal dialogs. onCountryClick
 * fetches the country data in the background on first use and reuses it afterwards; initCountries
 * then chooses a country list and opens the country dialog. Every choice is written into the
 * shared countrySelections map. The city spinner's tag records which list to reopen when the
 * spinner is touched.
 */
package com.lorranix.android.menu;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.data.ApiClient;
import com.lorranix.android.data.ThemeConfig;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchTask;
import com.lorranix.android.util.AppUtils;
import com.lorranix.android.util.FilterableAdapter;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddressFormController {

    /**
     * Country data from the server; null until the first background fetch in onCountryClick sets
     * it, after which later clicks skip the fetch.
     */
    protected RefineSettings refineSettings;

    ApiClient apiClient = null;

    BaseActivity host;

    /**
     * Taken once in the constructor and used only as the log tag for unexpected spinner tags.
     */
    private final String hostClassName;

    private ThemeConfig theme;

    /**
     * Code of the country last picked in the country dialog; "US" or null selects free-text mode,
     * and any other value selects spinner mode.
     */
    protected String countryCode;

    /**
     * Name of the selected country's province/state list, set only when that list has at least one
     * entry.
     */
    protected String provinceName;

    /**
     * Assigned in initCountries; the country dialog's rows read its display density, so it must be
     * set before those rows are drawn.
     */
    Resources resources;

    /**
     * Implemented by the host to run a search; the editor-action path calls it with a null view.
     */
    public interface SearchListener {
        public void onSearch(View v);
    }

    SearchListener searchListener;

    /**
     * Static, so every instance writes to the map passed to the most recent constructor; keys are
     * country or province list names and "city", values are codes or the chosen city text.
     */
    public static Map<String,String> countrySelections;


    /**
     * Lookups go through the host's current layout, so views are resolved on each call rather than
     * cached here; the theme is read once and supplies the city dialog's colors.
     */
    public AddressFormController(BaseActivity host, ApiClient apiClient,
    		Map<String,String> countrySelections, SearchListener searchListener) {
        hostClassName = host.getClass().getName();
        this.host = host;
        this.apiClient = apiClient;
        this.countrySelections = countrySelections;
        this.theme = ApiClient.getDefaultTheme();
        this.searchListener = searchListener;
    }


    /**
     * Opens "flags/" plus fileName from the app assets, so a code "FR" arrives as "fr.png"; a
     * missing or unreadable asset prints the IOException and yields null, and callers hide or
     * clear the flag on null.
     */
    private Bitmap loadFlag(String fileName) {
        Bitmap bitmap = null;
        AssetManager assetManager = getHostAssets();
        InputStream istr;
        try {
            istr = assetManager.open("flags/"+fileName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private View findView(int id) {
        return host.findViewById(id);
    }

    private Resources getHostResources() {
        return host.getResources();
    }

    private AssetManager getHostAssets() {
        return host.getAssets();
    }

    /**
     * Must run after the host has set its layout, because every listener below looks its views up
     * by id.
     */
    public void setupViews() {
        Button search = (Button) findView(AppResources.Id.search);

        final EditText addressField = (EditText) findView(AppResources.Id.addressField);

        addressField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Any text shows the clear button in place of the GPS locator; emptying the field
                // restores the locator.
                if(s.length()>0){
                    findView(AppResources.Id.ClearAddr).setVisibility(View.VISIBLE);
                    findView(AppResources.Id.GPSLocator).setVisibility(View.GONE);
                }
                else{
                    findView(AppResources.Id.ClearAddr).setVisibility(View.GONE);
                    findView(AppResources.Id.GPSLocator).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // When the text empties, voice input comes back only if the address field is still
                // shown; in spinner mode the field is GONE and the search button stays visible.
                if (s != null && s.length() > 0) {
                    findView(AppResources.Id.search).setVisibility(View.VISIBLE);
                    findView(AppResources.Id.voiceReco).setVisibility(View.GONE);
                }
                else if (addressField.getVisibility() != View.GONE){
                    findView(AppResources.Id.search).setVisibility(
                            View.GONE);
                    findView(AppResources.Id.voiceReco).setVisibility(
                            View.VISIBLE);
                }
            }
        });


        addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Both a hardware Enter key (once, on key down) and the keyboard's search action
                // start a search; the listener gets a null view.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN)
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {

                    searchListener.onSearch(null);

                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs after the search.
                return false;
            }
        });

        // Boolean.parseBoolean gives false for null or anything but "true" in any case, so the
        // country button is hidden unless the setting is exactly true.
        boolean isInternational = Boolean.parseBoolean(AppUtils.settings.getValue("INTERNATIONAL_APP"));
        View countrySelectionButton = findView(AppResources.Id.countrySelect);
        countrySelectionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCountryClick();
            }
        });
        countrySelectionButton.setVisibility(isInternational ? View.VISIBLE
                : View.GONE);

    }

    /**
     * A null list clears the city spinner's adapter and shows nothing. Otherwise a non-cancelable
     * list dialog opens; picking a province stores its code under the list's name and chains
     * straight into the city dialog for that province.
     */
    protected void showProvinceDialog(final ProvinceStateList provinceStateList) {
        if (provinceStateList == null) {
            final Spinner citySpinner = (Spinner) findView(AppResources.Id.citySpinner);
            citySpinner.setAdapter(null);
            return;
        }
        final Builder dialog = new Builder(host).setCancelable(false);
        // The title joins the localized "select" text and the list label with a space, for example
        // "Select" and "State" give "Select State".
        dialog.setTitle(host.getString(AppResources.StringRes.select_str) + " " + provinceStateList.getLabel());
        final Spinner citySpinner = (Spinner) findView(AppResources.Id.citySpinner);
        dialog.setInverseBackgroundForced(true);
        dialog.setNegativeButton(host.getString(AppResources.StringRes.cancel_str),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Cancelling re-enables the spinner and leaves it showing only the
                        // select-province placeholder.
                        citySpinner.setEnabled(true);
                        List<String> placeholder = new ArrayList<String>();
                        placeholder.add(host.getString(AppResources.StringRes.select_province));
                        FilterableAdapter adapter = new FilterableAdapter(host,
                                placeholder);
                        citySpinner.setAdapter(adapter);
                    }
                });

        final List<ProvienceState> provinces = provinceStateList.getProvienceList();
        ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(
                host, android.R.layout.select_dialog_item,
                android.R.id.text1, provinces) {
            // Row text comes from getName rather than the adapter's default toString of each
            // ProvienceState.
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView text = (TextView) row.findViewById(android.R.id.text1);
                text.setText(provinces.get(position).getName());
                return row;
            }
        };

        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                countrySelections.put(provinceStateList.getName(), provinces.get(which).getCode());
                dialog.dismiss();
                // A province without a city list reaches showCityDialog with null, which returns
                // without a dialog.
                showCityDialog(provinces.get(which).getCityList());
            }
        });

        dialog.create().show();
    }

    /**
     * Shows each country with its flag. Picking one stores its code under the list's name and
     * updates the country button's image. It then switches the form to free-text mode for "US" and
     * to spinner mode for every other code.
     */
    public void showCountryDialog(String title, final CountryList countries) {
        final List<Country> countryList = countries.getCountryList();
        Builder dialog = new Builder(host)
                .setCancelable(false);
        dialog.setTitle(title);
        dialog.setInverseBackgroundForced(true);
        dialog.setNegativeButton(host.getString(AppResources.StringRes.cancel_str), null);
        dialog.setAdapter(new ArrayAdapter<Country>(host,
                android.R.layout.select_dialog_item, android.R.id.text1,
                countryList) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView text = (TextView) row.findViewById(android.R.id.text1);
                text.setText(countryList.get(position).getName());
                // The flag is loaded and decoded again each time a row is drawn; a missing flag
                // clears any drawable left on a recycled row.
                String fileName = countryList.get(position).getCode() + ".png";
                Bitmap bitmap = loadFlag(fileName.toLowerCase());
                if (bitmap != null) {
                    Drawable d = new BitmapDrawable(getHostResources(), bitmap);
                    // setCompoundDrawables draws using the drawable's own bounds, so they are set
                    // here to a 60dp square.
                    d.setBounds(0, 0, AppUtils.dpToPx(60.0F), AppUtils.dpToPx(60.0F));
                    text.setCompoundDrawables(d, null, null, null);
                } else {
                    text.setCompoundDrawables(null, null, null, null);
                }
                // 25dp converted to pixels and rounded: density 2.0 gives 50 + 0.5, which
                // truncates to 50.
                text.setCompoundDrawablePadding((int) (25*resources.getDisplayMetrics().density+0.5f));
                return row;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                countryCode = countryList.get(which).getCode();
                countrySelections.put(countries.getName(),countryCode);
                ImageView countrySelectButton = (ImageView) findView(AppResources.Id.countrySelect);
                String fileName = countryList.get(which).getCode() + ".png";
                Bitmap bitmap = loadFlag(fileName.toLowerCase());
                if (bitmap != null) {
                    countrySelectButton.setImageBitmap(Bitmap.createScaledBitmap(
                            bitmap, AppUtils.dpToPx(60.0F),
                            AppUtils.dpToPx(60.0F), true));
                    countrySelectButton.setVisibility(View.VISIBLE);
                } else {
                    countrySelectButton.setVisibility(View.INVISIBLE);
                }
                dialog.dismiss();
                // Spinner mode hides the address field and forces search on. A non-empty province
                // list takes precedence over the city list, and the spinner's tag is set so
                // touching it reopens the same list. A country with neither list leaves the
                // spinner as it was.
                if (countryCode!=null && !"US".equals(countryCode)) {
                    findView(AppResources.Id.search).setVisibility(View.VISIBLE);
                    findView(AppResources.Id.voiceReco).setVisibility(View.GONE);
                    findView(AppResources.Id.addressField).setVisibility(
                            View.GONE);
                    ProvinceStateList pslist = countryList
                            .get(which).getProvinceStateList();
                    List<String> cityList = countryList.get(which).getCityList();
                    if (pslist != null && pslist.getProvienceList().size() > 0) {
                        provinceName = pslist.getName();
                        showProvinceDialog(pslist);
                        View spinner = findView(AppResources.Id.citySpinner);
                        spinner.setVisibility(View.VISIBLE);
                        spinner.setTag(countryList.get(which).getProvinceStateList());
                    } else if (cityList!=null && cityList.size() > 0) {
                        showCityDialog(cityList);
                        View spinner = findView(AppResources.Id.citySpinner);
                        spinner.setVisibility(View.VISIBLE);
                        spinner.setTag(cityList);
                    }
                } else {
                    // Free-text mode empties and shows the address field and hides the spinner,
                    // with voice input shown because the text is empty.
                    TextView v = (TextView) findView(AppResources.Id.addressField);
                    v.setText("");
                    v.setVisibility(View.VISIBLE);
                    findView(AppResources.Id.citySpinner).setVisibility(
                            View.GONE);
                    findView(AppResources.Id.search).setVisibility(View.GONE);
                    findView(AppResources.Id.voiceReco).setVisibility(View.VISIBLE);
                }
            }
        });

        dialog.create().show();
    }

    /**
     * Opens a searchable, non-cancelable city picker; a null list does nothing. One adapter backs
     * both the dialog's list and the city spinner, so filtering and positions stay in step between
     * them.
     */
    protected void showCityDialog(List<String> cityList) {
        if (cityList == null) {
            return;
        }
        Builder dialog = new Builder(host).setCancelable(false);
        View dialogView = View.inflate(host,
                AppResources.Layout.city_list_dialague, null);
        final ListView dataListView = (ListView) dialogView
                .findViewById(AppResources.Id.list);
        dialogView.findViewById(AppResources.Id.list).
                setBackgroundColor(theme.getBackgroundColor());
        ((TextView)dialogView.findViewById(AppResources.Id.searchBox)).
                setHintTextColor(theme.getHeaderColor());
        // The title bar uses a fixed gray, while the other colors come from the theme.
        dialogView.findViewById(AppResources.Id.titleLayout).
                setBackgroundColor(0xFF9E9E9E);
        ((TextView)dialogView.findViewById(AppResources.Id.title)).
                setTextColor(theme.getHeaderTextColor());
        ((TextView)dialogView.findViewById(AppResources.Id.title)).
                setTypeface(null,Typeface.BOLD);
        dataListView.setCacheColorHint(Color.TRANSPARENT);
        dataListView.setBackgroundColor(Color.WHITE);
        // The copy keeps the caller's list unchanged; the placeholder goes at index 0, so
        // ["A","B"] becomes [select-city text, "A", "B"].
        ArrayList<String> temp = new ArrayList<String>(cityList);
        temp.add(0, host.getString(AppResources.StringRes.select_city));
        final FilterableAdapter adapter = new FilterableAdapter(host, temp);
        EditText ed = (EditText) dialogView.findViewById(AppResources.Id.searchBox);
        ed.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The query is upper-cased before it reaches FilterableAdapter's filter.
                adapter.getFilter().filter(s.toString().toUpperCase());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ed.setSingleLine();
        ed.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        final Spinner citySpinner = (Spinner) findView(AppResources.Id.citySpinner);
        dialog.setInverseBackgroundForced(true);
        dialog.setNegativeButton(host.getString(AppResources.StringRes.cancel_str),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        citySpinner.setEnabled(true);
                    }
                });
        citySpinner.setAdapter(adapter);
        // The tag lets a later touch on the spinner reopen this same city list.
        citySpinner.setTag(cityList);
        dataListView.setAdapter(adapter);
        dialog.setView(dialogView);
        final AlertDialog datalistDialog = dialog.create();
        dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View row,
                                    int position, long arg3) {
                datalistDialog.dismiss();
                // The list and the spinner share one adapter, so the clicked position selects the
                // same item in the spinner.
                citySpinner.setSelection(position);
                String citySelection = citySpinner.getSelectedItem().toString();
                // Choosing the placeholder stores nothing, and any earlier "city" entry stays in
                // the map.
                if (!host.getString(AppResources.StringRes.select_city).equals(citySelection)) {
                    countrySelections.put("city", citySelection);
                }

            }
        });

        datalistDialog.show();
        // let the search box in the dialog take focus and show the soft keyboard
        datalistDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Also asks for the soft keyboard to be shown as soon as the dialog appears.
        datalistDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Picks the country list to offer and opens the country dialog. It does nothing when the
     * settings, the chosen list, or its countries are missing, and in that case the spinner
     * listeners are not attached either.
     */
    protected void initCountries() {
        resources = getHostResources();
        if(refineSettings==null){
            return;
        }
        List<CountryList> countryListList = refineSettings.getCountryList();
        CountryList countryList = null;
        // The first list is the default, but the first list whose application type is "FOR_SALE"
        // in any case replaces it.
        if(countryListList!=null && countryListList.size()>0){
            countryList = countryListList.get(0);
        }
        if(countryListList!=null){
            for(CountryList list:countryListList){
                if("FOR_SALE".equalsIgnoreCase(list.getApplicationType())){
                    countryList = list;
                    break;
                }
            }
        }

        List<Country> countries = null;
        if(countryList!=null){
            countries = countryList.getCountryList();
        }
        if(countries==null){
            return;
        }
        // The touch listener, not the spinner's own dropdown, decides what opens when the spinner
        // is pressed.
        findView(AppResources.Id.citySpinner).setOnTouchListener(
                new CitySpinnerTouchListener());
        ((Spinner) findView(AppResources.Id.citySpinner)).
                setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View view,
                                               int arg2, long arg3) {
                        // The first child is the selected item's view; its text turns white and
                        // search replaces voice input. It may be null before layout, which skips
                        // both changes.
                        TextView tv = (TextView) arg0.getChildAt(0);
                        if (tv != null) {
                            tv.setTextColor(Color.WHITE);
                            findView(AppResources.Id.search).setVisibility(View.VISIBLE);
                            findView(AppResources.Id.voiceReco).setVisibility(
                                    View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

        showCountryDialog(resources.
                getString(AppResources.StringRes.select_str) + " " + countryList.getLabel(),
                countryList);

    }

    /**
     * The background step fetches settings only when none are held yet, using the app signature;
     * onFinished then runs initCountries whether or not the fetch produced settings.
     */
    public void onCountryClick(){
        new SearchTask(host, 1,host.getString(
                AppResources.StringRes.loading_countries)) {

            @Override
            protected void runInBackground() {
                if(refineSettings==null){
                    refineSettings = apiClient.fetchRefineSettings(AppUtils.getAppSignature(host)).getRefineSettings();
                }
            }

            @Override
            protected void onFinished() {
                initCountries();
            }
        }.start();
    }

    /**
     * On press, the spinner's tag chooses the action. A ProvinceStateList, checked first, reopens
     * the province dialog, and any other List reopens the city dialog. A null tag restarts the
     * country flow. Each handled case consumes the event so the spinner's own dropdown stays
     * closed.
     */
    private class CitySpinnerTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Object tag = v.getTag();
                if(tag instanceof ProvinceStateList){
                    showProvinceDialog((ProvinceStateList) tag);
                    return true;
                }else if(tag instanceof List<?>){
                    showCityDialog((List<String>) v.getTag());
                    return true;
                }
                else if(tag==null){
                    onCountryClick();
                    return true;
                }
                else{
                    // Any other tag is only logged, and the event falls through unconsumed.
                    Log.i(hostClassName, "Un expected Data " + tag);
                }

            }
            // Moves and releases, and unhandled presses, are left to the spinner's default
            // handling.
            return false;
        }
    }


}
