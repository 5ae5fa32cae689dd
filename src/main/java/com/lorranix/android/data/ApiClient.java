/*
 * Singleton client of the listing server. Each action is a GET built from "Name.action?query": get
 * inserts the session, parses the XML reply with Simple XML and records the error text in
 * AppConfig, returning null on any failure. The shared criteria map collects search filters from
 * the screens. search, setSearchName and saveSearch read or change it along with searchType, so
 * the last search's type and filters carry over to a later save. The config reply is fetched once
 * and cached, and the default theme is rebuilt from it.
 */
package com.lorranix.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lorranix.android.model.ListingResults;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Response;

import org.simpleframework.xml.core.Persister;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Client of the listing server. Requests block the calling (background) thread, except
 * requestAsync, and leave AppConfig's error message set on failure, empty on success. It also
 * holds the criteria of the current search.
 */
public class ApiClient {
    /** Gives a search the device location it starts from. */
    public interface SearchListener {
        Location getSearchLocation();
    }

    /** The account of the session; the register id is the logged-in user name, null for a guest. */
    public static class Credentials {
        private String registerId;

        public String getRegisterId() { return registerId; }
    }

    /**
     * One instance, one HTTP client and one credentials object serve the whole app, so criteria
     * set on one screen are seen by the next.
     */
    private static final ApiClient instance = new ApiClient();
    private static final OkHttpClient client = new OkHttpClient();
    private static final Credentials credentials = new Credentials();
    private static Response config;
    private static ThemeConfig defaultTheme;
    /**
     * Insertion-ordered, so query strings list criteria in the order they were first set; setting
     * a key again keeps its place.
     */
    private final Map<String, String> criteria = new LinkedHashMap<>();
    /**
     * Kept only for getPolygon; the server gets the criteria string.
     */
    private List<LatLng> polygon;
    /**
     * Type of the last search, or 7 after setSearchName; saveSearch sends it.
     */
    private int searchType;

    public static ApiClient getInstance() { return instance; }
    public static OkHttpClient getClient() { return client; }
    public static Credentials getCredentials() { return credentials; }

    /**
     * Null until the config reply has loaded.
     */
    static BrandingInfo appBrand() { return config != null ? config.getBrinfo() : null; }

    /** The app theme of the config reply; built-in colours until that reply is loaded. */
    public static ThemeConfig getDefaultTheme() {
        // Built lazily; getConfigResponse replaces it once the reply arrives.
        if (defaultTheme == null) defaultTheme = new ThemeConfig(appBrand());
        return defaultTheme;
    }

    /** The config reply (branding, menu, settings), fetched on the first call and then kept; null on failure. */
    public synchronized Response getConfigResponse() {
        if (config == null) {
            config = get("Config.action?");
            if (config != null) {
                defaultTheme = new ThemeConfig(config.getBrinfo());
                AppConfig.brandName = config.getBrinfo().getName();
            }
        }
        return config;
    }

    public String getSession() { return AppConfig.sessionId; }

    /** The refine reply (countries, provinces, cities); an empty reply on failure. */
    public Response fetchRefineSettings(String appId) {
        Response r = get("RefineSettings.action?sigapp=" + Uri.encode(appId));
        // A failed fetch returns an empty Response rather than null, so callers need no null
        // check; the error stays in AppConfig.
        return r != null ? r : new Response();
    }

    /** GETs a full URL; the callback runs on a worker thread. */
    public void requestAsync(Context ctx, CharSequence url, Callback callback) {
        call(url.toString()).enqueue(callback);
    }

    /**
     * Runs a search and appends its rows from index start to results. Types: 16 near the
     * listener's location, 8 within the bounds, 13 and 14 within the polygon, 7 the saved search
     * of setSearchName; every type applies the criteria (type 16 drops the place criteria of an
     * earlier address or country search first), and a known location adds distances.
     */
    public void search(int type, int start, ListingResults results, SearchListener listener) {
        // The type is kept so a later saveSearch saves this type with the same criteria.
        searchType = type;
        if (type == 16) criteria.keySet().removeAll(List.of("address", "zip", "country", "state", "city"));
        Location l = listener != null ? listener.getSearchLocation() : null;
        // Coordinates are added only when a location is known: 45.5 and -73.6 give
        // "&lat=45.5&lon=-73.6". Without one the search runs on the criteria alone.
        String where = l != null ? "&lat=" + l.getLatitude() + "&lon=" + l.getLongitude() : "";
        results.load(type, "Search.action?type=" + type + query(criteria) + where, start);
    }

    /** Sets a criterion of the searches: minPrice, maxPrice, beds, baths, address, city, state, zip or sort (an index of the sort orders). */
    public void setCriteria(String key, String value) { criteria.put(key, value); }
    public String getCriteria(String key) { return criteria.get(key); }
    public void removeCriteria(String key) { criteria.remove(key); }
    public void setApplicationType(String type) { criteria.put("applicationType", type); }

    /** Makes the saved search of that name the current search (type 7). */
    public void setSearchName(String name) {
        criteria.put("searchName", name);
        // Overrides the type of the last search, so a following saveSearch records type 7.
        searchType = 7;
    }

    /** The map area of type 8 searches, between two corners. */
    public void setBounds(double lat1, double lon1, double lat2, double lon2) {
        // The corners join in order: 1.0, 2.0, 3.0, 4.0 give "1.0,2.0,3.0,4.0".
        criteria.put("bounds", lat1 + "," + lon1 + "," + lat2 + "," + lon2);
    }

    /** The drawn area of type 13 and 14 searches. */
    public void setPolygon(List<LatLng> points) {
        polygon = points;
        StringBuilder s = new StringBuilder();
        // Points join as "lat,lon" separated by ";": (1.5, 2.5) and (3.0, 4.0) give
        // "1.5,2.5;3.0,4.0", and an empty list gives "".
        for (LatLng p : points) s.append(s.length() > 0 ? ";" : "").append(p.latitude).append(',').append(p.longitude);
        criteria.put("polygon", s.toString());
    }

    public List<LatLng> getPolygon() { return polygon; }

    /** Logs in; on success keeps the session, account type and user name. */
    public boolean login(String user, String password) {
        Response r = get("Login.action?user=" + Uri.encode(user) + "&password=" + Uri.encode(password));
        // get returns null on any failure and has already set the error message.
        if (r == null) return false;
        AppConfig.sessionId = r.getSession();
        AppConfig.accountType = r.getAccountType();
        // Stored only after a successful reply, so a failed login keeps the previous user.
        credentials.registerId = user;
        return true;
    }

    /** The session's saved properties and searches; null on failure. */
    public Response fetchSavedData() { return get("SavedData.action?"); }

    /** Saves a listing under a name, replacing one of that name; the server's message, null on failure. */
    public String saveFavorite(String propertyId, String name, Map<String, String> params) {
        Response r = get("SaveProperty.action?propId=" + Uri.encode(propertyId) + "&name=" + Uri.encode(name) + query(params));
        return r != null ? r.getMessage() : null;
    }

    /**
     * Saves the current search (its type and criteria) under a name, with notifications on or off.
     * With renamed (the editor's saved search), that saved search is renamed and updated instead.
     * Returns the server's message, null on failure.
     */
    public String saveSearch(String name, boolean notify, String renamed) {
        // The criteria come before name and notify; rename is added only when renamed is set.
        Response r = get("SaveSearch.action?type=" + searchType + query(criteria) + "&name=" + Uri.encode(name) + "&notify=" + notify
                + (renamed != null ? "&rename=" + Uri.encode(renamed) : ""));
        return r != null ? r.getMessage() : null;
    }

    /** Deletes a saved property; the server's message or the error. */
    public String deleteListing(String name, String applicationType) {
        return delete("DeleteProperty.action?", name, applicationType);
    }

    /** Deletes a saved search; the server's message or the error. */
    public String deleteSearch(String name, String applicationType) {
        return delete("DeleteSearch.action?", name, applicationType);
    }

    private String delete(String action, String name, String applicationType) {
        Response r = get(action + "name=" + Uri.encode(name) + "&applicationType=" + Uri.encode(applicationType));
        // Unlike the save calls, a failure returns the error text instead of null, so the caller
        // always has something to show.
        return r != null ? r.getMessage() : AppConfig.getErrorMessage();
    }

    /** The share text and link of a listing (type "O": an open house); null on failure. */
    public Response fetchResponse(String listingId, String type, String accountId) {
        return get("Share.action?id=" + Uri.encode(listingId) + "&type=" + type + "&accountId=" + Uri.encode(accountId));
    }

    /** GETs a request ("Name.action?query") in the session and parses the reply; null on failure. */
    public Response get(String request) {
        // The request must hold a '?', because the session goes between the action name and the
        // query. "Login.action?user=a" with session S becomes the base URL plus
        // "Login.action;jsessionid=S?user=a". Without a '?', substring throws and the catch
        // returns null.
        int q = request.indexOf('?');
        String session = AppConfig.sessionId != null ? ";jsessionid=" + AppConfig.sessionId : "";
        try (okhttp3.Response reply = call(AppConfig.baseUrl + request.substring(0, q) + session + request.substring(q)).execute()) {
            // The body is parsed before the status is checked, so a failing reply that carries a
            // readable error yields that error. A body that is not XML ends in the catch.
            Response r = new Persister().read(Response.class, reply.body().string());
            // An error field from the server wins. Otherwise a status outside 200-299 gives
            // "Server error" plus the code, such as "Server error 503", and an empty string means
            // success.
            String error = r.getError() != null ? r.getError() : reply.isSuccessful() ? "" : "Server error " + reply.code();
            AppConfig.setErrorMessage(error);
            // Every call overwrites the error message, so a success clears the last failure.
            return error.isEmpty() ? r : null;
        } catch (Exception e) {
            // Covers network failures, unparsable bodies and a missing body alike.
            Log.w("ApiClient", request, e);
            AppConfig.setErrorMessage("Server request failed: " + e.getMessage());
            return null;
        }
    }

    /** Downloads an image; null on failure. */
    public Bitmap loadBitmap(String url) {
        try (okhttp3.Response reply = call(url).execute()) {
            byte[] bytes = reply.body().bytes();
            // The bytes are read first and decoded only on a 2xx reply; decodeByteArray itself
            // returns null for data it can't decode.
            return reply.isSuccessful() ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Call call(String url) { return client.newCall(new Request.Builder().url(url).build()); }

    /**
     * Builds "&key=value" pairs in the map's order, with values encoded and keys as given:
     * {minPrice=100, city=New York} gives "&minPrice=100&city=New%20York". Null or empty params
     * give "".
     */
    private static String query(Map<String, String> params) {
        StringBuilder q = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) q.append('&').append(e.getKey()).append('=').append(Uri.encode(e.getValue()));
        }
        return q.toString();
    }
}
