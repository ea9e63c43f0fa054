/*
 * A stand-in for the app's server, for tests and tries on this machine only. It speaks HTTPS on
 * 127.0.0.1 (certificate made by the build in target/) and does the server's work for the app:
 * ping, sign-in (LogonAccept, OAuth tokens, workflow logon), capabilities, settings, crawl, single
 * form download, the upload queue's posts, error reports, terms acceptance and file downloads.
 * Users, forms, records and files come from stubs/server/data; what the app posts is kept in
 * memory (tests read it with received() and record(), and make calls fail with failNext()). Its
 * logon reply never grants the mobile licence.
 */
package com.bravivia.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One request as the server received it (body de-chunked). */
    public record Exchange(String method, String path, Map<String, String> query,
                           Map<String, List<String>> headers, byte[] body) {
        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private record Token(String userID, long validUntil) { }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) { }

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    /** Seconds a token is still accepted after the lifetime the app was told, for clock steps. */
    private static final int GRACE_SECONDS = 5;

    private final ServerSocket myServer;
    private final ExecutorService myThreads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom myRandom = new SecureRandom();
    private final Gson myGson = new Gson();
    private final Path myData;
    private final JsonObject myConfig;
    private final List<JsonObject> myUsers = new ArrayList<>();
    private final Map<String, JsonObject> myForms = new LinkedHashMap<>();
    private final Map<String, JsonObject> myRecords = new LinkedHashMap<>();
    private final JsonArray myQuickNav;
    private final Map<String, String> mySessions = new ConcurrentHashMap<>();
    private final Map<String, Token> myAccessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> myRefreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> myUploadNames = new ConcurrentHashMap<>();
    private final Map<String, byte[]> myUploads = new ConcurrentHashMap<>();
    private final Map<String, List<Exchange>> myReceived = new ConcurrentHashMap<>();
    private final Map<String, Deque<Integer>> myFailures = new ConcurrentHashMap<>();
    private volatile int myTokenLifetime = Integer.getInteger("stubserver.tokenLifetime", 3600);
    private volatile String myPingAnswer = "ok";
    private volatile String myCrawlReply;
    private volatile boolean myVerbose;

    private StubServer(int port) throws Exception {
        myData = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
        myConfig = readJson(myData.resolve("server.json")).getAsJsonObject();
        for (JsonElement user : readJson(myData.resolve("users.json")).getAsJsonArray()) {
            myUsers.add(user.getAsJsonObject());
        }
        for (Path file : list(myData.resolve("forms"))) {
            JsonObject form = readJson(file).getAsJsonObject();
            myForms.put(form.get("ID").getAsString(), form);
        }
        for (Path file : list(myData.resolve("records"))) {
            JsonObject record = readJson(file).getAsJsonObject();
            myRecords.put(key(record.get("formID").getAsString(), record.get("dataID").getAsString()), record);
        }
        myQuickNav = readJson(myData.resolve("quicknav.json")).getAsJsonArray();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubserver.keystore", "target/stub-server.p12")))) {
            keys.load(in, STORE_PASSWORD);
        }
        // the JVM's first TLS provider: under Robolectric that is Conscrypt, and the JDK's own
        // then fails to start (its EC parameters come from Conscrypt)
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, myRandom);
        // a socket of its own rather than the JDK's HttpsServer, which rewrites header names
        // ("Set-cookie") while the app looks for "Set-Cookie" exactly
        myServer = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        myThreads.execute(() -> {
            while (!myServer.isClosed()) {
                try {
                    Socket socket = myServer.accept();
                    myThreads.execute(() -> serve(socket));
                } catch (Throwable ex) {
                    if (!myServer.isClosed()) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StubServer start() throws Exception {
        return new StubServer(0);
    }

    /** Runs the server alone: optional argument, the port. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.myVerbose = true;
        System.out.println("Stand-in server: " + server.root() + " (users in " + server.myData.resolve("users.json") + ")");
        new CountDownLatch(1).await();
    }

    public void stop() throws IOException {
        myServer.close();
        myThreads.shutdownNow();
    }

    /** The address the app is set up with, https://127.0.0.1:PORT/workflow. */
    public String root() {
        return "https://127.0.0.1:" + myServer.getLocalPort() + "/workflow";
    }

    /** What an endpoint received, oldest first: ping, logonaccept, token, upgrade, logon, capabilities, crawl, settings, retrieveformdata, postformdata, dataaccept, fileaccept, logerror, terms, download, image, unknown. */
    public List<Exchange> received(String endpoint) {
        return Collections.unmodifiableList(myReceived.getOrDefault(endpoint, Collections.emptyList()));
    }

    /** Makes the next count calls of an endpoint answer with status (e.g. 501, 401). */
    public void failNext(String endpoint, int count, int status) {
        Deque<Integer> queue = myFailures.computeIfAbsent(endpoint, e -> new ArrayDeque<>());
        synchronized (queue) {
            for (int i = 0; i < count; i++) {
                queue.add(status);
            }
        }
    }

    /** Every access token issued so far is refused from now on (refresh tokens stay good). */
    public void expireTokens() {
        myAccessTokens.replaceAll((t, token) -> new Token(token.userID(), 0));
    }

    /** What the ping answers from now on in its "ping" field ("ok" when the site is up). */
    public void setPingAnswer(String answer) {
        myPingAnswer = answer;
    }

    /** What every crawl answers from now on in place of the data (null: the data again). */
    public void setCrawlReply(String body) {
        myCrawlReply = body;
    }

    /** Lifetime in seconds of the access tokens issued from now on. */
    public void setTokenLifetime(int seconds) {
        myTokenLifetime = seconds;
    }

    /** The stored record of a form, with what was posted for it merged in; null if none. */
    public JsonObject record(String formID, String dataID) {
        synchronized (myRecords) {
            JsonObject record = myRecords.get(key(formID, dataID));
            return record == null ? null : record.deepCopy();
        }
    }

    /** One request per connection (HTTP/1.1, Connection: close); the body may come chunked. */
    private void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream());
             OutputStream out = socket.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.computeIfAbsent(line.substring(0, colon).trim(), h -> new ArrayList<>()).add(line.substring(colon + 1).trim());
            }
            byte[] body;
            if (headers.getOrDefault("Transfer-Encoding", List.of("")).get(0).equalsIgnoreCase("chunked")) {
                ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                     size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    chunks.write(in.readNBytes(size));
                    readLine(in);
                }
                while (!readLine(in).isEmpty()) {
                    // trailer
                }
                body = chunks.toByteArray();
            } else {
                body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", List.of("0")).get(0)));
            }
            URI uri = URI.create(requestLine[1]);
            Reply reply = handle(new Exchange(requestLine[0], uri.getPath(), parseForm(uri.getRawQuery()), headers, body));
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status() + " " + reason(reply.status()) + "\r\n");
            reply.headers().forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            head.append("Content-Type: ").append(reply.type()).append("\r\nContent-Length: ").append(reply.body().length)
                    .append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body());
            if (myVerbose) {
                System.out.println(requestLine[0] + " " + requestLine[1] + " -> " + reply.status());
            }
        } catch (Exception ex) {
            if (myVerbose) {
                ex.printStackTrace();
            }
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            default: return "Status " + status;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private Reply handle(Exchange exchange) {
        String path = exchange.path().toLowerCase();
        if (path.startsWith("/workflow/")) {
            path = path.substring("/workflow".length());
        }
        String endpoint = endpoint(path, exchange.query());
        myReceived.computeIfAbsent(endpoint, e -> new CopyOnWriteArrayList<>()).add(exchange);
        Integer failure = nextFailure(endpoint);
        if (failure != null) {
            return reply(failure, "text/plain", "Failure set by the test: " + endpoint);
        }
        try {
            return route(endpoint, path, exchange);
        } catch (Exception ex) {
            return reply(500, "text/plain", String.valueOf(ex));
        }
    }

    private static String endpoint(String path, Map<String, String> query) {
        String function = query.getOrDefault("function", "").toLowerCase();
        switch (path) {
            case "/mobile/ping.ashx": return "ping";
            case "/xweb/security/logonaccept.ashx": return "logonaccept";
            case "/oauth/token": return "token";
            case "/oauth/upgrade": return "upgrade";
            case "/mobile/logon.ashx": return "logon";
            case "/mobile/capabilities.ashx": return "capabilities";
            case "/mobile/crawl.ashx": return "crawl";
            case "/mobile/getdefaultsettings.ashx": return "settings";
            case "/mobile/retrieveformdata.ashx": return "retrieveformdata";
            case "/mobile/postformdata.ashx": return "postformdata";
            case "/mobile/dataaccept.ashx": return "dataaccept";
            case "/mobile/fileaccept.ashx": return "fileaccept";
            case "/mobile/mobile.ashx":
                return function.equals("logon") ? "logon"
                        : function.equals("updatetermsandconditionsacceptance") ? "terms" : "unknown";
            case "/xweb/core/core.ashx": return function.equals("logerror") ? "logerror" : "unknown";
            default:
                if (path.matches("/service\\.ashx/[^/]+/(download|image)")) {
                    return path.substring(path.lastIndexOf('/') + 1);
                }
                return "unknown";
        }
    }

    private Integer nextFailure(String endpoint) {
        Deque<Integer> queue = myFailures.get(endpoint);
        if (queue == null) {
            return null;
        }
        synchronized (queue) {
            return queue.poll();
        }
    }

    private Reply route(String endpoint, String path, Exchange request) throws IOException {
        switch (endpoint) {
            case "ping": return ping();
            case "logonaccept": return logonAccept(request);
            case "token": return token(request);
            case "upgrade": return upgrade(request);
            case "capabilities": return sendJson(myConfig.get("capabilities"));
            case "logerror": return reply(200, "text/plain", "");
            case "unknown": return reply(404, "text/plain", "Not found");
            default: break;
        }
        // everything else is an API call: it needs a token this server issued and that is still good
        JsonObject user = bearerUser(request);
        if (user == null) {
            return reply(401, "text/plain", "Unauthorized");
        }
        switch (endpoint) {
            case "logon": return logon(user);
            case "settings": return settings();
            case "crawl": return crawl(user, request);
            case "retrieveformdata": return retrieveFormData(request);
            case "postformdata": return postFormData(request);
            case "dataaccept": return dataAccept(request);
            case "fileaccept": return fileAccept(request);
            case "terms": return terms(user, request);
            default: return file(path.split("/")[2]);
        }
    }

    private Reply ping() throws IOException {
        JsonObject ping = new JsonObject();
        ping.addProperty("ping", myPingAnswer);
        for (String name : new String[]{"currentAPIVersion", "requiredAPIVersion", "systemID", "pimFullVersion"}) {
            ping.add(name, myConfig.get(name));
        }
        return sendJson(ping);
    }

    /** E2: checks the credentials and opens a session, handed out as the uniAuthSess cookie. */
    private Reply logonAccept(Exchange request) throws IOException {
        Map<String, String> form = parseForm(request.text());
        for (JsonObject user : myUsers) {
            if (user.get("username").getAsString().equalsIgnoreCase(form.getOrDefault("username", ""))
                    && user.get("password").getAsString().equals(form.get("password"))) {
                String session = newSecret();
                mySessions.put(session, user.get("userID").getAsString());
                // not HttpOnly (the JDK hides those from the app), Path=/ so /oauth/token gets it
                return new Reply(200, "text/xml", "<result success=\"true\"/>".getBytes(StandardCharsets.UTF_8),
                        Map.of("Set-Cookie", "uniAuthSess=" + session + "; Path=/; Secure"));
            }
        }
        return reply(401, "text/xml", "<result reason=\"401\"/>");
    }

    /** E3: password grant authorised by the session cookie, refresh grant by a refresh token. */
    private Reply token(Exchange request) throws IOException {
        Map<String, String> form = parseForm(request.text());
        String userID = null;
        String refreshToken = null;
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("password")) {
            String session = cookie(request, "uniAuthSess");
            userID = session == null ? null : mySessions.remove(session);
            if (userID != null) {
                refreshToken = newSecret();
                myRefreshTokens.put(refreshToken, userID);
            }
        } else if (grant.equals("refresh_token")) {
            refreshToken = form.get("refresh_token");
            userID = refreshToken == null ? null : myRefreshTokens.get(refreshToken);
        } else {
            return sendError("unsupported_grant_type");
        }
        if (userID == null) {
            return sendError("invalid_grant");
        }
        int lifetime = myTokenLifetime;
        String accessToken = newSecret();
        myAccessTokens.put(accessToken, new Token(userID, now() + (lifetime + GRACE_SECONDS) * 1000L));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", accessToken);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", lifetime);
        reply.addProperty("refresh_token", refreshToken);
        return sendJson(reply);
    }

    /** E4: an upgrade token (for the browser) in exchange for a refresh token, which stays good. */
    private Reply upgrade(Exchange request) throws IOException {
        String refreshToken = parseForm(request.text()).get("refresh_token");
        String userID = refreshToken == null ? null : myRefreshTokens.get(refreshToken);
        if (userID == null) {
            return sendError("invalid_grant");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("upgrade_token", newSecret());
        reply.addProperty("refresh_token", refreshToken);
        return sendJson(reply);
    }

    private JsonObject bearerUser(Exchange request) {
        List<String> headers = request.headers().get("Authorization");
        String header = headers == null ? null : headers.get(0);
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Token token = myAccessTokens.get(header.substring(7).trim());
        if (token == null || token.validUntil() < now()) {
            return null;
        }
        return user(token.userID());
    }

    private JsonObject user(String userID) {
        for (JsonObject user : myUsers) {
            if (user.get("userID").getAsString().equals(userID)) {
                return user;
            }
        }
        return null;
    }

    /** E5: who the token's user is; never a mobile licence (no hasLicense, no licenseType). */
    private Reply logon(JsonObject user) throws IOException {
        String xml = "<logon user=\"" + user.get("userID").getAsString()
                + "\" ui=\"" + user.get("ui").getAsString()
                + "\" systemID=\"" + myConfig.get("systemID").getAsString()
                + "\" pimFullVersion=\"" + myConfig.get("pimFullVersion").getAsString()
                + "\" hasAcceptedPolicy=\"" + user.get("hasAcceptedPolicy").getAsBoolean() + "\"/>";
        return reply(200, "text/xml", xml);
    }

    private Reply settings() throws IOException {
        JsonObject settings = myConfig.getAsJsonObject("settings").deepCopy();
        settings.addProperty("base_url", root() + "/");
        return sendJson(settings);
    }

    /** E7: every form, the user's records and the shared ones, the data files they name, quick-nav entries; stats counted from them. */
    private Reply crawl(JsonObject user, Exchange request) throws IOException {
        if (!myForms.containsKey(request.query().getOrDefault("form", ""))) {
            return reply(404, "text/plain", "Unknown form");
        }
        if (myCrawlReply != null) {
            return reply(200, "application/json", myCrawlReply);
        }
        String userID = user.get("userID").getAsString();
        JsonArray items = new JsonArray();
        for (JsonObject form : myForms.values()) {
            items.add(form);
        }
        int forms = items.size();
        Set<String> files = new TreeSet<>();
        synchronized (myRecords) {
            for (JsonObject record : myRecords.values()) {
                String dataID = record.get("dataID").getAsString();
                if (dataID.equals(userID) || user(dataID) == null) {
                    items.add(record.deepCopy());
                    // a record names a file by a binding whose value is the file's ID
                    for (JsonElement context : record.getAsJsonArray("contexts")) {
                        for (JsonElement binding : context.getAsJsonObject().getAsJsonArray("bindings")) {
                            JsonElement value = binding.getAsJsonObject().get("value");
                            if (value != null && value.isJsonPrimitive() && dataFile(value.getAsString().toLowerCase()) != null) {
                                files.add(value.getAsString());
                            }
                        }
                    }
                }
            }
        }
        int data = items.size() - forms;
        for (String file : files) {
            JsonObject source = new JsonObject();
            source.addProperty("type", "downloadSource");
            source.addProperty("value", file);
            items.add(source);
        }
        for (JsonElement entry : myQuickNav) {
            JsonObject quickNav = entry.getAsJsonObject().deepCopy();
            quickNav.addProperty("type", "quickNav");
            items.add(quickNav);
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("type", "stats");
        stats.addProperty("formDefinitionCount", forms);
        stats.addProperty("formDataCount", data);
        stats.addProperty("downloadSourceCount", files.size());
        stats.addProperty("quickNavCount", myQuickNav.size());
        JsonArray reply = new JsonArray();
        reply.add(stats);
        reply.addAll(items);
        return sendJson(reply);
    }

    /** E9: the form and the record asked for. */
    private Reply retrieveFormData(Exchange request) throws IOException {
        String formID = request.query().getOrDefault("form", "");
        JsonObject record = record(formID, request.query().getOrDefault("data", ""));
        if (!myForms.containsKey(formID) || record == null) {
            return reply(404, "text/plain", "No such form or record");
        }
        JsonArray reply = new JsonArray();
        reply.add(myForms.get(formID));
        reply.add(record);
        return sendJson(reply);
    }

    /** E10: a submitted form; its values are merged into the record it was opened on (the root context's origin). */
    private Reply postFormData(Exchange request) throws IOException {
        String formID = request.query().getOrDefault("form", "");
        if (!myForms.containsKey(formID)) {
            return reply(404, "text/plain", "Unknown form");
        }
        JsonObject posted = JsonParser.parseString(request.text()).getAsJsonObject();
        JsonObject postedRoot = null;
        for (JsonElement context : posted.getAsJsonArray("contexts")) {
            if (isRoot(context.getAsJsonObject())) {
                postedRoot = context.getAsJsonObject();
            }
        }
        if (postedRoot == null) {
            return reply(400, "text/plain", "No root context");
        }
        String dataID = postedRoot.has("origin") ? postedRoot.get("origin").getAsString()
                : posted.has("dataID") ? posted.get("dataID").getAsString() : postedRoot.get("id").getAsString();
        synchronized (myRecords) {
            JsonObject record = myRecords.get(key(formID, dataID));
            if (record == null) {
                record = new JsonObject();
                record.addProperty("type", "data");
                record.addProperty("formID", formID);
                record.addProperty("dataID", dataID);
                record.add("contexts", new JsonArray());
                myRecords.put(key(formID, dataID), record);
            }
            for (JsonElement element : posted.getAsJsonArray("contexts")) {
                merge(record, element.getAsJsonObject(), dataID);
            }
        }
        return reply(200, "text/plain", "");
    }

    private static boolean isRoot(JsonObject context) {
        return context.has("isRootContext") && context.get("isRootContext").getAsBoolean();
    }

    private static void merge(JsonObject record, JsonObject posted, String dataID) {
        JsonObject target = null;
        for (JsonElement element : record.getAsJsonArray("contexts")) {
            JsonObject context = element.getAsJsonObject();
            if (isRoot(posted) ? isRoot(context) : context.get("id").getAsString().equals(posted.get("id").getAsString())) {
                target = context;
            }
        }
        if (target == null) {
            target = new JsonObject();
            target.addProperty("id", isRoot(posted) ? dataID : posted.get("id").getAsString());
            target.addProperty("isRootContext", isRoot(posted));
            target.add("bindings", new JsonArray());
            record.getAsJsonArray("contexts").add(target);
        }
        JsonArray items = target.getAsJsonArray("bindings");
        for (JsonElement element : posted.getAsJsonArray("bindings")) {
            JsonObject postedItem = element.getAsJsonObject();
            JsonObject item = null;
            for (JsonElement existing : items) {
                if (existing.getAsJsonObject().get("n").getAsString().equals(postedItem.get("n").getAsString())) {
                    item = existing.getAsJsonObject();
                }
            }
            if (item == null) {
                item = new JsonObject();
                item.add("n", postedItem.get("n"));
                items.add(item);
            }
            if (postedItem.has("value")) {
                item.add("value", postedItem.get("value"));
            } else {
                item.remove("value");
            }
        }
    }

    /** E11: a data object (pins, EXIF, answers); received("dataaccept") keeps it. */
    private Reply dataAccept(Exchange request) throws IOException {
        JsonObject posted = JsonParser.parseString(request.text()).getAsJsonObject();
        String id = request.query().get("ID");
        if (id == null || !posted.has("#id")) {
            return reply(400, "text/plain", "No ID");
        }
        return reply(200, "text/plain", "");
    }

    /** E12: a file, kept by its ID and served again by the download and image routes. */
    private Reply fileAccept(Exchange request) throws IOException {
        String id = request.query().get("ID");
        String name = request.query().get("filename");
        if (id == null || name == null || request.body().length == 0) {
            return reply(400, "text/plain", "No ID, filename or content");
        }
        myUploadNames.put(id.toLowerCase(), name);
        myUploads.put(id.toLowerCase(), request.body());
        return reply(200, "text/plain", "");
    }

    /** E14: the user's answer to the terms; the reply names the home form. */
    private Reply terms(JsonObject user, Exchange request) throws IOException {
        JsonObject posted = JsonParser.parseString(request.text()).getAsJsonObject();
        synchronized (myUsers) {
            user.addProperty("hasAcceptedPolicy", posted.get("Terms_And_Conditions_Accepted").getAsInt() == 1);
        }
        return reply(200, "text/xml", "<logon ui=\"" + user.get("ui").getAsString() + "\"/>");
    }

    /** E15-E17: a file it holds, uploaded or from data/files/ID.ext. */
    private Reply file(String id) throws IOException {
        String name = myUploadNames.get(id);
        byte[] content = myUploads.get(id);
        Path file = content == null ? dataFile(id) : null;
        if (file != null) {
            name = file.getFileName().toString();
            content = Files.readAllBytes(file);
        }
        if (content == null) {
            return reply(404, "text/plain", "No such file");
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return new Reply(200, type == null ? "application/octet-stream" : type, content,
                Map.of("Content-Disposition", "attachment; filename=\"" + name + "\""));
    }

    /** data/files/ID.ext for a lower-case ID, or null. */
    private Path dataFile(String id) throws IOException {
        for (Path file : list(myData.resolve("files"))) {
            if (file.getFileName().toString().toLowerCase().startsWith(id + ".")) {
                return file;
            }
        }
        return null;
    }

    /** The real clock: Robolectric moves the System.currentTimeMillis() of the classes it loads. */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        myRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String key(String formID, String dataID) {
        return formID.toLowerCase() + "|" + dataID.toLowerCase();
    }

    private static String cookie(Exchange request, String name) {
        for (String header : request.headers().getOrDefault("Cookie", Collections.emptyList())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (text != null && !text.isEmpty()) {
            for (String part : text.split("&")) {
                String[] pair = part.split("=", 2);
                result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private Reply sendError(String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        return sendJson(reply);
    }

    private Reply sendJson(JsonElement json) {
        return reply(200, "application/json; charset=utf-8", myGson.toJson(json));
    }

    private static Reply reply(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static JsonElement readJson(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static List<Path> list(Path folder) throws IOException {
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                stream.forEach(files::add);
            }
        }
        Collections.sort(files);
        return files;
    }
}
