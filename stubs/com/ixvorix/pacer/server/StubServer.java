/*
 * Stand-in for the app's servers, which cannot be reached here: api.runner.example (api/v2/... and
 * api/v1/notifications/status.json), updates.example (RunApp/AndroidVersion.php) and the avatar hosts
 * pacer-api.example, pacer-host.example and avatars.example. It answers HTTP proxy requests (the
 * request line carries the absolute URL) and origin-form requests with a Host header, by host and
 * path; a CONNECT on the same port is tunnelled to its TLS side, which serves api.runner.example with
 * a self-signed certificate made once by keytool into KEY_STORE (clients trust it through
 * javax.net.ssl.trustStore). Like the real API, it refuses api.runner.example over plain HTTP (403).
 * Every answer is computed from its own state, which starts from a JSON data file (accounts,
 * friends, badge catalogue and earned badges, challenges, notifications, latest version, staff email
 * domain).
 */
package com.ixvorix.pacer.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class StubServer implements HttpHandler {
    /** The key pair and certificate of api.runner.example, made on the first start; also the clients' trust store. */
    public static final String KEY_STORE = "target/stub-server.p12", KEY_STORE_PASSWORD = "stub-server";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<String> AVATAR_HOSTS = Arrays.asList("pacer-api.example", "pacer-host.example", "avatars.example");
    // The fields model.Run reads back; "id" (the sequential id) is set by the server.
    private static final String[] RUN_FIELDS = {"trackingData", "timeZone", "startTime", "timeAdded", "totalDuration",
            "totalDistance", "averagePace", "totalCalories", "guid", "keyPoints"};

    private ServerSocket front; // the one port: CONNECT goes to tls, anything else to server
    private HttpServer server, tls;
    private JsonNode version, badges, challenges;
    private String staffDomain; // the data file's staff_email_domain: staff sign-ups need an address there
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // session cookie -> token
    private final Map<String, String> tokens = new HashMap<>();   // token -> user id
    private final Map<String, byte[]> avatars = new HashMap<>();  // user id -> uploaded image
    private final List<ObjectNode> runs = new ArrayList<>();      // Run fields plus "_user" and "_deleted"
    private final List<ObjectNode> activities = new ArrayList<>(); // activity fields plus "_user"
    private int nextUserId = 1, nextRunId = 1, nextActivityId = 1;
    private final List<String> bareRoutes = new ArrayList<>(); // routes whose next answer has no response_data

    public static StubServer start(int port, File dataFile) throws IOException {
        StubServer stub = new StubServer();
        stub.load(MAPPER.readTree(dataFile));
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        stub.tls = tls;
        for (HttpServer s : new HttpServer[]{stub.server, stub.tls}) {
            s.createContext("/", stub);
            s.start();
        }
        stub.front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(stub::accept, "StubServer " + stub.getPort());
        accept.setDaemon(true);
        accept.start();
        return stub;
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
        tls.stop(0);
    }

    /** Makes the next answer to an api/v2 route (e.g. "POST login") a success without response_data. */
    public synchronized void answerBareOnce(String route) {
        bareRoutes.add(route);
    }

    /** The stored account of this email (with the sign-up's fields, e.g. "accept"), else null. */
    public synchronized JsonNode account(String email) {
        return byField("email", lower(email));
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Server stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    private static SSLContext sslContext() throws IOException {
        try {
            File file = new File(KEY_STORE);
            if (!file.exists()) {
                file.getAbsoluteFile().getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", KEY_STORE, "-storetype", "PKCS12", "-storepass", KEY_STORE_PASSWORD,
                        "-alias", "api.runner.example", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=api.runner.example", "-ext", "SAN=dns:api.runner.example").inheritIO().start();
                if (keytool.waitFor() != 0)
                    throw new IOException("keytool failed to make " + KEY_STORE);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keys.load(in, KEY_STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket client = front.accept();
                new Thread(() -> relay(client)).start();
            } catch (IOException e) {
                return; // stopped
            }
        }
    }

    // Reads the first request line; CONNECT is answered and tunnelled to tls, anything else goes to server as it came.
    private void relay(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String line = readLine(in);
            boolean connect = line.startsWith("CONNECT ");
            while (connect && !readLine(in).trim().isEmpty()) ; // the CONNECT's headers
            Socket target = new Socket("127.0.0.1", (connect ? tls : server).getAddress().getPort());
            if (connect)
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            else
                target.getOutputStream().write(line.getBytes(StandardCharsets.ISO_8859_1));
            new Thread(() -> pipe(target, client)).start();
            pipe(client, target);
        } catch (IOException e) {
            close(client);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            line.append((char) c);
            if (c == '\n')
                break;
        }
        return line.toString();
    }

    // Copies until either side ends, then closes both.
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void load(JsonNode data) {
        version = data.get("version");
        staffDomain = data.get("staff_email_domain").asText();
        badges = data.get("badges");
        challenges = data.get("challenges");
        for (JsonNode node : data.path("users")) {
            ObjectNode user = (ObjectNode) node;
            String id = user.get("id").asText();
            users.put(id, user);
            nextUserId = Math.max(nextUserId, user.get("id").asInt() + 1);
            for (Iterator<Map.Entry<String, JsonNode>> it = user.with("badges").getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> earned = it.next();
                JsonNode badge = find(badges, "image", earned.getKey());
                addActivity(id, Integer.parseInt(earned.getKey()), null, 1, "badge", badge.path("title").asText(),
                        badge.path("details").asText(), earned.getValue().asText());
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = user.with("challenges").getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> joined = it.next();
                JsonNode challenge = find(challenges, "id", joined.getKey());
                if (joined.getValue().path("status").asInt() == 2)
                    addActivity(id, challenge.path("id").asInt(), null, 2, "challenge", challenge.path("title").asText(),
                            challenge.path("description").asText(), joined.getValue().path("at").asText());
            }
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> form = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data"))
                parseMultipart(body, type, form, files);
            else if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
                    if (!pair.isEmpty())
                        form.put(URLDecoder.decode(pair.replaceFirst("=.*", ""), "UTF-8"),
                                URLDecoder.decode(pair.contains("=") ? pair.substring(pair.indexOf('=') + 1) : "", "UTF-8"));
            route(ex, host, ex.getRequestMethod() + " " + uri.getPath(), form, files, body);
        } catch (Exception e) {
            plain(ex, 500, String.valueOf(e));
        }
    }

    private void route(HttpExchange ex, String host, String route, Map<String, String> form, Map<String, byte[]> files,
                       byte[] body) throws IOException {
        Matcher m;
        if (AVATAR_HOSTS.contains(host) && (m = Pattern.compile("GET /avatars/([^/]+)\\.png").matcher(route)).matches()) {
            byte[] image = avatars.get(m.group(1));
            if (image == null)
                plain(ex, 404, "No such avatar");
            else
                send(ex, 200, image.length > 0 && image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image, null);
            return;
        }
        if (host.equals("updates.example") && route.equals("GET /RunApp/AndroidVersion.php")) {
            ok(ex, version, null);
            return;
        }
        if (host.equals("api.runner.example") && !(ex instanceof HttpsExchange)) {
            plain(ex, 403, "https required");
            return;
        }
        String user = signedIn(ex, form);
        if (host.equals("api.runner.example") && route.equals("GET /api/v1/notifications/status.json")) {
            boolean unread = false;
            for (JsonNode n : user == null ? MAPPER.createArrayNode() : users.get(user).path("notifications"))
                unread |= !n.path("read").asBoolean();
            ObjectNode status = MAPPER.createObjectNode();
            status.put("has_new", unread);
            send(ex, 200, "application/json", MAPPER.writeValueAsBytes(status), null);
            return;
        }
        if (!host.equals("api.runner.example") || !route.contains(" /api/v2/")) {
            plain(ex, 404, "No route " + host + " " + route);
            return;
        }
        route = route.replace(" /api/v2/", " ");
        if (bareRoutes.remove(route)) {
            ok(ex, null, null);
            return;
        }
        switch (route) {
            case "POST signin": {
                ObjectNode account = byField("email", lower(form.get("email")));
                if (account == null || !account.has("password") || !account.get("password").asText().equals(form.get("password")))
                    error(ex, "0001", "Invalid email/password");
                else
                    signIn(ex, account.get("id").asText(), newToken(account.get("id").asText()));
                return;
            }
            case "POST login": {
                String token = form.get("token");
                if (token == null || !tokens.containsKey(token))
                    error(ex, "0001", "Invalid token");
                else
                    signIn(ex, tokens.get(token), token);
                return;
            }
            case "POST sociallogin": {
                ObjectNode account = byField("fbuid", form.get("uid"));
                ObjectNode sameEmail = byField("email", lower(form.get("email")));
                if (account != null)
                    signIn(ex, account.get("id").asText(), newToken(account.get("id").asText()));
                else if (sameEmail != null && sameEmail.path("fbuid").isTextual())
                    error(ex, "0001", "This email belongs to an account linked to another Facebook account");
                else
                    error(ex, "0003", "No account is linked to this Facebook user");
                return;
            }
            case "POST signup": {
                String email = lower(form.get("[user]email"));
                if (byField("email", email) != null) {
                    error(ex, "0001", "Email address is already in use");
                    return;
                }
                if (form.containsKey("[user]branch") && !email.endsWith(staffDomain)) {
                    error(ex, "0002", "Staff must use a corporate email address");
                    return;
                }
                ObjectNode account = MAPPER.createObjectNode();
                String id = String.valueOf(nextUserId++);
                account.put("id", id);
                account.put("email", email);
                for (String field : new String[]{"name", "phone", "gender", "country", "password", "company", "branch", "department", "accept"})
                    if (form.containsKey("[user]" + field))
                        account.put(field, form.get("[user]" + field));
                account.put("birthdate", date(form.get("[user]birthdate")));
                if (form.get("fbuid") != null && byField("fbuid", form.get("fbuid")) == null)
                    account.put("fbuid", form.get("fbuid"));
                users.put(id, account);
                if (files.containsKey("[user]avatar"))
                    avatars.put(id, files.get("[user]avatar"));
                signIn(ex, id, newToken(id));
                return;
            }
            case "POST restore.json":
                if (byField("email", lower(form.get("email"))) == null)
                    error(ex, "0001", "No account with this email");
                else
                    ok(ex, null, null);
                return;
        }
        if (user == null) {
            plain(ex, 401, "Not signed in");
            return;
        }
        ObjectNode account = users.get(user);
        ArrayNode list = MAPPER.createArrayNode();
        switch (route) {
            case "POST change_pass.json":
                account.put("password", form.get("password"));
                ok(ex, null, null);
                return;
            case "POST profile/update.json": {
                for (String field : new String[]{"name", "phone", "gender", "country"})
                    if (form.containsKey("[user]" + field))
                        account.put(field, form.get("[user]" + field));
                if (form.containsKey("[user]birthdate"))
                    account.put("birthdate", date(form.get("[user]birthdate")));
                for (String field : new String[]{"height", "weight"})
                    if (form.containsKey("[user]" + field))
                        account.put(field, Integer.parseInt(form.get("[user]" + field).trim()));
                if (files.containsKey("[user]avatar"))
                    avatars.put(user, files.get("[user]avatar"));
                String token = sessions.get(cookie(ex));
                ok(ex, loginData(user, token != null ? token : newToken(user)), null);
                return;
            }
            case "PUT users/cancel":
                users.remove(user);
                tokens.values().removeIf(user::equals);
                avatars.remove(user);
                runs.removeIf(r -> r.get("_user").asText().equals(user));
                activities.removeIf(a -> a.get("_user").asText().equals(user));
                ok(ex, null, null);
                return;
            case "POST fbuid.json": {
                ObjectNode other = byField("fbuid", form.get("uid"));
                if (other != null && other != account) {
                    error(ex, "0001", "This Facebook account is linked to another account");
                } else {
                    account.put("fbuid", form.get("uid"));
                    ok(ex, null, null);
                }
                return;
            }
            case "POST notifications.json":
                for (JsonNode n : account.path("notifications")) {
                    ObjectNode item = list.addObject();
                    for (String field : new String[]{"title", "body", "details", "notification_type"})
                        item.put(field, n.get(field));
                    ((ObjectNode) n).put("read", true);
                }
                ok(ex, list, null);
                return;
            case "POST badges.json":
                for (JsonNode b : badges) {
                    ObjectNode badge = list.addObject();
                    for (String field : new String[]{"image", "title", "details", "description"})
                        badge.put(field, b.get(field));
                    badge.put("created_at", account.with("badges").path(b.get("image").asText()).getTextValue());
                }
                ok(ex, list, null);
                return;
            case "POST runs.json":
                for (JsonNode uploaded : MAPPER.readTree(body).path("Runs")) {
                    String guid = uploaded.path("guid").asText();
                    if (guid.isEmpty() || findRun(user, guid, null) != null)
                        continue;
                    ObjectNode run = MAPPER.createObjectNode();
                    for (String field : RUN_FIELDS)
                        if (uploaded.has(field))
                            run.put(field, uploaded.get(field));
                    run.put("id", nextRunId++);
                    run.put("_user", user);
                    run.put("_deleted", false);
                    runs.add(run);
                    addRunActivity(user, run);
                    ObjectNode item = list.addObject();
                    item.put("guid", guid);
                    item.put("id", run.get("id"));
                }
                ok(ex, list, null);
                return;
            case "GET runs/list.json":
            case "GET runs/deleted.json":
                for (ObjectNode run : runs)
                    if (run.get("_user").asText().equals(user) && run.get("_deleted").asBoolean() == route.contains("deleted")) {
                        ObjectNode item = list.addObject();
                        item.put("guid", run.get("guid"));
                        item.put("id", run.get("id"));
                    }
                ok(ex, list, null);
                return;
            case "GET challenges/list.json":
                for (JsonNode c : challenges) {
                    ObjectNode challenge = list.addObject();
                    for (String field : new String[]{"id", "title", "description", "picture"})
                        challenge.put(field, c.get(field));
                    challenge.put("status", account.with("challenges").path(c.get("id").asText()).path("status").asInt(0));
                }
                ok(ex, list, null);
                return;
            case "POST friends.json":
                for (JsonNode friend : account.path("friends"))
                    if (users.containsKey(friend.asText()))
                        list.add(userJson(friend.asText()));
                ok(ex, list, null);
                return;
            case "GET activity.json":
                ok(ex, activitiesOf(user), null);
                return;
        }
        if ((m = Pattern.compile("(GET|DELETE) run/(.+)\\.json").matcher(route)).matches()) {
            String guid = m.group(2);
            ObjectNode run = findRun(m.group(1).equals("GET") ? null : user, guid, false);
            if (run == null) {
                plain(ex, 404, "No such run");
            } else if (m.group(1).equals("GET")) {
                ObjectNode answer = MAPPER.createObjectNode();
                for (String field : RUN_FIELDS)
                    if (run.has(field))
                        answer.put(field, run.get(field));
                answer.put("id", run.get("id"));
                ok(ex, answer, null);
            } else {
                run.put("_deleted", true);
                activities.removeIf(a -> a.get("_user").asText().equals(user) && guid.equals(a.path("target_guid").getTextValue()));
                ok(ex, null, null);
            }
        } else if ((m = Pattern.compile("POST challenges/join/(\\d+)\\.json").matcher(route)).matches()
                && find(challenges, "id", m.group(1)) != null) {
            ObjectNode status = account.with("challenges").with(m.group(1));
            if (status.path("status").asInt() != 2)
                status.put("status", 1);
            ok(ex, null, null);
        } else if ((m = Pattern.compile("GET activity/(.+)\\.json").matcher(route)).matches() && users.containsKey(m.group(1))) {
            ok(ex, activitiesOf(m.group(1)), null);
        } else {
            plain(ex, 404, "No route " + host + " " + route);
        }
    }

    private String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
            for (String part : header.split(";"))
                if (part.trim().startsWith("session="))
                    return part.trim().substring("session=".length());
        return null;
    }

    // The user of the session cookie, else the "user" form field that some calls send.
    private String signedIn(HttpExchange ex, Map<String, String> form) {
        String token = sessions.get(cookie(ex));
        String user = token == null ? null : tokens.get(token);
        return user == null && users.containsKey(form.get("user")) ? form.get("user") : user;
    }

    private String newToken(String user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    private void signIn(HttpExchange ex, String user, String token) throws IOException {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, token);
        ok(ex, loginData(user, token), "session=" + session + "; Path=/");
    }

    private ObjectNode loginData(String user, String token) {
        ObjectNode data = MAPPER.createObjectNode();
        data.put("profile", userJson(user));
        data.put("token", token);
        return data;
    }

    // Totals (distance in km) are the data file's figures plus the runs uploaded here.
    private ObjectNode userJson(String id) {
        ObjectNode user = users.get(id), json = MAPPER.createObjectNode();
        json.put("id", id);
        for (String field : new String[]{"name", "email", "phone", "gender", "country", "birthdate"})
            json.put(field, user.path(field).getTextValue());
        json.put("avatar", avatars.containsKey(id) ? "/avatars/" + id + ".png" : null);
        json.put("height", user.path("height").asInt());
        json.put("weight", user.path("weight").asInt());
        int count = user.path("total_runs").asInt();
        double calories = user.path("total_calories").asDouble(), km = user.path("total_distance").asDouble();
        double seconds = user.path("average_pace").asDouble() * km;
        for (ObjectNode run : runs)
            if (run.get("_user").asText().equals(id) && !run.get("_deleted").asBoolean()) {
                count++;
                calories += run.path("totalCalories").asDouble();
                km += run.path("totalDistance").asDouble();
                seconds += run.path("totalDuration").asDouble();
            }
        json.put("total_runs", count);
        json.put("total_calories", calories);
        json.put("total_distance", km);
        json.put("average_pace", km > 0 ? seconds / km : 0);
        return json;
    }

    private ObjectNode byField(String field, String value) {
        for (ObjectNode user : users.values())
            if (value != null && value.equalsIgnoreCase(user.path(field).getTextValue()))
                return user;
        return null;
    }

    private static JsonNode find(JsonNode array, String field, String value) {
        for (JsonNode node : array)
            if (node.path(field).asText().equals(value))
                return node;
        return null;
    }

    // user null matches any owner, deleted null matches either state.
    private ObjectNode findRun(String user, String guid, Boolean deleted) {
        for (ObjectNode run : runs)
            if (run.path("guid").asText().equals(guid) && (user == null || run.get("_user").asText().equals(user))
                    && (deleted == null || run.get("_deleted").asBoolean() == deleted))
                return run;
        return null;
    }

    private void addRunActivity(String user, ObjectNode run) {
        long added = run.path("timeAdded").asLong() > 0 ? run.path("timeAdded").asLong() * 1000 : System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("MMMM d, yyyy", Locale.US), time = new SimpleDateFormat("hh:mma", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("GMT" + run.path("timeZone").asText()));
        time.setTimeZone(day.getTimeZone());
        long duration = run.path("totalDuration").asLong();
        addActivity(user, run.get("id").asInt(), run.path("guid").asText(), 0, "run", "Running on "
                + day.format(new Date(added)).toUpperCase(Locale.US) + " at " + time.format(new Date(added)).toUpperCase(Locale.US),
                String.format(Locale.US, "%.2f km in %02d:%02d:%02d", run.path("totalDistance").asDouble(),
                        duration / 3600, (duration / 60) % 60, duration % 60), utc(added));
    }

    private void addActivity(String user, int targetId, String guid, int typeId, String type, String title, String details,
                             String createdAt) {
        ObjectNode activity = MAPPER.createObjectNode();
        activity.put("id", nextActivityId++);
        activity.put("target_id", targetId);
        activity.put("target_guid", guid);
        activity.put("target_type_id", typeId);
        activity.put("act_type", type);
        activity.put("title", title);
        activity.put("details", details);
        activity.put("created_at", createdAt);
        activity.put("_user", user);
        activities.add(activity);
    }

    // Newest first.
    private ArrayNode activitiesOf(String user) {
        List<ObjectNode> own = new ArrayList<>();
        for (ObjectNode activity : activities)
            if (activity.get("_user").asText().equals(user))
                own.add(activity);
        own.sort((a, b) -> b.get("created_at").asText().equals(a.get("created_at").asText())
                ? b.get("id").asInt() - a.get("id").asInt() : b.get("created_at").asText().compareTo(a.get("created_at").asText()));
        ArrayNode list = MAPPER.createArrayNode();
        for (ObjectNode activity : own) {
            ObjectNode item = list.addObject();
            item.putAll(activity);
            item.remove("_user");
        }
        return list;
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // The app sends "MMMM dd yyyy"; the profile holds "yyyy-MM-dd".
    private static String date(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd", "MMMM dd yyyy"}) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
                in.setLenient(false);
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(in.parse(text.trim()));
            } catch (Exception e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static String lower(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.US);
    }

    private void ok(HttpExchange ex, JsonNode data, String cookie) throws IOException {
        envelope(ex, "0000", "Success", data, cookie);
    }

    private void error(HttpExchange ex, String code, String description) throws IOException {
        envelope(ex, code, description, null, null);
    }

    private void envelope(HttpExchange ex, String code, String description, JsonNode data, String cookie) throws IOException {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("response_code", code);
        answer.put("response_description", description);
        answer.put("response_data", data);
        send(ex, 200, "application/json", MAPPER.writeValueAsBytes(answer), cookie);
    }

    private static void plain(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain", text.getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String cookie) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (cookie != null)
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // multipart/form-data: text parts go to form, parts with a file name to files.
    private static void parseMultipart(byte[] body, String type, Map<String, String> form, Map<String, byte[]> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find())
            return;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next)
                return;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (name.find()) {
                if (headers.contains("filename="))
                    files.put(name.group(1), content);
                else
                    form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
