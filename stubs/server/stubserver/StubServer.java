package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own backend server, for local runs and tests (not the product's server).
 * Plain HTTP/1.1 on the loopback host, JDK sockets only (header names go out as written, e.g.
 * "Set-Cookie", which the app looks up with that exact case). It answers exactly the requests the
 * app's server tasks send (com.evledor.task, app.login.tasks, notify.PushNotificationRegistrationTask and the
 * registration web page):
 * <pre>
 *   POST /smartPhone/json?get             login (login=1&amp;u=&amp;p=) or, with an empty body, session check
 *   GET  /smartPhone/json?get             session check (post-purchase product check)
 *   GET  /smartPhone/password/reset?email=
 *   GET  /smartPhone/data/?get={"key":ts,...}
 *   POST /smartPhone/data/                get=[key,ts,...] (bulk, answered in chunks with "remaining") and/or set={"UpdatedSettings":{...}}
 *   GET  /smartPhone/location/delete/&lt;id&gt;
 *   GET  /register/device?...&amp;deviceuid=  plain-text device id
 *   GET  /alerts/android/fcm?...          push token registration; answers the device id
 *   GET  /alerts/iphone/test?smartdevice_id=&amp;message=
 *   GET  /register/free/yourDetails?...   registration page; POST creates the account and the page
 *                                         hands the login JSON to the app's bridge (window.evledor)
 * </pre>
 * Everything is computed from the requests: accounts (e-mail, password), sessions (the
 * {@code sessionid} cookie and {@code sessionId} in the login JSON), device ids, each account's
 * locations, data keys with timestamps and stored settings. Nothing is sold here: every account
 * has the free product and no purchases.
 * <p>
 * Start: {@code java stubs/server/stubserver/StubServer.java <port> <email> <password>}.
 * In-process (tests): {@code int port = StubServer.start(0, email, password);} (0 = a free port),
 * then {@code StubServer.current()} for the seeding/inspection methods and {@code StubServer.stop()}.
 */
@SuppressWarnings("unchecked")
public final class StubServer {

    private static final String COOKIE_NAME = "sessionid";
    private static final String PRODUCT_FREE = "free";
    /** Forecast models whose update times the forecast-update-info keys (U-L&lt;id&gt;) report, with their cycle in hours. */
    private static final String[] MODELS = {"PWA", "ECMWF", "GFS", "UKMO"};
    private static final int[] MODEL_CYCLE_HOURS = {6, 12, 6, 6};

    private static volatile StubServer running;

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    // all state below is guarded by 'this'
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();      // session id -> email
    private final Map<String, Device> devices = new LinkedHashMap<>();       // device id -> device
    private final DataStore sharedData = new DataStore();                    // keys served to every account
    private final Map<String, Integer> requestCounts = new LinkedHashMap<>();
    private int chunkSize = 4;
    private String basicAuthUser;
    private String basicAuthPassword;
    private long nextLocationId = 1001;

    private static final class Account {
        final String email;
        String password;
        final String userToken;
        final String registrationId;
        final Map<String, Object> settings = new LinkedHashMap<>();
        final DataStore data = new DataStore();
        final List<Map<String, Object>> locations = new ArrayList<>();
        final long created = System.currentTimeMillis() / 1000L;
        int logins;
        int passwordResets;

        Account(String email, String password, String userToken, String registrationId) {
            this.email = email;
            this.password = password;
            this.userToken = userToken;
            this.registrationId = registrationId;
        }
    }

    private static final class Device {
        final String id;
        String pushToken = "";
        boolean pushActive;
        final List<String> testMessages = new ArrayList<>();

        Device(String id) {
            this.id = id;
        }
    }

    /** Data values with the unix time (seconds) they last changed. */
    private static final class DataStore {
        final Map<String, Object> values = new LinkedHashMap<>();
        final Map<String, Long> times = new LinkedHashMap<>();

        void put(String key, Object value) {
            long now = System.currentTimeMillis() / 1000L;
            Long last = times.get(key);
            // a change always moves the timestamp on, even twice within one second
            times.put(key, (last != null && last >= now) ? last + 1 : now);
            values.put(key, value);
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        /** @return when key last changed, 0 if never */
        long time(String key) {
            return times.getOrDefault(key, 0L);
        }
    }

    private static final class Response {
        final int code;
        final String contentType;
        final String body;
        final List<String> cookies = new ArrayList<>();

        Response(int code, String contentType, String body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    // ==========================================================================================
    // start / stop

    private StubServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts a server on the loopback host with one account; any server started before by this
     * method is stopped first.
     *
     * @param port the port, or 0 for a free one
     * @return the bound port
     */
    public static synchronized int start(int port, String email, String password) throws IOException {
        stop();
        StubServer server = new StubServer(port);
        if (email != null && password != null) {
            server.addAccount(email, password);
        }
        server.pool.execute(server::serve);
        running = server;
        return server.getPort();
    }

    /** @return the server started by {@link #start}, or null */
    public static StubServer current() {
        return running;
    }

    public static synchronized void stop() {
        StubServer server = running;
        running = null;
        if (server != null) {
            try {
                server.socket.close();
            }
            catch (IOException ignored) {
                // already closed
            }
            server.pool.shutdownNow();
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** @return the server prefix the app must use, e.g. http://127.0.0.1:8080 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/server/stubserver/StubServer.java <port> <email> <password>");
            System.exit(2);
        }
        int port = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("StubServer listening on http://127.0.0.1:" + port + " ; account: " + args[1]);
    }

    // ==========================================================================================
    // seeding and inspection (tests)

    public synchronized void addAccount(String email, String password) {
        String key = email.trim().toLowerCase(Locale.US);
        if (!accounts.containsKey(key)) {
            accounts.put(key, new Account(email.trim(), password, "ut-" + randomHex(12), "r-" + randomHex(8)));
        }
        else {
            accounts.get(key).password = password;
        }
    }

    /** Adds a location to the account's list and returns its id. */
    public synchronized long addLocation(String email, String label, double lat, double lon) {
        Account acc = requireAccount(email);
        Map<String, Object> locn = new LinkedHashMap<>();
        long id = nextLocationId++;
        locn.put("id", id);
        locn.put("label", label);
        locn.put("lat", lat);
        locn.put("lon", lon);
        acc.locations.add(locn);
        touchLocations(acc);
        return id;
    }

    public synchronized List<Long> getLocationIds(String email) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> l : requireAccount(email).locations) {
            ids.add((Long) l.get("id"));
        }
        return ids;
    }

    /**
     * Stores a data value (JSON text) under key, for one account, or for every account when email
     * is null. The key's timestamp is the time of this call.
     */
    public synchronized void putData(String email, String key, String jsonValue) {
        Object value = Json.parse(jsonValue);
        if (email == null) {
            sharedData.put(key, value);
        }
        else {
            requireAccount(email).data.put(key, value);
        }
    }

    public synchronized long getDataTimestamp(String email, String key) {
        return ((email == null) ? sharedData : requireAccount(email).data).time(key);
    }

    /** Most data keys sent in one bulk answer; the rest are named in "remaining". */
    public synchronized void setChunkSize(int keysPerAnswer) {
        chunkSize = Math.max(1, keysPerAnswer);
    }

    /** Every request must carry these basic-auth credentials (null turns the check off). */
    public synchronized void requireBasicAuth(String user, String password) {
        basicAuthUser = user;
        basicAuthPassword = password;
    }

    public synchronized Map<String, Object> getSettings(String email) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(requireAccount(email).settings));
    }

    public synchronized int getPasswordResetCount(String email) {
        return requireAccount(email).passwordResets;
    }

    public synchronized boolean isSessionValid(String sessionId) {
        return sessionId != null && sessions.containsKey(sessionId);
    }

    public synchronized List<String> getDeviceIds() {
        return new ArrayList<>(devices.keySet());
    }

    /** @return the push token registered for the device ("" when none or unregistered) */
    public synchronized String getPushToken(String deviceId) {
        Device d = devices.get(deviceId);
        return (d == null || !d.pushActive) ? "" : d.pushToken;
    }

    public synchronized List<String> getTestMessages(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? Collections.<String>emptyList() : new ArrayList<>(d.testMessages);
    }

    /** @return how many requests arrived for the path (e.g. "/smartPhone/json") */
    public synchronized int getRequestCount(String path) {
        return requestCounts.getOrDefault(path, 0);
    }

    // ==========================================================================================
    // request handling

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> handle(client));
            }
            catch (IOException closed) {
                // stop() closed the socket
            }
        }
    }

    /** One request per connection: request line, headers, a Content-Length body; the answer closes the connection. */
    private void handle(Socket client) {
        try (Socket s = client; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2) {
                return;
            }
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                headers.computeIfAbsent(h.substring(0, colon).trim(), k -> new ArrayList<>()).add(h.substring(colon + 1).trim());
            }
            List<String> length = headers.get("Content-Length");
            // Only a Content-Length body is read; a chunked body, which HTTP/1.1 also allows,
            // counts as empty here.
            byte[] requestBody = in.readNBytes(length == null ? 0 : Integer.parseInt(length.get(0)));
            Response resp;
            try {
                resp = route(requestLine[0], URI.create(requestLine[1]), headers, new String(requestBody, StandardCharsets.UTF_8));
            }
            catch (RuntimeException e) {
                resp = json(500, error("server problem: " + e));
            }
            byte[] body = resp.body.getBytes(StandardCharsets.UTF_8);
            // The reason phrase is only OK or Error, whatever the code, so clients must go by the
            // number.
            StringBuilder head = new StringBuilder("HTTP/1.1 " + resp.code + (resp.code < 400 ? " OK" : " Error") + "\r\n");
            head.append("Content-Type: ").append(resp.contentType).append("\r\nCache-Control: no-store\r\n");
            for (String c : resp.cookies) {
                head.append("Set-Cookie: ").append(c).append("\r\n");
            }
            if (resp.code == 401) {
                head.append("WWW-Authenticate: Basic realm=\"stand-in\"\r\n");
            }
            head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        }
        catch (IOException | RuntimeException e) {
            // a broken connection ends this exchange only
        }
    }

    /** @return the next header line without its line end ("" at the end of the headers or the stream) */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private Response route(String method, URI uri, Map<String, List<String>> headers, String bodyText) {
        String path = uri.getRawPath();
        Map<String, String> query = parseForm(uri.getRawQuery());
        Map<String, String> form = "POST".equals(method) ? parseForm(bodyText) : new LinkedHashMap<>();

        synchronized (this) {
            requestCounts.merge(path, 1, Integer::sum);

            List<String> auth = headers.get("Authorization");
            if (basicAuthUser != null && !basicAuthOk(auth == null ? null : auth.get(0))) {
                return json(401, error("authorization required"));
            }

            String session = sessionFromCookie(headers.get("Cookie"));

            if ("/smartPhone/json".equals(path)) {
                return loginOrSessionCheck(method, form, session);
            }
            if ("/smartPhone/password/reset".equals(path)) {
                return passwordReset(query.get("email"));
            }
            if ("/smartPhone/data/".equals(path) || "/smartPhone/data".equals(path)) {
                if ("GET".equals(method)) {
                    return dataByKeyTimes(session, query.get("get"));
                }
                return dataPost(session, form);
            }
            if (path.startsWith("/smartPhone/location/delete/")) {
                return deleteLocation(session, path.substring("/smartPhone/location/delete/".length()));
            }
            if ("/register/device".equals(path)) {
                return registerDevice(query);
            }
            if ("/alerts/android/fcm".equals(path)) {
                return registerPushToken(query);
            }
            if ("/alerts/iphone/test".equals(path)) {
                return testPush(query.get("smartdevice_id"), query.get("message"));
            }
            if ("/register/free/yourDetails".equals(path)) {
                return "POST".equals(method) ? register(form) : text(200, "text/html; charset=utf-8", registrationPage());
            }
        }
        return text(404, "text/plain; charset=utf-8", "not found: " + path);
    }

    // E1/E2/E3: login with credentials, or a session check (empty body or GET) ---------------
    private Response loginOrSessionCheck(String method, Map<String, String> form, String session) {
        if ("POST".equals(method) && "1".equals(form.get("login"))) {
            Account acc = account(form.get("u"));
            if (acc == null || form.get("p") == null || !acc.password.equals(form.get("p"))) {
                Map<String, Object> r = error("Invalid email address or password.");
                r.put("needsLogin", true);
                return json(200, r);
            }
            return logIn(acc);
        }

        Account acc = sessionAccount(session);
        if (acc == null) {
            return json(200, needsLogin());
        }
        return json(200, loginJson(acc, session));
    }

    /** Opens a new session for the account: the login JSON with the session cookie. */
    private Response logIn(Account acc) {
        String session = randomHex(16);
        sessions.put(session, acc.email);
        Response resp = json(200, loginJson(acc, session));
        resp.cookies.add(COOKIE_NAME + "=" + session + "; Path=/; HttpOnly");
        acc.logins++;
        return resp;
    }

    private Map<String, Object> loginJson(Account acc, String session) {
        Map<String, Object> r = ok();
        r.put("sessionId", session);
        r.put("userToken", acc.userToken);
        r.put("userEmail", acc.email);
        r.put("userRegistrationId", acc.registrationId);
        // the user's identity for the in-app support service (JsonParser.extractIntercomInfo) and
        // billing; both PWIntercomHelper.isUserIdValid and RevenueCatHelper.isValidUserId want "evledor_"
        r.put("intercomUserId", "evledor_" + acc.registrationId);
        r.put("intercomJWT", "jwt-" + acc.userToken);
        r.put("userProduct", PRODUCT_FREE);
        r.put("userPurchases", new ArrayList<>());
        r.put("firstTime", acc.logins == 0);
        r.put("pushNotificationsRequested", false);
        Map<String, Object> free = new LinkedHashMap<>();
        free.put("product_id", PRODUCT_FREE);
        free.put("status", "purchased");
        r.put("products", Collections.singletonMap("ANDR", Collections.singletonList(free)));
        r.put("settings", new LinkedHashMap<>(acc.settings));
        // the subscription status the billing screens read, as data key BillingPurchases
        r.put("data", Collections.singletonMap("BillingPurchases", billingPurchases(r)));
        r.put("dataT", Collections.singletonMap("BillingPurchases", acc.created));
        return r;
    }

    /** {"product_name","recurring"}: the login's product; it has no purchase, so no expiry and no renewal. */
    private static Map<String, Object> billingPurchases(Map<String, Object> login) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("product_name", login.get("userProduct"));
        status.put("recurring", false);
        return status;
    }

    // E4 ---------------------------------------------------------------------------------------
    private Response passwordReset(String email) {
        Account acc = account(email);
        if (acc == null) {
            return json(404, error("Unknown email address."));
        }
        acc.passwordResets++;
        return json(200, ok());
    }

    // E5: GET /smartPhone/data/?get={"key":ts,...} ---------------------------------------------
    private Response dataByKeyTimes(String session, String getParam) {
        Account acc = sessionAccount(session);
        if (acc == null) {
            return json(200, needsLogin());
        }
        Object req = Json.parse(getParam == null ? "{}" : getParam);
        if (!(req instanceof Map)) {
            return json(400, error("get must be a JSON object"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> dataT = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) req).entrySet()) {
            addIfNewer(acc, e.getKey(), toLong(e.getValue()), data, dataT);
        }
        return json(200, dataAnswer(data, dataT, null));
    }

    // E6/E10/E11: POST /smartPhone/data/ with get=[key,ts,...] and/or set={"UpdatedSettings":{...}} ---------------
    private Response dataPost(String session, Map<String, String> form) {
        Account acc = sessionAccount(session);
        if (acc == null) {
            return json(200, needsLogin());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> dataT = new LinkedHashMap<>();
        List<Object> remaining = null;
        boolean settingsChanged = false;

        String set = form.get("set");
        if (set != null && !set.isEmpty()) {
            Object obj = Json.parse(set);
            // the app sends the settings under the data key it merged them into (MenuActivity,
            // SettingsUpdateTask): set={"UpdatedSettings":{"Units_WindSpeed":"2",...}}
            Object updated = (obj instanceof Map) ? ((Map<String, Object>) obj).get("UpdatedSettings") : null;
            if (!(updated instanceof Map)) {
                return json(400, error("set must be a JSON object {\"UpdatedSettings\":{...}}"));
            }
            acc.settings.putAll((Map<String, Object>) updated);
            settingsChanged = true;
        }

        String get = form.get("get");
        if (get != null && !get.isEmpty()) {
            Object arr = Json.parse(get);
            if (!(arr instanceof List)) {
                return json(400, error("get must be a JSON array [key, timestamp, ...]"));
            }
            List<Object> list = (List<Object>) arr;
            // keys whose data is newer than the app's copy, in the order asked
            List<String> newer = new ArrayList<>();
            for (int i = 0; i + 1 < list.size(); i += 2) {
                String key = String.valueOf(list.get(i));
                Object value = valueFor(acc, key);
                if (value != null && timeFor(acc, key) > toLong(list.get(i + 1))) {
                    newer.add(key);
                }
            }
            for (int i = 0; i < newer.size(); i++) {
                String key = newer.get(i);
                if (i < chunkSize) {
                    data.put(key, valueFor(acc, key));
                    dataT.put(key, timeFor(acc, key));
                }
                else {
                    if (remaining == null) {
                        remaining = new ArrayList<>();
                    }
                    remaining.add(key);
                }
            }
        }

        Map<String, Object> r = dataAnswer(data, dataT, remaining);
        if (settingsChanged) {
            r.put("settings", new LinkedHashMap<>(acc.settings));
        }
        return json(200, r);
    }

    private void addIfNewer(Account acc, String key, long clientTime, Map<String, Object> data, Map<String, Object> dataT) {
        Object value = valueFor(acc, key);
        long t = timeFor(acc, key);
        if (value != null && (clientTime <= 0 || t > clientTime)) {
            data.put(key, value);
            dataT.put(key, t);
        }
    }

    /** The account's value for key: its locations, its own data, shared data, or forecast update info. */
    private Object valueFor(Account acc, String key) {
        if ("Locations".equals(key)) {
            return new ArrayList<>(acc.locations);
        }
        if (acc.data.has(key)) {
            return acc.data.values.get(key);
        }
        if (sharedData.has(key)) {
            return sharedData.values.get(key);
        }
        return isUpdateInfoKey(acc, key) ? updateInfo() : null;
    }

    private long timeFor(Account acc, String key) {
        if ("Locations".equals(key) || acc.data.has(key)) {
            return acc.data.time(key);
        }
        if (sharedData.has(key)) {
            return sharedData.time(key);
        }
        return isUpdateInfoKey(acc, key) ? latestAnalysisTime() : 0L;
    }

    /** @return whether key is the forecast-update-info key "U-L&lt;id&gt;" of one of the account's locations */
    private boolean isUpdateInfoKey(Account acc, String key) {
        if (!key.startsWith("U-L")) {
            return false;
        }
        try {
            long id = Long.parseLong(key.substring(3));
            for (Map<String, Object> l : acc.locations) {
                if (((Long) l.get("id")) == id) {
                    return true;
                }
            }
        }
        catch (NumberFormatException ignored) {
            // not an update-info key
        }
        return false;
    }

    /** {"sources":{model:{"lastUpdateAnalysisTime":t}}}: each model's latest run by its cycle. */
    private Map<String, Object> updateInfo() {
        Map<String, Object> sources = new LinkedHashMap<>();
        for (int i = 0; i < MODELS.length; i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("lastUpdateAnalysisTime", lastRun(MODEL_CYCLE_HOURS[i]));
            sources.put(MODELS[i], m);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("sources", sources);
        return r;
    }

    private long latestAnalysisTime() {
        long latest = 0;
        for (int h : MODEL_CYCLE_HOURS) {
            latest = Math.max(latest, lastRun(h));
        }
        return latest;
    }

    /** @return the unix time (seconds) of the latest run of a model that runs every cycleHours */
    private static long lastRun(int cycleHours) {
        long cycle = cycleHours * 3600L;
        return (System.currentTimeMillis() / 1000L / cycle) * cycle;
    }

    private Map<String, Object> dataAnswer(Map<String, Object> data, Map<String, Object> dataT, List<Object> remaining) {
        Map<String, Object> r = ok();
        r.put("data", data);
        r.put("dataT", dataT);
        if (remaining != null) {
            r.put("remaining", remaining);
        }
        return r;
    }

    // E7 ---------------------------------------------------------------------------------------
    private Response deleteLocation(String session, String idText) {
        Account acc = sessionAccount(session);
        if (acc == null) {
            return json(200, needsLogin());
        }
        long id;
        try {
            id = Long.parseLong(URLDecoder.decode(idText, StandardCharsets.UTF_8));
        }
        catch (NumberFormatException e) {
            return json(400, error("bad location id"));
        }
        boolean removed = acc.locations.removeIf(l -> ((Long) l.get("id")) == id);
        if (!removed) {
            return json(404, error("Unknown location."));
        }
        touchLocations(acc);
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> dataT = new LinkedHashMap<>();
        data.put("Locations", new ArrayList<>(acc.locations));
        dataT.put("Locations", acc.data.time("Locations"));
        return json(200, dataAnswer(data, dataT, null));
    }

    private void touchLocations(Account acc) {
        // only the timestamp is kept in the data store; the list itself lives in acc.locations
        acc.data.put("Locations", Boolean.TRUE);
        acc.data.values.remove("Locations");
    }

    // E8 ---------------------------------------------------------------------------------------
    private Response registerDevice(Map<String, String> query) {
        String current = query.get("deviceuid");
        Device d = (current == null) ? null : devices.get(current);
        if (d == null) {
            d = new Device("pwid" + randomHex(12));
            devices.put(d.id, d);
        }
        return text(200, "text/plain; charset=utf-8", d.id);
    }

    // E14 --------------------------------------------------------------------------------------
    private Response registerPushToken(Map<String, String> query) {
        Device d = devices.get(query.get("deviceuid"));
        if (d == null) {
            return text(404, "text/plain; charset=utf-8", "unknown device");
        }
        String user = query.get("uid");
        if (user == null || findByToken(user) == null) {
            return text(403, "text/plain; charset=utf-8", "unknown user");
        }
        d.pushActive = "1".equals(query.get("active"));
        d.pushToken = d.pushActive ? nullToEmpty(query.get("devicetoken")) : "";
        return text(200, "text/plain; charset=utf-8", d.id + "\n");
    }

    // E9 ---------------------------------------------------------------------------------------
    private Response testPush(String smartDeviceId, String message) {
        Device d = (smartDeviceId == null) ? null : devices.get("pwid" + smartDeviceId);
        if (d == null && smartDeviceId != null) {
            d = devices.get(smartDeviceId);
        }
        if (d == null) {
            return text(404, "text/plain; charset=utf-8", "unknown device");
        }
        if (!d.pushActive || d.pushToken.isEmpty()) {
            return text(409, "text/plain; charset=utf-8", "no push token registered for this device");
        }
        d.testMessages.add(nullToEmpty(message));
        return text(200, "text/plain; charset=utf-8", "sent test notification " + d.testMessages.size() + " to " + d.id);
    }

    // E12: registration page and its form ------------------------------------------------------
    private Response register(Map<String, String> form) {
        String email = nullToEmpty(form.get("email")).trim();
        String password = nullToEmpty(form.get("password"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return json(200, error("Please enter a valid email address."));
        }
        if (password.isEmpty()) {
            return json(200, error("Please choose a password."));
        }
        if (account(email) != null) {
            return json(200, error("An account with this email address exists already."));
        }
        addAccount(email, password);
        return logIn(account(email));
    }

    private String registrationPage() {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Register</title></head>\n"
                + "<body>\n<h2>Register</h2>\n"
                + "<form id=\"reg\">\n"
                + "<p><label>Email address<br><input name=\"email\" type=\"email\" required></label></p>\n"
                + "<p><label>Password<br><input name=\"password\" type=\"password\" required></label></p>\n"
                + "<p><button type=\"submit\">Register</button></p>\n"
                + "<p id=\"err\" style=\"color:#c62828\"></p>\n"
                + "</form>\n"
                + "<p><a href=\"#\" onclick=\"if(window.evledor){window.evledor.backToLogin();}return false;\">Back to login</a></p>\n"
                + "<script>\n"
                + "document.getElementById('reg').onsubmit = function (ev) {\n"
                + "  ev.preventDefault();\n"
                + "  var body = new URLSearchParams(new FormData(ev.target)).toString();\n"
                + "  fetch('/register/free/yourDetails', {method: 'POST', credentials: 'same-origin',\n"
                + "      headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: body})\n"
                + "    .then(function (r) { return r.text(); })\n"
                + "    .then(function (t) {\n"
                + "      var j = JSON.parse(t);\n"
                + "      if (j.error) { document.getElementById('err').textContent = j.error; return; }\n"
                + "      if (window.evledor) { window.evledor.smartPhoneData(t); }\n"
                + "    });\n"
                + "};\n"
                + "</script>\n</body></html>\n";
    }

    // ==========================================================================================
    // helpers

    private Account account(String email) {
        return (email == null) ? null : accounts.get(email.trim().toLowerCase(Locale.US));
    }

    private Account requireAccount(String email) {
        Account acc = account(email);
        if (acc == null) {
            throw new IllegalArgumentException("no account: " + email);
        }
        return acc;
    }

    private Account findByToken(String userToken) {
        for (Account a : accounts.values()) {
            if (a.userToken.equals(userToken)) {
                return a;
            }
        }
        return null;
    }

    private Account sessionAccount(String session) {
        String email = (session == null) ? null : sessions.get(session);
        return account(email);
    }

    private static String sessionFromCookie(List<String> cookieHeaders) {
        if (cookieHeaders == null) {
            return null;
        }
        for (String header : cookieHeaders) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && COOKIE_NAME.equals(kv[0].trim())) {
                    return kv[1].trim().replaceAll("^\"+|\"+$", "");
                }
            }
        }
        return null;
    }

    private boolean basicAuthOk(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e) {
            return false;
        }
        return decoded.equals(basicAuthUser + ":" + basicAuthPassword);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02x", x));
        }
        return sb.toString();
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("needsLogin", false);
        r.put("status", "OK");
        return r;
    }

    private static Map<String, Object> needsLogin() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("needsLogin", true);
        return r;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "FAILED");
        r.put("error", message);
        return r;
    }

    private static Response json(int code, Map<String, Object> body) {
        return new Response(code, "application/json; charset=utf-8", Json.write(body));
    }

    private static Response text(int code, String contentType, String body) {
        return new Response(code, contentType, body);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static long toLong(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return (o == null) ? 0L : Long.parseLong(String.valueOf(o).trim());
        }
        catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            m.put(k, v);
        }
        return m;
    }

    // ==========================================================================================
    /** Minimal JSON reading and writing (objects as LinkedHashMap, arrays as List, numbers as Long/Double). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text.trim());
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) {
                throw new IllegalArgumentException("trailing text in JSON at " + p.i);
            }
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            ws();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                        continue;
                    }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            // This is looser than JSON: a leading plus sign or leading zeros pass because
            // Long.parseLong and Double.parseDouble accept them, so +07 gives 7 and 1. gives 1.0.
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw new IllegalArgumentException("bad JSON at " + start);
            }
            if (num.contains(".") || num.contains("e") || num.contains("E")) {
                return Double.parseDouble(num);
            }
            return Long.parseLong(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + i);
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        // This is looser than JSON: any other escaped character stands for itself,
                        // so a backslash followed by q gives q.
                        default: sb.append(e);
                    }
                }
                else {
                    // Control characters inside a string are kept as they arrive, though JSON
                    // requires them to be escaped.
                    sb.append(c);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            }
            else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            }
            else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            }
            else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            }
            else {
                quote(String.valueOf(v), sb);
            }
        }

        private static void quote(String str, StringBuilder sb) {
            sb.append('"');
            for (int k = 0; k < str.length(); k++) {
                char c = str.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                        }
                        else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }
}
