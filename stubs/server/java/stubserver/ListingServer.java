// Stand-in for the app's listing server: every reply is computed from listings.xml and the request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The listing server the app talks to, on the JDK's HTTP server: config, lead info, refine
 * settings, searches with paging, details, login, saved items per session, share text,
 * notification subscriptions (JSON) and solid-colour PNG images of the asked size (a menu icon
 * carries its item's name).
 */
public final class ListingServer {
    /** A refused request: its HTTP status and message. */
    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final Element data;
    private final String homeScreen;
    private final String base;
    /** Session id to user name. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Saved items by user and kind ("P" properties, "S" searches), each a map of its fields. */
    private final Map<String, List<Map<String, String>>> saved = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private ListingServer(int port, String homeScreen) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ListingServer.class.getResourceAsStream("listings.xml")).getDocumentElement();
        this.homeScreen = homeScreen;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts a server on that port (0: any free port) whose config names HomeScreen8. */
    public static ListingServer start(int port) throws Exception {
        return start(port, "HomeScreen8");
    }

    /** Starts a server on that port whose config names that home screen (HOME_SCREEN setting). */
    public static ListingServer start(int port, String homeScreen) throws Exception {
        return new ListingServer(port, homeScreen);
    }

    /** Arguments: the port (default 8080) and the HOME_SCREEN setting (default HomeScreen8). */
    public static void main(String[] args) throws Exception {
        ListingServer s = new ListingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "HomeScreen8");
        System.out.println("Listing server at " + s.getBaseUrl());
    }

    public String getBaseUrl() { return base; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(1);
        int semi = path.indexOf(';');
        String action = semi < 0 ? path : path.substring(0, semi);
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (semi >= 0) q.putAll(params(path.substring(semi + 1)));
        String user = sessions.get(q.getOrDefault("jsessionid", ""));
        String type = "text/xml; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            if (action.contains("/") && !action.equals("notification/subscription")) {
                // A folder this server does not serve: the web server's own error page, which is no XML.
                status = 404;
                type = "text/html";
                body = "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1><hr></body></html>".getBytes(StandardCharsets.UTF_8);
            } else if (action.equals("img") || action.equals("Wedge")) {
                String color = action.equals("img") ? q.get("color") : colors(byId("brand", q.get("b"))).get("header").substring(1);
                body = png(num(q, "width", 100), num(q, "height", num(q, "width", 100)), color, q.get("text"));
                type = "image/png";
            } else if (action.equals("notification/subscription")) {
                type = "application/json";
                String key = ex.getRequestHeaders().getFirst("X-LORRANIX-API-KEY"), tgt = ex.getRequestHeaders().getFirst("X-LORRANIX-TGT");
                if (key == null || key.isEmpty()) throw new Refused(401, "An API key is needed");
                String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = subscribe(json, sessions.get(tgt != null ? tgt : "")).getBytes(StandardCharsets.UTF_8);
            } else {
                body = reply(action, q, user).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = e instanceof Refused ? ((Refused) e).status : 400;
            String message = e instanceof Refused ? e.getMessage() : "Bad request: " + e;
            body = (type.startsWith("application/json") ? "{\"success\":false,\"message\":\"" + message + "\"}"
                    : "<response error=\"" + esc(message) + "\"/>").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String reply(String action, Map<String, String> q, String user) {
        StringBuilder x = new StringBuilder("<response");
        switch (action) {
            case "Config.action":
                x.append('>');
                brinfo(x, appBrand(), null);
                x.append("<mainMenu><menu>");
                for (Element m : all(data, "item")) {
                    String seg = a(m, "segment");
                    open(x, "menuItem", "name", a(m, "name"), "screen", a(m, "screen"), "segment", seg);
                    el(x, seg.equals("1") ? "icon" : "image", "url", img("icon-" + a(m, "icon"), null) + "&" + query(Map.of("text", a(m, "name"))), "width", 96, "height", 96, "lastModifed", a(data, "updated"));
                    x.append("</menuItem>");
                }
                x.append("</menu></mainMenu><settings>");
                el(x, "setting", "name", "HOME_SCREEN", "value", homeScreen);
                for (Element s : all(data, "setting")) el(x, "setting", "name", a(s, "name"), "value", a(s, "value"));
                x.append("</settings>");
                break;
            case "GetLeadInfo.action":
                if (q.get("latitude") == null || q.get("longitude") == null) throw new Refused(400, "A latitude and longitude are needed");
                double[] at = {Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))};
                Element agent = all(data, "agent").stream().min(Comparator.comparingDouble(e -> km(at, e))).get();
                x.append('>');
                brinfo(x, byId("brand", a(agent, "brand")), agent);
                break;
            case "RefineSettings.action":
                x.append("><refineSettings>");
                String def = all(data, "country").stream().filter(c -> "true".equals(a(c, "default"))).findFirst().map(c -> a(c, "code")).orElse(null);
                open(x, "countryList", "name", "country", "label", "Country", "applicationType", "FOR_SALE", "defaultCode", def);
                for (Element c : all(data, "country")) {
                    open(x, "country", "code", a(c, "code"), "name", a(c, "name"));
                    open(x, "provinceStateList", "name", "state", "label", a(c, "label"));
                    for (Element s : all(c, "state")) {
                        open(x, "provienceState", "code", a(s, "code"), "name", a(s, "name"));
                        for (Element city : all(s, "city")) x.append("<city>").append(esc(a(city, "name"))).append("</city>");
                        x.append("</provienceState>");
                    }
                    x.append("</provinceStateList></country>");
                }
                x.append("</countryList></refineSettings>");
                break;
            case "Search.action":
                search(x, q, user);
                break;
            case "Details.action":
                List<Element> ls = new ArrayList<>();
                String title;
                if (q.containsKey("propId")) {
                    ls.add(listing(q.get("propId")));
                    title = v(ls.get(0), "street");
                } else {
                    Element place = byId("place", q.get("place"));
                    if (place == null) throw new Refused(404, "No place " + q.get("place"));
                    for (Element l : all(data, "listing")) if (a(place, "id").equals(a(l, "place"))) ls.add(l);
                    title = a(place, "name");
                }
                page(x, q, new ArrayList<>(ls), title + " (" + ls.size() + ")", null);
                break;
            case "Login.action":
                Element u = byId("user", q.get("user"), "name");
                if (u == null || !a(u, "password").equals(q.get("password"))) throw new Refused(401, "Invalid user name or password");
                String session = "S" + ids.incrementAndGet() + Long.toHexString(System.nanoTime());
                sessions.put(session, a(u, "name"));
                attrs(x, "session", session, "accountType", a(u, "type")).append('>');
                break;
            case "SavedData.action":
                x.append("><saveddata>");
                for (Map<String, String> p : saved(user, "P")) {
                    Element l = listing(p.get("propId"));
                    open(x, "savedProperty", "name", p.get("name"), "applicationType", p.get("applicationType"));
                    el(x, "image", "url", img("photo-" + a(l, "id"), null), "width", 640, "height", 480, "lastModifed", a(data, "updated"));
                    el(x, "notificationSettings", "active", p.get("notify"));
                    property(x, "prop", l, null);
                    x.append("</savedProperty>");
                }
                for (Map<String, String> s : saved(user, "S")) {
                    Map<String, String> c = params(s.get("query"));
                    open(x, "savedSearch", "name", s.get("name"), "summary", rows(c, Integer.parseInt(c.get("type")), null).size() + " matches",
                            "searchInfo", describe(c), "applicationType", s.get("applicationType"));
                    el(x, "notificationSettings", "active", s.get("notify"));
                    x.append("</savedSearch>");
                }
                x.append("</saveddata>");
                break;
            case "SaveProperty.action":
                Element l = listing(q.get("propId"));
                String name = required(q, "name");
                List<Map<String, String>> props = saved(user, "P");
                props.removeIf(p -> p.get("propId").equals(a(l, "id")));
                props.add(entry("name", name, "propId", a(l, "id"), "notify", q.getOrDefault("notify", "false"), "applicationType", "FOR_SALE"));
                attrs(x, "message", "Saved " + name).append('>');
                break;
            case "SaveSearch.action":
                String searchName = required(q, "name");
                List<Map<String, String>> searches = saved(user, "S");
                Map<String, String> old = has(q, "rename") ? find(searches, q.get("rename")) : null;
                if (old == null) {
                    Map<String, String> c = "7".equals(q.get("type")) ? savedQuery(user, q.get("searchName")) : new LinkedHashMap<>(q);
                    c.keySet().removeAll(List.of("name", "notify", "searchName", "jsessionid", "rename"));
                    searches.removeIf(s -> s.get("name").equals(searchName));
                    old = entry("query", query(c), "applicationType", q.getOrDefault("applicationType", "FOR_SALE"));
                    searches.add(old);
                }
                old.put("name", searchName);
                old.put("notify", q.getOrDefault("notify", "false"));
                attrs(x, "message", "Saved search " + searchName).append('>');
                break;
            case "DeleteProperty.action":
            case "DeleteSearch.action":
                List<Map<String, String>> items = saved(user, action.startsWith("DeleteP") ? "P" : "S");
                if (!items.remove(find(items, q.get("name")))) throw new Refused(404, "Nothing is saved as " + q.get("name"));
                attrs(x, "message", "Deleted " + q.get("name")).append('>');
                break;
            case "Share.action":
                Element item = listing(q.get("id"));
                String what = "O".equals(q.get("type")) ? "Open house at " : "Take a look at ";
                x.append("><share");
                attrs(x, "message", what + v(item, "street") + ", " + v(item, "city") + ": ", "url", base + "listing/" + a(item, "id") + "?a=" + q.get("accountId"));
                x.append("/>");
                break;
            default:
                throw new Refused(404, "Unknown request " + action);
        }
        return x.append("</response>").toString();
    }

    /** Search rows by type: 16 near lat/lon, 8 within bounds, 13/14 within the polygon, 7 a saved search; sort 0 orders them by price low to high, 1 high to low. */
    private void search(StringBuilder x, Map<String, String> q, String user) {
        int type = Integer.parseInt(q.getOrDefault("type", "0"));
        Map<String, String> c = q;
        String summary = null;
        if (type == 7) {
            c = savedQuery(user, q.get("searchName"));
            summary = "for saved search " + q.get("searchName");
            type = Integer.parseInt(c.get("type"));
        }
        double[] from = q.containsKey("lat") ? new double[]{Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))} : null;
        List<Object> rows = rows(c, type, from);
        if ("0".equals(q.get("sort")) || "1".equals(q.get("sort"))) {
            Comparator<Object> byPrice = Comparator.comparingLong(ListingServer::price);
            rows.sort("1".equals(q.get("sort")) ? byPrice.reversed() : byPrice);
        }
        if (summary == null) {
            summary = type == 16 ? "near you" : type == 8 ? "in the map area" : type == 13 || type == 14 ? "in the drawn area" : "for " + describe(c);
        }
        page(x, q, rows, rows.size() + " results " + summary, from);
    }

    /** Writes one page (start, count) of rows with the result set's branding, image and disclaimer. */
    private void page(StringBuilder x, Map<String, String> q, List<Object> rows, String summary, double[] from) {
        int start = num(q, "start", 0);
        attrs(x, "total", rows.size(), "summary", summary).append('>');
        Element brand = appBrand();
        brinfo(x, brand, null);
        el(x, "image", "url", img("results-" + a(brand, "id"), colors(brand).get("header").substring(1)), "width", 600, "height", 400, "lastModifed", a(data, "updated"));
        disclaimer(x, brand);
        for (Object row : rows.subList(Math.min(start, rows.size()), Math.min(start + num(q, "count", 10), rows.size()))) {
            if (row instanceof Element) {
                property(x, "property", (Element) row, from);
            } else {
                place(x, (List<?>) row, from);
            }
        }
    }

    /** Matching listings as rows: a listing, or a place's matching listings as a list headed by the place; nearest first when from is known. */
    private List<Object> rows(Map<String, String> c, int type, double[] from) {
        Map<String, List<Object>> places = new LinkedHashMap<>();
        List<Object> rows = new ArrayList<>();
        for (Element l : all(data, "listing")) {
            if (!matches(l, c, type)) continue;
            if (a(l, "place") == null) {
                rows.add(l);
            } else {
                places.computeIfAbsent(a(l, "place"), p -> {
                    List<Object> group = new ArrayList<>(List.of(byId("place", p)));
                    rows.add(group);
                    return group;
                }).add(l);
            }
        }
        if (from != null) rows.sort(Comparator.comparingDouble(r -> km(from, r instanceof Element ? (Element) r : (Element) ((List<?>) r).get(0))));
        return rows;
    }

    /** A row's price: a listing's, or the lowest of the place's matching listings. */
    private static long price(Object row) {
        return row instanceof Element ? Long.parseLong(a((Element) row, "price")) : ((List<?>) row).stream().skip(1).mapToLong(ListingServer::price).min().getAsLong();
    }

    private boolean matches(Element l, Map<String, String> c, int type) {
        long price = Long.parseLong(a(l, "price"));
        double lat = Double.parseDouble(v(l, "lat")), lon = Double.parseDouble(v(l, "lon"));
        if (has(c, "minPrice") && price < Double.parseDouble(c.get("minPrice"))) return false;
        if (has(c, "maxPrice") && price > Double.parseDouble(c.get("maxPrice"))) return false;
        if (has(c, "beds") && Double.parseDouble(a(l, "beds")) < Double.parseDouble(c.get("beds"))) return false;
        if (has(c, "baths") && Double.parseDouble(a(l, "baths")) < Double.parseDouble(c.get("baths"))) return false;
        for (String k : new String[]{"city", "state", "zip"}) {
            if (has(c, k) && !c.get(k).equalsIgnoreCase(v(l, k))) return false;
        }
        if (has(c, "country") && all(data, "country").stream().noneMatch(n -> a(n, "code").equalsIgnoreCase(c.get("country"))
                && all(n, "state").stream().anyMatch(s -> a(s, "code").equals(v(l, "state"))))) return false;
        String address = (v(l, "street") + " " + v(l, "city") + " " + v(l, "state") + " " + v(l, "zip")).toUpperCase();
        if (has(c, "address") && !address.contains(c.get("address").toUpperCase())) return false;
        if (has(c, "applicationType") && !c.get("applicationType").equalsIgnoreCase("FOR_SALE")) return false;
        if (type == 8 && has(c, "bounds")) {
            String[] b = c.get("bounds").split(",");
            double la1 = Double.parseDouble(b[0]), lo1 = Double.parseDouble(b[1]), la2 = Double.parseDouble(b[2]), lo2 = Double.parseDouble(b[3]);
            return lat >= Math.min(la1, la2) && lat <= Math.max(la1, la2) && lon >= Math.min(lo1, lo2) && lon <= Math.max(lo1, lo2);
        }
        if ((type == 13 || type == 14) && has(c, "polygon")) {
            String[] pts = c.get("polygon").split(";");
            boolean inside = false;
            for (int i = 0, j = pts.length - 1; i < pts.length; j = i++) {
                String[] p = pts[i].split(","), r = pts[j].split(",");
                double yi = Double.parseDouble(p[0]), xi = Double.parseDouble(p[1]), yj = Double.parseDouble(r[0]), xj = Double.parseDouble(r[1]);
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside;
            }
            return inside;
        }
        return true;
    }

    /** Criteria in words, for a saved search or a criteria search. */
    private static String describe(Map<String, String> c) {
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"address", "city", "state", "zip", "country", "minPrice", "maxPrice", "beds", "baths"}) {
            if (has(c, k)) s.append(s.length() > 0 ? ", " : "").append(k).append(' ').append(c.get(k));
        }
        return s.length() > 0 ? s.toString() : "any listing";
    }

    /** A listing row (tag "property", or "prop" in saved data) with its agent's branding. */
    private void property(StringBuilder x, String tag, Element l, double[] from) {
        Element agent = byId("agent", a(l, "agent")), brand = byId("brand", a(agent, "brand"));
        String id = a(l, "id"), stamp = a(data, "updated");
        long price = Long.parseLong(a(l, "price"));
        open(x, tag, "propId", id, "kind", "L", "street", v(l, "street"), "city", v(l, "city"), "state", v(l, "state"), "zip", v(l, "zip"),
                "lat", v(l, "lat"), "lon", v(l, "lon"), "distance", distance(l, from), "showWatermark", a(l, "restricted"), "unit", a(l, "unit"),
                "restricted", a(l, "restricted"), "applicationType", "FOR_SALE", "description", a(l, "desc"));
        el(x, "image", "url", img("photo-" + id, null), "width", 640, "height", 480, "lastModifed", stamp);
        open(x, "displayAttributes", "displayPrice", money(price), "displayPriceShort", shortMoney(price), "beds", a(l, "beds"), "baths", a(l, "baths"),
                "sqft", String.format(Locale.US, "%,d", Long.parseLong(a(l, "sqft"))), "acres", a(l, "acres"), "listingstatus", a(l, "status"));
        el(x, "listingid", "label", "MLS#", "value", a(l, "mls"));
        x.append("</displayAttributes><indicators>");
        if ("true".equals(a(l, "new"))) el(x, "indicator", "type", "NL", "message", "New Listing");
        if (a(l, "prev") != null) {
            long prev = Long.parseLong(a(l, "prev"));
            open(x, "indicator", "type", "PR", "message", prev > price ? "Price Reduced" : "Price Increased");
            el(x, "pchange", "previousPrice", money(prev), "percentChange", Math.round(Math.abs(prev - price) * 100.0 / prev), "changeDirection", prev > price ? "D" : "U");
            x.append("</indicator>");
        }
        if (a(l, "oh") != null) {
            open(x, "indicator", "type", "OH", "message", "Open House");
            for (String s : a(l, "oh").split(";")) {
                String[] p = (s + " ").split("/");
                el(x, "openHouseSchedules", "type", p[2], "startTime", p[0], "endTime", p[1], "display", when(p[0], p[1]), "remarks", p[3].trim().isEmpty() ? null : p[3].trim());
            }
            x.append("</indicator>");
        }
        x.append("</indicators>");
        el(x, "courtesy", "label", "Listing courtesy of", "value", a(agent, "name") + ", " + a(brand, "name"));
        x.append("<details>");
        disclaimer(x, brand);
        x.append("</details><displayBlocks>");
        el(x, "displayBlock", "label", "Type", "value", a(l, "type"));
        el(x, "displayBlock", "label", "Built", "value", a(l, "year"));
        x.append("</displayBlocks>");
        brinfo(x, brand, agent);
        x.append("</").append(tag).append('>');
    }

    /** A place row: the place, then its matching listings; their price range and count. */
    private void place(StringBuilder x, List<?> group, double[] from) {
        Element p = (Element) group.get(0);
        long min = Long.MAX_VALUE, max = 0;
        for (Object l : group.subList(1, group.size())) {
            long price = Long.parseLong(a((Element) l, "price"));
            min = Math.min(min, price);
            max = Math.max(max, price);
        }
        int n = group.size() - 1;
        open(x, "property", "propId", a(p, "id"), "kind", a(p, "kind"), "street", a(p, "street"), "city", a(p, "city"), "state", a(p, "state"),
                "zip", a(p, "zip"), "lat", a(p, "lat"), "lon", a(p, "lon"), "distance", distance(p, from), "units", n, "applicationType", "FOR_SALE",
                "description", a(p, "name") + ": " + n + ("G".equals(a(p, "kind")) ? " units" : " homes"));
        el(x, "image", "url", img("photo-" + a(p, "id"), null), "width", 640, "height", 480, "lastModifed", a(data, "updated"));
        el(x, "displayAttributes", "displayPrice", min == max ? money(min) : money(min) + " - " + money(max), "displayPriceShort", shortMoney(min) + (n > 1 ? "+" : ""));
        x.append("</property>");
    }

    /** Branding of a brand, or of one of its agents (type 4) with the agent's contact and photo. */
    private void brinfo(StringBuilder x, Element brand, Element agent) {
        Element who = agent != null ? agent : brand;
        String stamp = a(data, "updated"), header = colors(brand).get("header").substring(1);
        open(x, "brinfo", "name", a(who, "name"), "type", agent != null ? "4" : a(brand, "type"), "id", a(brand, "id"), "leadBrand", a(brand, "leadBrand"));
        open(x, "colorScheme", "highlightedColor", a(brand, "highlighted"));
        colors(brand).forEach((k, val) -> el(x, "setting", "name", k, "value", val));
        x.append("</colorScheme>");
        el(x, "masterImage", "url", img("master-" + a(brand, "id"), header), "width", 600, "height", 160, "lastModifed", stamp);
        el(x, "image", "url", img("header-" + a(brand, "id"), header), "width", 300, "height", 80, "lastModifed", stamp);
        open(x, "contactInfo", "name", a(who, "name"), "phone", a(who, "phone"), "email", a(who, "email"));
        if (agent != null) el(x, "agentPhoto", "url", img("agent-" + a(agent, "id"), null), "width", 180, "height", 180, "lastModifed", stamp);
        x.append("</contactInfo></brinfo>");
    }

    private void disclaimer(StringBuilder x, Element brand) {
        open(x, "disclaimer", "text", "Listing information is provided by " + a(brand, "name") + " and its MLS partners; it is deemed reliable but not guaranteed. <a href=\"" + base + "terms\">Terms of use</a>",
                "logoInSearchResult", "true");
        el(x, "logo", "url", img("mls-" + a(brand, "id"), "555555"), "width", 120, "height", 40, "lastModifed", a(data, "updated"));
        x.append("</disclaimer>");
    }

    /**
     * Replies to a subscription request (JSON) of the user whose session the TGT header names with
     * the subscription it made; the listing becomes the user's one saved property of it, under that
     * name, with notifications active when a notification method is chosen.
     */
    private String subscribe(String json, String user) {
        Matcher name = Pattern.compile("\"subscription_name\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        Matcher id = Pattern.compile("\"subscribe_for_id\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!name.find() || !id.find()) throw new Refused(400, "subscription_name and subscribe_for_id are needed");
        listing(id.group(1));
        List<Map<String, String>> props = saved(user, "P");
        boolean notify = !json.contains("\"notification_method\":[]");
        props.removeIf(p -> p.get("propId").equals(id.group(1)));
        props.add(entry("name", name.group(1), "propId", id.group(1), "notify", String.valueOf(notify), "applicationType", "FOR_SALE"));
        return "{\"success\":true,\"subscription_id\":\"N" + ids.incrementAndGet() + "\",\"subscription_name\":\"" + name.group(1)
                + "\",\"subscribe_for_id\":\"" + id.group(1) + "\",\"message\":\"Notifications are " + (notify ? "on" : "off") + " for " + name.group(1) + "\"}";
    }

    private Element listing(String id) {
        Element l = byId("listing", id);
        if (l == null) throw new Refused(404, "No listing " + id);
        return l;
    }

    private List<Map<String, String>> saved(String user, String kind) {
        if (user == null) throw new Refused(401, "Please sign in to use saved items");
        return saved.computeIfAbsent(user + "/" + kind, k -> new CopyOnWriteArrayList<>());
    }

    /** The criteria of the user's saved search of that name. */
    private Map<String, String> savedQuery(String user, String name) {
        Map<String, String> s = find(saved(user, "S"), name);
        if (s == null) throw new Refused(404, "No saved search named " + name);
        return params(s.get("query"));
    }

    private static Map<String, String> find(List<Map<String, String>> items, String name) {
        return items.stream().filter(i -> i.get("name").equals(name)).findFirst().orElse(null);
    }

    private static Map<String, String> entry(String... kv) {
        Map<String, String> m = new ConcurrentHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static String required(Map<String, String> q, String key) {
        if (!has(q, key)) throw new Refused(400, "A " + key + " is needed");
        return q.get(key);
    }

    private Element appBrand() {
        return all(data, "brand").stream().filter(b -> "true".equals(a(b, "app"))).findFirst().get();
    }

    private static Map<String, String> colors(Element brand) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : a(brand, "colors").split(",")) m.put(kv.split("=")[0], kv.split("=")[1]);
        return m;
    }

    /** URL of a solid-colour image; without a colour, one derived from the id. */
    private String img(String id, String color) {
        return base + "img?id=" + id + "&color=" + (color != null ? color : String.format("%06X", id.hashCode() & 0x7F7F7F));
    }

    /** A solid-colour PNG; a text, when given, is written across its middle in white. */
    private static byte[] png(int width, int height, String color, String text) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(color, 16)));
        g.fillRect(0, 0, width, height);
        if (text != null) {
            g.setColor(Color.WHITE);
            g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, width / 5));
            java.awt.FontMetrics m = g.getFontMetrics();
            g.drawString(text, (width - m.stringWidth(text)) / 2, (height + m.getAscent() - m.getDescent()) / 2);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String distance(Element e, double[] from) {
        return from != null ? String.format(Locale.US, "%.1f mi", km(from, e) / 1.609) : null;
    }

    private double km(double[] from, Element e) {
        double la1 = Math.toRadians(from[0]), la2 = Math.toRadians(Double.parseDouble(v(e, "lat")));
        double dla = la2 - la1, dlo = Math.toRadians(Double.parseDouble(v(e, "lon")) - from[1]);
        double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static String money(long price) { return String.format(Locale.US, "$%,d", price); }

    private static String shortMoney(long price) {
        return price >= 1_000_000 ? String.format(Locale.US, "$%.1fM", price / 1e6) : "$" + price / 1000 + "K";
    }

    /** "Sat Jul 12, 1:00 PM - 3:00 PM" from two "yyyy-MM-dd HH:mm" times. */
    private static String when(String start, String end) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm"), time = new SimpleDateFormat("h:mm a", Locale.US);
            return new SimpleDateFormat("EEE MMM d, ", Locale.US).format(in.parse(start)) + time.format(in.parse(start)) + " - " + time.format(in.parse(end));
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An attribute of a listing, or else of its place. */
    private String v(Element l, String name) {
        String value = a(l, name);
        return value != null || a(l, "place") == null ? value : a(byId("place", a(l, "place")), name);
    }

    /** An attribute, null when absent or empty. */
    private static String a(Element e, String name) {
        String value = e.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    /** The elements of that tag under parent; the DOM is shared by the request threads, so reads are serialised. */
    private static List<Element> all(Element parent, String tag) {
        synchronized (parent.getOwnerDocument()) {
            NodeList nodes = parent.getElementsByTagName(tag);
            List<Element> list = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
            return list;
        }
    }

    private Element byId(String tag, String id) { return byId(tag, id, "id"); }

    private Element byId(String tag, String id, String key) {
        return all(data, tag).stream().filter(e -> e.getAttribute(key).equals(id)).findFirst().orElse(null);
    }

    private static boolean has(Map<String, String> q, String key) { return q.get(key) != null && !q.get(key).isEmpty(); }

    private static int num(Map<String, String> q, String key, int fallback) { return has(q, key) ? Integer.parseInt(q.get(key)) : fallback; }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new LinkedHashMap<>();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String query(Map<String, String> params) {
        StringBuilder s = new StringBuilder();
        params.forEach((k, val) -> s.append(s.length() > 0 ? "&" : "").append(k).append('=').append(java.net.URLEncoder.encode(val, StandardCharsets.UTF_8)));
        return s.toString();
    }

    /** Appends "<tag attrs>"; see attrs. */
    private static StringBuilder open(StringBuilder x, String tag, Object... attrs) {
        return attrs(x.append('<').append(tag), attrs).append('>');
    }

    private static void el(StringBuilder x, String tag, Object... attrs) {
        attrs(x.append('<').append(tag), attrs).append("/>");
    }

    /** Appends name="value" pairs, leaving out null values. */
    private static StringBuilder attrs(StringBuilder x, Object... attrs) {
        for (int i = 0; i < attrs.length; i += 2) {
            if (attrs[i + 1] != null) x.append(' ').append(attrs[i]).append("=\"").append(esc(String.valueOf(attrs[i + 1]))).append('"');
        }
        return x;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
