/*
 * Stand-in for the app's backend REST server: the /resto/Api/RestoApi/<Action> endpoints, the restaurant
 * suggestion endpoint /resto/api/addrestauarantbyuser, the image files under /resto and the reverse geocoder
 * /reverse/geocode. Runs in-process on 127.0.0.1 (free port) and computes every reply from an in-memory store
 * loaded from stubs/server/data.json (system property foodz.stubdata overrides the path). It speaks HTTPS only, with a
 * key and self-signed certificate for 127.0.0.1 that the JDK's keytool makes at each start. /stub/ValidateReservation
 * plays the restaurant's side (accept or refuse a reservation). Wire keys are the app's model field names.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request goes through handle. It is synchronized, so it serves one exchange at a time over
 * the shared lists, and it routes by lower-cased path to api, addRestaurant, geocode, validate or
 * png. Each route returns a triple of status code, content type and body bytes. The lists hold the
 * data file's own parsed objects, so simpleregister, postreview, postreservation, cancellation and
 * the restaurant-side validation change them in place, and later requests and the public getters
 * see those changes. Replies are built from deep copies enriched with joined or computed fields,
 * and json strips every key starting with an underscore before encoding. Lookup helpers read
 * missing or unparsable values as empty text, zero or false instead of failing.
 */
public class BackendStub {

    /**
     * Paged endpoints return items page*20 up to page*20+19, where page 0 is the first; for
     * example, page 2 of 45 items gives items 40 to 44.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Matches three digit runs split by single non-digits, optionally followed by
     * hour:minute[:second]. iso treats the date as year-first when the first run has four digits.
     */
    private static final Pattern NUMERIC_DATE = Pattern.compile("(\\d+)\\D(\\d+)\\D(\\d+)(?:\\D+(\\d+):(\\d+)(?::(\\d+))?)?");
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Serves as the keystore password and the key password, and trustCertificate also hands it to
     * the JVM as the trust-store password.
     */
    private static final String STORE_PASSWORD = "backend-stub";
    private final HttpsServer server;
    /**
     * This PKCS12 file sits in a fresh temp directory. It is the server's key store and, through
     * trustCertificate, the client trust store.
     */
    private final Path keyStore;
    /**
     * There is one list per top-level array of the data file, and a missing array gives an empty
     * list; handlers add to, edit and remove from these in place.
     */
    private final List<JsonObject> villes, regions, restaurants, collections, events, campaigns, users, reviews, socials,
            reservations, cells, places, suggestions;

    private BackendStub(JsonObject data) throws IOException {
        villes = list(data, "villes");
        regions = list(data, "regions");
        restaurants = list(data, "restaurants");
        collections = list(data, "collections");
        events = list(data, "events");
        campaigns = list(data, "campaigns");
        users = list(data, "users");
        reviews = list(data, "reviews");
        socials = list(data, "socials");
        reservations = list(data, "reservations");
        cells = list(data, "cells");
        places = list(data, "places");
        suggestions = list(data, "suggestions");
        // Each run gets a new temp directory, so keytool never meets an existing entry with the
        // same alias.
        keyStore = Files.createTempDirectory("backend-stub").resolve("key.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
        // Port 0 lets the OS pick a free port, which address() reads back. The socket is bound
        // here, while keytool may still be running, but requests are served only after start()
        // calls server.start().
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            // A non-zero exit means no usable key file, so construction stops here before the
            // keystore is read.
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore.toFile())) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // No trust managers or random source are passed, so defaults apply; the server only
            // needs its own key to present.
            tls.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException | InterruptedException e) {
            // Checked security and interrupt failures are wrapped so that callers deal with
            // IOException alone.
            throw new IOException(e);
        }
        // A single handler covers every path; handle does the routing.
        server.createContext("/", this::handle);
    }

    /** Loads the data file and serves it on 127.0.0.1 on a free port. */
    public static BackendStub start() throws IOException {
        // A relative path resolves against the working directory.
        String path = System.getProperty("foodz.stubdata", "stubs/server/data.json");
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        BackendStub stub = new BackendStub(data);
        stub.server.start();
        return stub;
    }

    public String url() {
        return "https://" + address();
    }

    /** Host and port, the value of the app's server-address setting (foodz.server). */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Points the JDK's default trust (javax.net.ssl.trustStore) at this server's certificate, so that the app's
     * HTTPS clients accept it.
     */
    public void trustCertificate() {
        // These properties are read when the JVM's default SSL context is first built, so this
        // must run before any default-context HTTPS connection in the JVM. It also replaces the
        // default trust store for that JVM.
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * These getters return the live lists, so callers see changes made by requests, and their own
     * edits affect later replies.
     */
    public List<JsonObject> getUsers() { return users; }
    public List<JsonObject> getReviews() { return reviews; }
    public List<JsonObject> getReservations() { return reservations; }
    public List<JsonObject> getCampaigns() { return campaigns; }
    public List<JsonObject> getSuggestions() { return suggestions; }
    public List<JsonObject> getCollections() { return collections; }
    public List<JsonObject> getRestaurants() { return restaurants; }

    /**
     * Because handle is synchronized, the list edits and nextId's id choice of one request never
     * interleave with another's.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        // The path is lower-cased, so /resto/Api/RestoApi/GetVille and
        // /resto/api/restoapi/getville are the same endpoint; the raw path keeps its percent
        // escapes.
        String path = ex.getRequestURI().getRawPath().toLowerCase(Locale.ROOT);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        // The body is read in full for every request, even on routes that ignore it.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object[] reply;
        try {
            // substring(20) removes the 20-character prefix /resto/api/restoapi/ and leaves the
            // action, such as getville. The catch-all /resto/ image route is tested after the API
            // and suggestion paths, so those are never served as images.
            if (path.startsWith("/resto/api/restoapi/")) reply = api(path.substring(20), q, body);
            else if (path.equals("/resto/api/addrestauarantbyuser")) reply = addRestaurant(body);
            else if (path.equals("/reverse/geocode")) reply = geocode(q.getOrDefault("positions", ""));
            else if (path.equals("/stub/validatereservation")) reply = validate(q);
            else if (path.startsWith("/resto/")) reply = new Object[]{200, "image/png", png(path)};
            else reply = json(404, new JsonObject());
        } catch (RuntimeException e) { // unreadable body or parameter
            // Any runtime failure in a route, such as a missing lat or a body that is not a JSON
            // object, becomes an empty 400. Changes made to the store before the failure remain.
            reply = json(400, new JsonObject());
        }
        // Every route builds the same triple: index 0 is the status, index 1 the content type and
        // index 2 the body bytes.
        byte[] bytes = (byte[]) reply[2];
        // String.valueOf turns a missing header into the text null, which has no gzip in it, so
        // requests without Accept-Encoding get uncompressed bytes.
        if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) { // compressed when asked, as a web server does
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(bytes);
            }
            bytes = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", (String) reply[1]);
        // The length sent is that of the bytes after any compression, so it matches what is
        // written next.
        ex.sendResponseHeaders((Integer) reply[0], bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * page is read once for the paged cases and becomes 0 when absent or not an integer; email is
     * null when not sent.
     */
    private Object[] api(String action, Map<String, String> q, String body) {
        String email = q.get("email");
        int page = num(q, "page");
        switch (action) {
            // Cities are sorted by ascending Code, and a Code that is missing or not numeric
            // counts as 0.
            case "getville": return json(200, array(sorted(villes, "Code", false)));
            case "getuserville": {
                // All four cell values must equal the query values exactly as strings, and no
                // match gives 404. If the matched cell's IDVille names no city, the reply is 200
                // with JSON null.
                for (JsonObject c : cells)
                    if (str(c, "cellid").equals(q.get("cellid")) && str(c, "lac").equals(q.get("lac"))
                            && str(c, "mnc").equals(q.get("mnc")) && str(c, "mcc").equals(q.get("mcc")))
                        return json(200, find(villes, "ID", num(c, "IDVille")));
                return json(404, new JsonObject());
            }
            case "getregionbyville": {
                // The city is found by case-insensitive, trimmed name; an unknown city gives 200
                // with an empty array.
                JsonObject ville = findByName(villes, q.get("ville"));
                JsonArray out = new JsonArray();
                for (JsonObject r : regions)
                    if (ville != null && num(r, "IDVille") == num(ville, "ID")) {
                        // Each region is copied before VilleName is added, so the stored region
                        // stays unchanged.
                        JsonObject o = r.deepCopy();
                        o.addProperty("VilleName", str(ville, "Name"));
                        out.add(o);
                    }
                return json(200, out);
            }
            case "gettoprestaurants": {
                // Without a ville parameter, every premium restaurant and every premium active
                // collection is listed. With one, a collection qualifies if any of its restaurants
                // is in that city. Both lists are sorted by ascending PremiumOrder.
                String ville = q.get("ville");
                JsonArray top = new JsonArray(), list = new JsonArray();
                for (JsonObject r : sorted(restaurants, "PremiumOrder", false))
                    if (bool(r, "IsPremium") && (ville == null || ville.equalsIgnoreCase(str(r, "Ville")))) top.add(resto(r));
                for (JsonObject c : sorted(collections, "PremiumOrder", false))
                    if (bool(c, "IsPremium") && bool(c, "IsActive") && (ville == null || collectionRestos(c).stream().anyMatch(r -> ville.equalsIgnoreCase(str(r, "Ville")))))
                        list.add(collection(c));
                JsonObject o = new JsonObject();
                o.add("TopRestaurants", top);
                o.add("List", list);
                return json(200, o);
            }
            case "getcollections": {
                // CollectionCount counts all active collections, while Collections holds only the
                // requested page of up to 20.
                List<JsonObject> active = filter(collections, c -> bool(c, "IsActive"));
                JsonObject o = new JsonObject();
                o.addProperty("CollectionCount", active.size());
                JsonArray out = new JsonArray();
                for (JsonObject c : page(active, page)) out.add(collection(c));
                o.add("Collections", out);
                return json(200, o);
            }
            case "getrestaurantincollection": {
                JsonObject c = find(collections, "Id", num(q, "id"));
                // An unknown collection id gives 404; ids in the collection that match no
                // restaurant are dropped by collectionRestos.
                return c == null ? json(404, new JsonObject()) : restoPage(collectionRestos(c), page);
            }
            case "getrestaurantsfiltred": {
                String name = q.getOrDefault("ville", "");
                // isville=false makes the match use the restaurant's Region; any other value, or
                // none, uses Ville.
                String key = "false".equalsIgnoreCase(q.get("isville")) ? "Region" : "Ville";
                int choice = num(q, "choice");
                // Only active restaurants in the named place are kept, highest Rank first. Choices
                // 1, 2 and 4 narrow by service or category, and any other value keeps all.
                return restoPage(sorted(filter(restaurants, r -> bool(r, "IsActive") && name.equalsIgnoreCase(str(r, key)) && choice(r, choice)), "Rank", true), page);
            }
            case "getrestaurantbykeywords": {
                // An empty keywords value splits into one empty word, which every text contains,
                // so every active restaurant matches.
                String[] words = q.getOrDefault("keywords", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
                return restoPage(sorted(filter(restaurants, r -> {
                    String text = String.join(" ", str(r, "Name"), str(r, "Cuisine"), str(r, "Category"), str(r, "Tags"),
                            str(r, "Ville"), str(r, "Region"), str(r, "Description")).toLowerCase(Locale.ROOT);
                    // Each word must appear as a substring somewhere in the joined fields; for
                    // example, "pizz casa" matches a pizzeria whose Ville is Casablanca.
                    for (String w : words) if (!text.contains(w)) return false;
                    return bool(r, "IsActive");
                }), "Rank", true), page);
            }
            case "getrestaurantbyname": {
                String name = q.getOrDefault("name", "").toLowerCase(Locale.ROOT).trim();
                JsonArray out = new JsonArray();
                // This search has no IsActive check and no paging, and an empty name matches every
                // restaurant.
                for (JsonObject r : restaurants) if (str(r, "Name").toLowerCase(Locale.ROOT).contains(name)) out.add(resto(r));
                return json(200, out);
            }
            case "getnearbyrestaurants": {
                // A missing or non-numeric lat or lon throws here and ends as a 400 through
                // handle.
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                List<JsonObject> near = new ArrayList<>();
                for (JsonObject r : restaurants) {
                    JsonObject o = resto(r);
                    double km = distanceKm(lat, lon, dbl(r, "geolocalisationLatitude"), dbl(r, "geolocalisationLongitude"));
                    // Distances are rounded to three decimals: 1.23456 km gives 1234.56, which
                    // rounds to 1235, and dividing by 1000 gives 1.235.
                    o.addProperty("Distance", Math.round(km * 1000) / 1000.0);
                    near.add(o);
                }
                near.sort(Comparator.comparingDouble(o -> o.get("Distance").getAsDouble()));
                // count defaults to 10 and is capped at the number of restaurants. A negative
                // count makes subList throw, which handle turns into 400.
                return json(200, array(near.subList(0, Math.min(near.size(), q.containsKey("count") ? num(q, "count") : 10))));
            }
            case "getfeaturedrestaurant": {
                // Each pair maps a query flag to the restaurant field it requires. A flag set to
                // true keeps only restaurants whose field is true, and absent or false flags add
                // no condition.
                String[][] flags = {{"istoprestaurant", "IsTopRestaurant"}, {"isfoodieleaderboard", "IsFoodieLeaderboard"},
                        {"isfridaybrunches", "IsFridayBrunche"}, {"isfourfivestarhotel", "IsFourFiveStarHotel"}};
                JsonArray out = new JsonArray();
                for (JsonObject r : sorted(restaurants, "Rank", true)) {
                    boolean ok = bool(r, "IsActive");
                    for (String[] f : flags) if ("true".equalsIgnoreCase(q.get(f[0])) && !bool(r, f[1])) ok = false;
                    if (!ok) continue;
                    // the old-layer reader (data.Restaurant) also gets its own key names
                    JsonObject o = resto(r);
                    o.add("id", r.get("ID"));
                    o.add("Cuisines", r.get("Cuisine"));
                    o.add("Latitude", r.get("geolocalisationLatitude"));
                    o.add("Longitude", r.get("geolocalisationLongitude"));
                    o.add("WebSite", r.get("Website"));
                    o.addProperty("IsFridayBrunches", bool(r, "IsFridayBrunche"));
                    JsonArray photos = r.getAsJsonArray("PhotoThumbList");
                    // Path is the first thumbnail's ThumbPath, or empty text when the restaurant
                    // has no thumbnails.
                    o.addProperty("Path", photos != null && photos.size() > 0 ? str(photos.get(0).getAsJsonObject(), "ThumbPath") : "");
                    out.add(o);
                }
                return json(200, out);
            }
            case "getmenujour": {
                JsonObject r = find(restaurants, "ID", num(q, "restoid"));
                // An unknown restoid gives 404.
                if (r == null) return json(404, new JsonObject());
                JsonObject o = new JsonObject();
                o.addProperty("Menu", str(r, "MenuJour"));
                return json(200, o);
            }
            case "getrestaurantreview":
                // Returns the restaurant's reviews except deleted ones, each joined by review()
                // with its author's and restaurant's fields.
                return json(200, array(filter(reviews, v -> num(v, "IDRestaurant") == num(q, "id") && !bool(v, "IsDeleted")), this::review));
            case "getevents": {
                String name = q.getOrDefault("ville", "");
                String key = "false".equalsIgnoreCase(q.get("isville")) ? "Region" : "Ville";
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject e : events) {
                    JsonObject r = find(restaurants, "ID", num(e, "RestaurantId"));
                    // The restaurant's Ville and Region are filled into the event copy only where
                    // the event lacks them, and the city test below uses these filled values. An
                    // event whose restaurant is missing keeps only its own fields.
                    JsonObject o = fill(e.deepCopy(), r, "RestaurantName=Name",
                            "RestaurantTel=Tel", "RestaurantAddress=Address", "Ville=Ville", "Region=Region");
                    if (r != null) o.add("Restaurant", resto(r));
                    if (bool(o, "IsActive") && name.equalsIgnoreCase(str(o, key))) found.add(o);
                }
                JsonObject o = new JsonObject();
                o.add("Events", array(page(found, page)));
                // EventCount is the total before paging.
                o.addProperty("EventCount", found.size());
                return json(200, o);
            }
            case "getpendingcompagnes": {
                JsonArray out = new JsonArray();
                for (JsonObject c : campaigns) {
                    // Dates are compared as text against now(), which assumes DateTo uses the same
                    // yyyy-MM-ddTHH:mm:ss form. A missing DateTo reads as empty text and so counts
                    // as past.
                    if (bool(c, "IsDeleted") || bool(c, "IsPaused") || str(c, "DateTo").compareTo(now()) < 0) continue;
                    // A campaign gives one entry per target whose Email equals the email
                    // parameter, ignoring case. The _targets array itself is dropped from the
                    // reply by json.
                    for (JsonElement t : c.getAsJsonArray("_targets"))
                        if (str(t.getAsJsonObject(), "Email").equalsIgnoreCase(email)) {
                            JsonObject r = find(restaurants, "ID", num(c, "RestaurantId"));
                            JsonObject o = fill(c.deepCopy(), r, "RestaurantName=Name",
                                    "RestaurantTel=Tel", "RestaurantMobile=Mobile", "RestaurantAddress=Address");
                            if (r != null) o.add("Restaurant", resto(r));
                            o.add("IdCompagne", c.get("Id"));
                            o.add("idCible", t.getAsJsonObject().get("idCible"));
                            o.add("IsSeen", t.getAsJsonObject().get("IsSeen"));
                            out.add(o);
                        }
                }
                return json(200, out);
            }
            case "seencompagne":
                for (JsonObject c : campaigns)
                    for (JsonElement t : c.getAsJsonArray("_targets"))
                        if (num(t.getAsJsonObject(), "idCible") == num(q, "id")) {
                            // Only the first target whose idCible equals id is marked, and the
                            // change lands inside the stored campaign; an absent id reads as 0.
                            t.getAsJsonObject().addProperty("IsSeen", true);
                            return json(200, 1);
                        }
                return json(404, 0);
            case "simplelogin": {
                JsonObject b = JsonParser.parseString(body).getAsJsonObject();
                JsonObject u = user(str(b, "Email"));
                // An unknown email, a stored user without Password, or a wrong password each give
                // 401.
                if (u == null || !u.has("Password") || !str(u, "Password").equals(str(b, "Password"))) return json(401, new JsonObject());
                // On success, the DeviceId and Regid sent are stored on the user, and the reply is
                // the user without Password.
                copy(b, u, "DeviceId", "Regid");
                return json(200, client(u));
            }
            case "simpleregister": {
                JsonObject b = JsonParser.parseString(body).getAsJsonObject();
                if (str(b, "Email").trim().isEmpty()) return json(400, new JsonObject());
                JsonObject u = user(str(b, "Email"));
                // AccountType 2 is email sign-up: it refuses an existing address with 403 and
                // answers 201. Other types create the user or update the existing one and answer
                // 200.
                boolean emailSignUp = num(b, "AccountType") == 2;
                if (emailSignUp && u != null) return json(403, new JsonObject());
                if (u == null) {
                    u = new JsonObject();
                    // A new id is one above the highest existing ID; for example, users with IDs 3
                    // and 7 give 8.
                    u.addProperty("ID", nextId(users, "ID"));
                    u.addProperty("Language", 0);
                    u.addProperty("InscriptionDate", now());
                    users.add(u);
                }
                // Absent or null fields leave stored values unchanged, and a Language in the body
                // overrides the default 0 set above.
                copy(b, u, "Email", "Name", "Password", "Phone", "Address", "Ville", "Pays", "PicturePath", "Token", "DeviceId", "Regid", "Language", "AccountType");
                picture(b, u);
                return json(emailSignUp ? 201 : 200, client(u));
            }
            case "updateuser": {
                JsonObject b = JsonParser.parseString(body).getAsJsonObject();
                // The user is found by Email when the body has one, otherwise by ID. Only the
                // picture and LastUpdate change.
                JsonObject u = b.has("Email") ? user(str(b, "Email")) : find(users, "ID", num(b, "ID"));
                if (u == null) return json(404, new JsonObject());
                picture(b, u);
                return json(200, client(u));
            }
            case "getsocialinteractionbyuser": {
                JsonObject u = user(email);
                // Only entries with UpdatedDate after lastupdateddate are sent, compared as text.
                // An absent or unreadable date becomes empty text, which any non-empty UpdatedDate
                // follows, so then all of the user's entries are sent.
                String since = or(iso(q.get("lastupdateddate")), "");
                JsonArray out = new JsonArray();
                for (JsonObject s : socials)
                    if (u != null && num(s, "ClientId") == num(u, "ID") && str(s, "UpdatedDate").compareTo(since) > 0) {
                        JsonObject o = s.deepCopy();
                        JsonObject r = find(restaurants, "ID", num(s, "RestaurantId"));
                        if (r != null) o.add("Restaurant", resto(r));
                        out.add(o);
                    }
                return json(200, out);
            }
            case "getreviewbyuser": {
                JsonObject u = user(email);
                String since = or(iso(q.get("lastupdateddate")), "");
                // An unknown email gives an empty array.
                return json(200, array(filter(reviews, v -> u != null && num(v, "IDClient") == num(u, "ID") && str(v, "UpdatedDate").compareTo(since) > 0), this::review));
            }
            case "postreview": {
                JsonObject b = JsonParser.parseString(body).getAsJsonObject();
                // The author is found by UserName, taken as an email, or else by IDClient. A
                // missing author or restaurant, no Note, or a blank Detail gives 400.
                JsonObject u = b.has("UserName") ? user(str(b, "UserName")) : find(users, "ID", num(b, "IDClient"));
                JsonObject r = find(restaurants, "ID", num(b, "IDRestaurant"));
                if (u == null || r == null || !b.has("Note") || str(b, "Detail").trim().isEmpty()) return json(400, new JsonObject());
                JsonObject v = new JsonObject();
                int id = nextId(reviews, "ID");
                v.addProperty("ID", id);
                copy(b, v, "Note", "Title", "Detail");
                // iso normalises DateTime; an absent value reads as empty text, iso returns null,
                // and now() is used.
                v.addProperty("DateTime", or(iso(str(b, "DateTime")), now()));
                v.add("IDClient", u.get("ID"));
                v.add("IDRestaurant", r.get("ID"));
                v.addProperty("IsDeleted", false);
                v.addProperty("UpdatedDate", now());
                reviews.add(v);
                // The reply body is the bare new id, such as 5.
                return json(201, id);
            }
            case "getmyreservation":
            case "getvalidatedreservation": {
                JsonObject u = user(email);
                // getmyreservation sends all of the user's reservations. getvalidatedreservation
                // sends only those with _Changed at or after datetime and never those without
                // _Changed, which in this code is set by cancellation and by validate.
                String since = action.equals("getmyreservation") ? null : or(iso(q.get("datetime")), "");
                return json(200, array(filter(reservations, v -> u != null && num(v, "IDClient") == num(u, "ID")
                        && (since == null || str(v, "_Changed").compareTo(since) >= 0 && v.has("_Changed"))), this::reservation));
            }
            case "postreservation": {
                JsonObject b = JsonParser.parseString(body).getAsJsonObject();
                JsonObject u = find(users, "ID", num(b, "IDClient")), r = find(restaurants, "ID", num(b, "IDRestaurant"));
                String when = iso(str(b, "ReservationDateTime"));
                // A reservation needs a known client and restaurant, a readable
                // ReservationDateTime, at least one place, and a restaurant that takes
                // reservations; otherwise the reply is 400.
                if (u == null || r == null || when == null || num(b, "NombrePlace") < 1 || !bool(r, "IsReservation")) return json(400, new JsonObject());
                JsonObject v = find(reservations, "Id", num(b, "Id"));
                // An Id naming a reservation of the same client edits that reservation in place.
                // An unknown Id, or one belonging to another client, creates a new reservation
                // instead.
                boolean edit = v != null && num(v, "IDClient") == num(u, "ID");
                if (!edit) {
                    v = new JsonObject();
                    v.addProperty("Id", nextId(reservations, "Id"));
                    v.add("IDClient", u.get("ID"));
                    v.add("IDRestaurant", r.get("ID"));
                    v.addProperty("DateTime", or(iso(str(b, "DateTime")), now()));
                    reservations.add(v);
                }
                copy(b, v, "Year", "Month", "Day", "NombrePlace", "IsFumeur", "IsSiegeBebe", "IsComptoir");
                v.addProperty("ReservationDateTime", when);
                // Every post, new or edited, resets the state to Pending and unseen.
                v.addProperty("Etat", "Pending");
                v.addProperty("Seen", false);
                v.addProperty("IsEdited", edit);
                JsonArray attributes = new JsonArray();
                if (b.has("attributes"))
                    for (JsonElement a : b.getAsJsonArray("attributes")) {
                        JsonObject s = a.getAsJsonObject().deepCopy();
                        // Attribute ids are the reservation id times 100 plus the position counted
                        // from 1, so reservation 7 gives 701, 702 and so on.
                        s.addProperty("id", num(v, "Id") * 100 + attributes.size() + 1);
                        s.add("idResto", r.get("ID"));
                        attributes.add(s);
                    }
                v.add("attributes", attributes);
                JsonObject o = new JsonObject();
                o.add("Id", v.get("Id"));
                o.add("Attributes", attributes);
                // The reply is 201 for a new reservation and 200 for an edit.
                return json(edit ? 200 : 201, o);
            }
            case "cancelreservation": {
                JsonObject v = find(reservations, "Id", num(q, "id"));
                if (v == null) return json(404, 0);
                v.addProperty("Etat", "Canceled");
                // _Changed makes the cancellation appear in getvalidatedreservation polls whose
                // datetime is not later than now.
                v.addProperty("_Changed", now());
                return json(200, 1);
            }
            case "deletereservation":
                // For an unknown id, find returns null and remove(null) finds nothing, so the
                // reply is 404.
                return reservations.remove(find(reservations, "Id", num(q, "id"))) ? json(200, 1) : json(404, 0);
            default:
                return json(404, new JsonObject());
        }
    }

    private Object[] addRestaurant(String body) {
        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
        // Name, Latitude and Longitude must be non-blank; numbers pass because str gives their
        // text.
        if (str(b, "Name").trim().isEmpty() || str(b, "Latitude").trim().isEmpty() || str(b, "Longitude").trim().isEmpty())
            return json(400, new JsonObject());
        JsonObject s = b.deepCopy();
        s.addProperty("Id", nextId(suggestions, "Id"));
        s.addProperty("Date", now());
        suggestions.add(s);
        // The stored suggestion is the whole body plus a new Id and Date, and it is echoed back.
        return json(201, s);
    }

    private Object[] geocode(String positions) {
        // Latitude and longitude may be separated by spaces, commas or semicolons, as in "33.5,
        // -7.6". Values after the second are ignored, and a missing one throws, which ends as 400.
        String[] p = positions.trim().split("[\\s,;]+");
        double lat = Double.parseDouble(p[0]), lon = Double.parseDouble(p[1]);
        JsonObject best = null;
        // The nearest place by great-circle distance wins, and ties keep the earlier place.
        for (JsonObject place : places)
            if (best == null || distanceKm(lat, lon, dbl(place, "Latitude"), dbl(place, "Longitude"))
                    < distanceKm(lat, lon, dbl(best, "Latitude"), dbl(best, "Longitude"))) best = place;
        // With no places loaded, the reply is 404 with the body ?.
        if (best == null) return new Object[]{404, "text/plain; charset=utf-8", new byte[]{'?'}};
        return new Object[]{200, "text/plain; charset=utf-8", (str(best, "Name") + ", " + str(best, "Ville")).getBytes(StandardCharsets.UTF_8)};
    }

    /** Restaurant side: /stub/ValidateReservation?id=&etat=Validated|Refused|Accepted[&message=]. */
    private Object[] validate(Map<String, String> q) {
        JsonObject v = find(reservations, "Id", num(q, "id"));
        String etat = q.getOrDefault("etat", "");
        // Only these three states are accepted, matched case-sensitively as the whole string; any
        // other state, or an unknown id, gives 404.
        if (v == null || !etat.matches("Validated|Refused|Accepted")) return json(404, new JsonObject());
        v.addProperty("Etat", etat);
        v.addProperty("ValidationDate", now());
        // Setting _Changed and Seen=false lets the client's validated-reservation poll pick up the
        // new state.
        v.addProperty("_Changed", now());
        v.addProperty("Seen", false);
        if (q.containsKey("message")) v.addProperty("ResponseMessage", q.get("message"));
        return json(200, reservation(v));
    }

    // ----- reply builders (copies with computed fields; keys starting with "_" stay internal)

    private JsonObject resto(JsonObject r) {
        // ReviewCount and AverageNote are recomputed from non-deleted reviews on every call. With
        // no reviews, AverageNote falls back to the restaurant's own Note, or 0 if it has none;
        // notes 4 and 5 give 4.5.
        JsonObject o = r.deepCopy();
        List<JsonObject> own = filter(reviews, v -> num(v, "IDRestaurant") == num(r, "ID") && !bool(v, "IsDeleted"));
        o.addProperty("ReviewCount", own.size());
        o.addProperty("AverageNote", own.isEmpty() ? dbl(r, "Note") : own.stream().mapToDouble(v -> dbl(v, "Note")).average().getAsDouble());
        return o;
    }

    private Object[] restoPage(List<JsonObject> found, int page) {
        JsonObject o = new JsonObject();
        // RestaurantCount is the total before paging, and only the page's restaurants get the
        // costly review counts.
        o.add("ApiRestaurantViewModels", array(page(found, page), this::resto));
        o.addProperty("RestaurantCount", found.size());
        return json(200, o);
    }

    private List<JsonObject> collectionRestos(JsonObject c) {
        List<JsonObject> out = new ArrayList<>();
        // Each RestaurantsId entry is an object carrying IdRestaurant; ids with no restaurant are
        // skipped, and the rest keep their order.
        for (JsonElement e : c.getAsJsonArray("RestaurantsId")) {
            JsonObject r = find(restaurants, "ID", num(e.getAsJsonObject(), "IdRestaurant"));
            if (r != null) out.add(r);
        }
        return out;
    }

    private JsonObject collection(JsonObject c) {
        JsonObject o = c.deepCopy();
        // Count is the number of restaurants that exist, not the raw length of RestaurantsId.
        o.addProperty("Count", collectionRestos(c).size());
        return o;
    }

    private JsonObject review(JsonObject v) {
        // The author's Name, Email (as UserName) and Picture (as UserPicture) are added, and the
        // restaurant's name and address follow; fill keeps values the review already has.
        JsonObject o = fill(v.deepCopy(), find(users, "ID", num(v, "IDClient")), "Name=Name", "UserName=Email", "UserPicture=Picture");
        return fill(o, find(restaurants, "ID", num(v, "IDRestaurant")), "RestaurantName=Name", "RestaurantAddress=Address");
    }

    private JsonObject reservation(JsonObject v) {
        return fill(v.deepCopy(), find(restaurants, "ID", num(v, "IDRestaurant")), "RestaurantName=Name");
    }

    private JsonObject client(JsonObject u) {
        JsonObject o = u.deepCopy();
        // Password is removed from the copy only; the stored user keeps it for simplelogin.
        o.remove("Password");
        return o;
    }

    private void picture(JsonObject b, JsonObject u) {
        // UserPicture wins over Picture, and whitespace is stripped from it. An empty value leaves
        // the stored picture unchanged, but LastUpdate is stamped either way.
        String pic = b.has("UserPicture") ? str(b, "UserPicture") : str(b, "Picture");
        if (!pic.isEmpty()) u.addProperty("Picture", pic.replaceAll("\\s", ""));
        u.addProperty("LastUpdate", now());
    }

    private JsonObject user(String email) {
        // Matching is case-insensitive on the trimmed email, and a null email is treated as empty
        // text.
        for (JsonObject u : users) if (str(u, "Email").equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    /** Each pair "target=source" copies source of src into target unless target is already set. */
    private static JsonObject fill(JsonObject o, JsonObject src, String... pairs) {
        if (src != null)
            for (String p : pairs) {
                String[] kv = p.split("=");
                // A target counts as set only when its text is non-empty, so an empty string or
                // JSON null in o is overwritten. A source without the key leaves the target
                // untouched.
                if (str(o, kv[0]).isEmpty() && src.has(kv[1])) o.add(kv[0], src.get(kv[1]));
            }
        return o;
    }

    private static boolean choice(JsonObject r, int choice) {
        String category = str(r, "Category").toLowerCase(Locale.ROOT);
        switch (choice) {
            case 1: return bool(r, "IsHomeDelivery");
            // Choice 2 accepts restaurants with dine-in or any category containing "restaurant";
            // choice 4 accepts both spellings of café.
            case 2: return bool(r, "IsDineInAvailable") || category.contains("restaurant");
            case 4: return category.contains("café") || category.contains("cafe");
            default: return true;
        }
    }

    // ----- small helpers

    private Object[] json(int code, Object body) {
        // JsonElement bodies lose their underscore keys. Anything else, such as a number or null,
        // goes through Gson as is, so 1 becomes the body 1.
        JsonElement e = body instanceof JsonElement ? internalKeysRemoved((JsonElement) body) : gson.toJsonTree(body);
        return new Object[]{code, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8)};
    }

    /**
     * Objects and arrays are rebuilt recursively rather than edited, so the stored data keeps its
     * underscore keys.
     */
    private static JsonElement internalKeysRemoved(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(internalKeysRemoved(x));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
            if (!x.getKey().startsWith("_")) o.add(x.getKey(), internalKeysRemoved(x.getValue()));
        return o;
    }

    private static List<JsonObject> list(JsonObject data, String key) {
        List<JsonObject> l = new ArrayList<>();
        // Elements that are not objects make getAsJsonObject throw, which fails start.
        if (data.has(key)) for (JsonElement e : data.getAsJsonArray(key)) l.add(e.getAsJsonObject());
        return l;
    }

    private static JsonArray array(List<JsonObject> l) {
        return array(l, o -> o);
    }

    private static JsonArray array(List<JsonObject> l, java.util.function.Function<JsonObject, JsonObject> f) {
        JsonArray a = new JsonArray();
        // f maps each item, identity for the one-argument form and a reply builder such as resto
        // or review otherwise.
        for (JsonObject o : l) a.add(f.apply(o));
        return a;
    }

    private static List<JsonObject> filter(List<JsonObject> l, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : l) if (p.test(o)) out.add(o);
        return out;
    }

    private static List<JsonObject> sorted(List<JsonObject> l, String key, boolean descending) {
        // A copy is sorted, so the store's own order is untouched. Missing or non-numeric keys
        // count as 0, and List.sort is stable, so equal keys keep their store order.
        List<JsonObject> out = new ArrayList<>(l);
        Comparator<JsonObject> c = Comparator.comparingDouble(o -> dbl(o, key));
        out.sort(descending ? c.reversed() : c);
        return out;
    }

    private static List<JsonObject> page(List<JsonObject> l, int page) {
        // A negative page counts as 0, a page past the end gives an empty list, and the result is
        // a view of l.
        int from = Math.min(l.size(), Math.max(0, page) * PAGE_SIZE);
        return l.subList(from, Math.min(l.size(), from + PAGE_SIZE));
    }

    private static JsonObject find(List<JsonObject> l, String key, int id) {
        // The first match wins; a stored 3.9 matches id 3 because num truncates.
        for (JsonObject o : l) if (num(o, key) == id) return o;
        return null;
    }

    private static JsonObject findByName(List<JsonObject> l, String name) {
        for (JsonObject o : l) if (str(o, "Name").equalsIgnoreCase(name == null ? "" : name.trim())) return o;
        return null;
    }

    private static int nextId(List<JsonObject> l, String key) {
        int max = 0;
        // An empty list makes the first id 1.
        for (JsonObject o : l) max = Math.max(max, num(o, key));
        return max + 1;
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        // Only fields that are present and not JSON null are copied.
        for (String k : keys) if (from.has(k) && !from.get(k).isJsonNull()) to.add(k, from.get(k));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Primitives give their text (the number 5 gives "5"), nested objects or arrays give their
        // JSON text, and null or absent gives "".
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double dbl(JsonObject o, String key) {
        try {
            // Empty or unparsable text gives 0, so missing numbers and non-numeric ids both read
            // as 0.
            return Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int num(JsonObject o, String key) {
        // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
        return (int) dbl(o, key);
    }

    private static int num(Map<String, String> q, String key) {
        try {
            // Absent keys read as 0, and a value like "2.0" is not an integer, so it also gives 0.
            return Integer.parseInt(q.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String key) {
        // Only the text true, in any case, counts as true; the number 1 or an absent key is false.
        return "true".equalsIgnoreCase(str(o, key));
    }

    private static String or(String a, String b) {
        return a != null ? a : b;
    }

    /** Query keys lower-cased; values percent-decoded only (a literal '+' stays a '+'). */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                // A part without = becomes a key with an empty value, and a repeated key keeps its
                // last value.
                q.put(decode(i < 0 ? p : p.substring(0, i)).toLowerCase(Locale.ROOT), i < 0 ? "" : decode(p.substring(i + 1)));
            }
        return q;
    }

    private static String decode(String s) {
        try {
            // Turning + into %2B first stops URLDecoder from making it a space, and a malformed
            // escape returns the raw text.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String now() {
        // Gives local time to the second with no zone, in the same form as iso, so the text
        // comparisons elsewhere order correctly.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    /** Any date the app sends ("2016-03-04T10:20:30.123456", "2016-03-04 10:20", "04/03/2016 10:20", "Mar 4, 2016, 10:20:30 AM") as "yyyy-MM-ddTHH:mm:ss". */
    private static String iso(String s) {
        if (s == null) return null;
        Matcher m = NUMERIC_DATE.matcher(s.trim());
        if (m.lookingAt()) {
            // A four-digit first run means year-month-day; otherwise day-month-year. For example,
            // "04/03/2016 10:20" gives 2016-03-04T10:20:00, and lookingAt ignores trailing text
            // such as fractional seconds.
            boolean yearFirst = m.group(1).length() == 4;
            return String.format("%04d-%02d-%02dT%02d:%02d:%02d", Integer.parseInt(m.group(yearFirst ? 1 : 3)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(yearFirst ? 3 : 1)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        }
        // The word-month forms come next, with and without a comma before the time. Narrow and
        // ordinary no-break spaces are first turned into plain spaces.
        for (String f : new String[]{"MMM d, yyyy h:mm:ss a", "MMM d, yyyy, h:mm:ss a"})
            try {
                Date d = new SimpleDateFormat(f, Locale.US).parse(s.replace('\u202f', ' ').replace('\u00a0', ' '));
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
            } catch (ParseException e) {
                // try the next form
            }
        // Null means no form matched; callers then fall back to now, to empty text, or, in
        // postreservation, to a 400.
        return null;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // This is the haversine distance on a sphere of radius 6371 km; one degree of latitude
        // comes to about 111.2 km.
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A 32x32 PNG in one colour taken from the path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        // Every pixel gets the low 24 bits of the path's hash as its RGB value, so the same path
        // always gives the same colour and nothing is read from disk.
        for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) img.setRGB(x, y, path.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
