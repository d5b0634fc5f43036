// Stand-in (stubs/): the app's server, which can't be had here, on this machine's loopback only.
// REST over HTTPS (every path the app posts to, answers {code, msg, data} with HTTP 200) and the live
// channel SocketManager speaks (JSON lines over TLS: requests {"id","cmd",...}, replies {"id","code",
// "msg","data"}, pushes {"push","data"}). The base station and the sensor are devices: they are fed
// to it as reports (POST /device/report, or a file of JSON lines with --feed). It keeps everything in
// memory and computes every answer from what was sent or fed; the firmware packages it offers are
// built on request (GET /firmware/TYPE/VERSION), no real firmware. It makes a self-signed certificate
// for 127.0.0.1 at its first start (target/host/ca.pem, which the app's setting "ca" names).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HostServer {
    private static final Gson GSON = new Gson();
    /** Alert types (AlertData.TYPE_*) by reading status: heartStatus 1-4, then position, skin, activity. */
    private static final String[] ALERT_NAMES = {"", "Heart rate high", "Heart rate low", "On stomach",
            "Skin temperature high", "Skin temperature low", "Heart rate high", "Heart rate low", "Stirring", "Active"};

    private final HttpsServer http;
    private final ServerSocket live;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();   // userKey -> account fields
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Integer> primaryOf = new HashMap<>();        // userKey -> primary userKey
    private final Map<Integer, JsonObject> babies = new LinkedHashMap<>();  // baby id -> baby
    private final Map<Integer, Integer> ownerOf = new HashMap<>();          // baby id -> primary userKey
    private final Map<Integer, List<JsonObject>> readings = new HashMap<>();
    private final List<JsonObject> alerts = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<Integer, Long> snoozes = new HashMap<>();             // baby id -> start of its snooze (2 minutes)
    private final Map<Integer, Long> delays = new HashMap<>();              // baby id -> start of its notification delay (30 minutes)
    private final Map<Integer, Integer> connState = new HashMap<>();
    private final Map<Integer, Set<Integer>> dismissed = new HashMap<>();
    private final Map<Integer, String> trackerOf = new HashMap<>();
    private final Map<Integer, JsonObject> firmware = new HashMap<>();      // 1 base station, 2 tracker -> {version, url}
    private final Map<String, String> versions = new HashMap<>();           // device mac -> firmware version
    private final Map<String, Integer> dfuStatus = new HashMap<>();
    private final Set<Integer> remindLater = new HashSet<>();
    private final Set<Integer> unactivated = new HashSet<>();
    private int nextKey = 1;

    /** Ports 0 take free ones; see restPort() and livePort(). */
    public HostServer(File dir, int restPort, int livePort) throws Exception {
        SSLContext ssl = tls(dir);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpsServer.create(new InetSocketAddress(loopback, restPort), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::exchange);
        http.start();
        live = ssl.getServerSocketFactory().createServerSocket(livePort, 50, loopback);
        Thread accept = new Thread(() -> {
            while (!live.isClosed()) {
                try {
                    Socket s = live.accept();
                    new Thread(() -> serve(s), "live-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "live-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int restPort() {
        return http.getAddress().getPort();
    }

    public int livePort() {
        return live.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        live.close();
        for (Conn c : conns) c.socket.close();
    }

    /** mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.HostServer [-Dexec.args="--feed FILE"] */
    public static void main(String[] args) throws Exception {
        HostServer s = new HostServer(new File("target/host"), Integer.parseInt(setting("port", "7083")),
                Integer.parseInt(setting("socketPort", "7084")));
        if (args.length == 2 && args[0].equals("--feed")) {
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                if (!line.trim().isEmpty()) System.out.println(s.report(JsonParser.parseString(line).getAsJsonObject()));
            }
        }
        System.out.println("stand-in server: https://127.0.0.1:" + s.restPort() + ", live channel 127.0.0.1:" + s.livePort()
                + ", certificate target/host/ca.pem");
    }

    /** The app's own setting (sleepsure.properties on the class path, then -Dsleepsure.KEY). */
    private static String setting(String key, String def) throws IOException {
        Properties p = new Properties();
        try (InputStream in = HostServer.class.getResourceAsStream("/sleepsure.properties")) {
            if (in != null) p.load(in);
        }
        return System.getProperty("sleepsure." + key, p.getProperty(key, def));
    }

    private static synchronized SSLContext tls(File dir) throws Exception {
        File ks = new File(dir, "host.p12"), pem = new File(dir, "ca.pem");
        if (!ks.exists() || !pem.exists()) {
            dir.mkdirs();
            ks.delete();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            run(keytool, "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit");
            run(keytool, "-exportcert", "-rfc", "-alias", "host", "-keystore", ks.getPath(), "-storepass", "changeit",
                    "-file", pem.getPath());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
    }

    // ---------------------------------------------------------------- REST

    private void exchange(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JsonObject json = null;
            if (ct.startsWith("application/json")) {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet())
                    if (e.getValue().isJsonPrimitive()) p.put(e.getKey(), e.getValue().getAsString());
            } else if (ct.startsWith("multipart/form-data")) {
                multipart(body, ct.substring(ct.indexOf("boundary=") + 9), p, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            if (path.equals("/baby/image")) {
                byte[] photo = upload(p.get("name"), p.get("token"));
                if (photo == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                out = photo;
                type = "image/png";
            } else if (path.startsWith("/firmware/")) {
                out = firmwareZip(path.substring("/firmware/".length()));
                type = "application/zip";
            } else if (path.equals("/device/report")) {
                out = report(json).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                out = rest(path, p, files, json).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            out = err(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The DFU package of a firmware ("TYPE/VERSION"), built here for any version: manifest.json naming
     * the application image and its init packet; the image names its device type and version, and
     * the init packet holds the image's size and CRC32 (little-endian), which the bootloader checks.
     */
    static byte[] firmwareZip(String typeAndVersion) throws IOException {
        String[] tv = typeAndVersion.split("/", 2);
        byte[] image = ("SleepSure firmware " + tv[0] + " " + tv[1] + "\n").repeat(64).getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(image);
        byte[] init = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(image.length).putInt((int) crc.getValue()).array();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}";
            String[] names = {"manifest.json", "application.bin", "application.dat"};
            byte[][] contents = {manifest.getBytes(StandardCharsets.UTF_8), image, init};
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Fields go to p; file parts to files, under their part name, and their file name to p. */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String content = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (file.find()) {
                files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                p.put(name.group(1), file.group(1));
            } else {
                p.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = err(0, "success");
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    private static JsonObject err(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject invalid() {
        return err(104, "error:login is invalid");
    }

    private synchronized JsonObject rest(String path, Map<String, String> p, Map<String, byte[]> files, JsonObject json) {
        String account = p.get("account");
        switch (path) {
            case "/user/signup":
                if (userByAccount(account) != null) return err(101, "This account already exists");
                unactivated.add(signUp(account, p.get("password"), p.get("first_name")));
                System.out.println("activation link: https://127.0.0.1:" + restPort() + "/activate?account=" + account);
                return ok(null);
            case "/activate":
                return unactivated.remove(userByAccount(account)) ? ok(null) : err(102, "No account to activate");
            case "/user/verifyResult": {
                JsonObject status = new JsonObject();
                status.addProperty("status", userByAccount(account) != null && !unactivated.contains(userByAccount(account)) ? 1 : 0);
                return ok(status);
            }
            case "/user/resend":
            case "/user/forgetPassword": {
                if (userByAccount(account) == null) return err(102, "This account does not exist");
                JsonArray sent = new JsonArray();
                sent.add(account);
                return ok(sent);
            }
            case "/user/login": {
                Integer k = userByAccount(account);
                if (k == null) return err(102, "This account does not exist");
                if (!passwords.get(k).equals(p.get("password"))) return err(110, "Invalid password");
                if (unactivated.contains(k)) return err(103, "This account is not activated");
                users.get(k).addProperty("timeZone", p.get("timezone"));
                users.get(k).addProperty("notificationToken", p.getOrDefault("notification_token", ""));
                return ok(render(k, newToken(k)));
            }
            case "/user/login/thirdParty": {
                String id = p.get("type") + ":" + p.get("access_token");
                Integer k = userByAccount(id);
                if (k == null) k = signUp(id, null, p.get("first_name"));
                users.get(k).addProperty("timeZone", p.get("timezone"));
                users.get(k).addProperty("notificationToken", p.getOrDefault("notification_token", ""));
                return ok(render(k, newToken(k)));
            }
            case "/baby/calibrationTracker": {
                for (Map.Entry<Integer, JsonObject> u : users.entrySet()) {
                    if (!u.getValue().get("id").getAsString().equals(p.get("userId"))) continue;
                    boolean worn = false;
                    for (int b : babiesOf(primaryOf.get(u.getKey()))) worn |= worn(b);
                    push(primaryOf.get(u.getKey()), "calibration", calibration(2, worn));
                    return ok(null);
                }
                return err(102, "This account does not exist");
            }
            case "/test/notify":
                return ok(GSON.toJsonTree(p));
        }
        Integer k = p.get("token") == null ? null : tokens.get(p.get("token"));
        if (k == null) return invalid();
        JsonObject user = users.get(k);
        int primary = primaryOf.get(k);
        Integer babyId = p.containsKey("babyid") ? Integer.valueOf(p.get("babyid")) : null;
        if (babyId != null && !Integer.valueOf(primary).equals(ownerOf.get(babyId))) return err(120, "No such baby");
        JsonObject baby = babyId == null ? null : babies.get(babyId);
        switch (path) {
            case "/user/loginout":
                logout(p.get("token"), false);
                return ok(null);
            case "/user/getUserInformation":
                return ok(render(k, p.get("token")));
            case "/user/updateUserInfo":
                user.addProperty("notificationToken", p.get("notificationToken"));
                user.addProperty("timeZone", p.get("timeZone"));
                return ok(render(k, p.get("token")));
            case "/user/setName":
                user.addProperty("first_name", p.get("first_name"));
                changed(primary);
                return ok(render(k, p.get("token")));
            case "/user/changePassword":
                if (!String.valueOf(passwords.get(k)).equals(p.get("oldpassword"))) return err(110, "Invalid password");
                passwords.put(k, p.get("newpassword"));
                return ok(null);
            case "/user/guideStatus":
                user.addProperty("guide", Integer.parseInt(p.get("status")));
                return ok(render(k, p.get("token")));
            case "/user/setUnit":
                user.addProperty("unit", Integer.parseInt(p.get("unit")));
                changed(primary);
                return ok(render(k, p.get("token")));
            case "/user/delAccount":
                for (String t : new ArrayList<>(tokens.keySet())) if (k.equals(tokens.get(t))) logout(t, !t.equals(p.get("token")));
                users.remove(k);
                remove(users.containsKey(primary) ? users.get(primary).getAsJsonArray("secondaryUserList") : new JsonArray(), "userID", user.get("account").getAsString());
                if (primary == k) babies.keySet().removeIf(b -> k.equals(ownerOf.get(b)));
                return ok(null);
            case "/user/shareLogs": {
                JsonArray names = new JsonArray();
                for (Map.Entry<String, byte[]> f : files.entrySet()) {
                    uploads.put("log-" + k + "-" + p.get(f.getKey()), f.getValue());
                    names.add(p.get(f.getKey()));
                }
                return ok(names);
            }
            case "/user/addSecondaryAccount": {
                if (primary != k) return err(130, "Only the primary account can invite");
                JsonObject invite = new JsonObject();
                invite.addProperty("invitationKey", nextKey++);
                invite.addProperty("invitationEmail", account);
                invite.addProperty("accountType", 1);
                invite.addProperty("relation", 0);
                user.getAsJsonArray("inactiveSecondaryUser").add(invite);
                changed(primary);
                return ok(render(k, p.get("token")));
            }
            case "/user/delSecondaryAccount": {
                JsonObject owner = users.get(primary);
                boolean removed = remove(owner.getAsJsonArray("secondaryUserList"), "userID", p.get("email"))
                        | remove(owner.getAsJsonArray("inactiveSecondaryUser"), "invitationEmail", p.get("email"));
                if (!removed) return err(131, "No such user");
                Integer gone = userByAccount(p.get("email"));
                if (gone != null && primaryOf.get(gone) == primary) {
                    primaryOf.put(gone, gone);
                    users.get(gone).addProperty("accountType", 0);
                }
                push(primary, "secondaryUser", action("DELETE"));
                changed(primary);
                return ok(render(k, p.get("token")));
            }
            case "/user/getDeviceLastVer": {
                JsonArray list = new JsonArray();
                for (int b : babiesOf(primary)) {
                    String[] macs = {null, str(babies.get(b), "basestation"), trackerOf.get(b)};
                    for (int t = 1; t <= 2; t++) {
                        if (!firmware.containsKey(t)) continue;
                        JsonObject v = new JsonObject();
                        v.addProperty("type", t);
                        v.addProperty("prevVerFileName", versions.get(macs[t]));
                        v.addProperty("newVerFileName", firmware.get(t).get("version").getAsString());
                        v.addProperty("url", firmware.get(t).get("url").getAsString());
                        list.add(v);
                    }
                }
                return ok(list);
            }
            case "/baby/babyList":
                return ok(babyList(primary));
            case "/baby/add":
            case "/baby/editBaby": {
                if (baby == null) {
                    if (primary != k) return err(130, "Only the primary account can add a baby");
                    baby = new JsonObject();
                    babyId = nextKey++;
                    baby.addProperty("id", babyId);
                    baby.add("basestation", JsonNull.INSTANCE);
                    baby.add("setting", defaultSetting(babyId));
                    babies.put(babyId, baby);
                    ownerOf.put(babyId, primary);
                }
                for (String f : new String[]{"name", "due_date", "birthday"}) if (p.containsKey(f)) baby.addProperty(f, p.get(f));
                for (String f : new String[]{"gender"}) if (p.containsKey(f)) baby.addProperty(f, Integer.parseInt(p.get(f)));
                for (String f : new String[]{"birth_weight", "birth_length"}) if (p.containsKey(f)) baby.addProperty(f, Double.parseDouble(p.get(f)));
                for (String f : new String[]{"icon", "square"}) {
                    if (!files.containsKey(f)) continue;
                    String file = p.get(f), name = "b" + babyId + "-" + f + "-" + (nextKey++) + file.substring(Math.max(0, file.lastIndexOf('.')));
                    uploads.put(name, files.get(f));
                    baby.addProperty(f, name);
                }
                changed(primary);
                return ok(path.equals("/baby/add") ? render(k, p.get("token")) : baby);
            }
            case "/baby/delBaby":
                if (baby == null) return err(120, "No such baby");
                babies.remove(babyId);
                // the app that deleted it takes the baby off itself and opens the add-baby screen
                for (Conn c : conns) if (c.user != null && primaryOf.get(c.user) == primary && !p.get("token").equals(c.token)) c.push("account", render(c.user, c.token));
                return ok(null);
            case "/baby/noticeSet":
                if (baby == null) return err(120, "No such baby");
                baby.add("setting", json.get("setting"));
                changed(primary);
                return ok(render(k, p.get("token")));
            case "/baby/startNotify":
                if (baby == null) return err(120, "No such baby");
                if (Boolean.parseBoolean(p.get("start_notify"))) delays.remove(babyId);
                else delays.put(babyId, System.currentTimeMillis());
                return ok(null);
            case "/baby/calibration":
                if (baby == null || !p.get("base_mac").equals(str(baby, "basestation"))) return err(122, "The base station is not bound");
                push(primary, "calibration", calibration(1, worn(babyId)));
                return ok(null);
            case "/baby/updateTracker":
                // the base station lets go of the sensor for its update (it stays bound to the baby)
                if (baby == null || !p.get("base_mac").equals(str(baby, "basestation"))) return err(122, "The base station is not bound");
                return ok(null);
            case "/baby/unbindTracker":
                if (baby == null || trackerOf.remove(babyId) == null) return err(123, "No sensor is bound");
                return ok(null);
            case "/baby/disconnectTracker":
                for (int b : babiesOf(primary)) {
                    if (!p.get("mac").equals(trackerOf.get(b)) && !p.get("mac").equals(str(babies.get(b), "basestation"))) continue;
                    JsonObject t = new JsonObject();
                    t.addProperty("type", 0);
                    t.addProperty("changed", true);
                    push(primary, "connType", t);
                    return ok(null);
                }
                return err(124, "No such device");
        }
        return err(404, "No such path: " + path);
    }

    /** A new baby's alert setting: every alert on, with sound, vibration and notification. */
    private static JsonObject defaultSetting(int id) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        for (String alert : new String[]{"outOfRange", "heartRate", "lowBattery", "skinTemperature", "sleepActivity", "sleepPosition"}) {
            JsonObject a = new JsonObject();
            for (String f : new String[]{"status", "bell", "shock", "push", "check"}) a.addProperty(f, true);
            a.addProperty("level", 1);
            s.add(alert, a);
        }
        for (String f : new String[]{"skinTem", "onStomach", "active", "level", "bsAlerts"}) s.addProperty(f, 1);
        return s;
    }

    private Integer userByAccount(String account) {
        for (Map.Entry<Integer, JsonObject> u : users.entrySet())
            if (u.getValue().get("account").getAsString().equalsIgnoreCase(String.valueOf(account))) return u.getKey();
        return null;
    }

    /** A new account; one invited by a primary account becomes its secondary user. */
    private int signUp(String account, String password, String name) {
        int k = nextKey++;
        JsonObject u = new JsonObject();
        u.addProperty("userKey", k);
        u.addProperty("id", String.valueOf(k));
        u.addProperty("account", account);
        u.addProperty("first_name", name);
        u.addProperty("guide", 0);
        u.addProperty("timeZone", "");
        u.addProperty("notificationToken", "");
        u.addProperty("accountType", 0);
        u.addProperty("unit", 1);
        u.addProperty("relation", 0);
        u.add("secondaryUserList", new JsonArray());
        u.add("inactiveSecondaryUser", new JsonArray());
        users.put(k, u);
        passwords.put(k, password);
        primaryOf.put(k, k);
        for (Map.Entry<Integer, JsonObject> owner : users.entrySet()) {
            if (!remove(owner.getValue().getAsJsonArray("inactiveSecondaryUser"), "invitationEmail", account)) continue;
            primaryOf.put(k, owner.getKey());
            u.addProperty("accountType", 1);
            JsonObject s = new JsonObject();
            s.addProperty("userKey", k);
            s.addProperty("accountType", 1);
            s.addProperty("firstName", name);
            s.addProperty("userID", account);
            owner.getValue().getAsJsonArray("secondaryUserList").add(s);
            push(owner.getKey(), "secondaryUser", action("ADD"));
            changed(owner.getKey());
            break;
        }
        return k;
    }

    private String newToken(int k) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, k);
        return t;
    }

    /** The token stops working; live connections logged in with it hear so when another party ended it (tell). */
    private void logout(String token, boolean tell) {
        tokens.remove(token);
        for (Conn c : conns) {
            if (!token.equals(c.token)) continue;
            c.user = null;
            if (tell) c.push("loginInvalid", new JsonObject());
        }
    }

    private static boolean remove(JsonArray list, String key, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAsJsonObject().get(key).getAsString().equalsIgnoreCase(String.valueOf(value))) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    private static JsonObject action(String action) {
        JsonObject a = new JsonObject();
        a.addProperty("action", action);
        return a;
    }

    private static JsonObject calibration(int mode, boolean success) {
        JsonObject c = new JsonObject();
        c.addProperty("mode", mode);
        c.addProperty("success", success);
        return c;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The account as the app reads it (AccountBean), with the family's babies and users. */
    private JsonObject render(int k, String token) {
        JsonObject a = users.get(k).deepCopy();
        JsonObject owner = users.get(primaryOf.get(k));
        a.addProperty("token", token);
        a.add("baby_list", babyList(primaryOf.get(k)));
        a.add("secondaryUserList", owner.get("secondaryUserList").deepCopy());
        a.add("inactiveSecondaryUser", owner.get("inactiveSecondaryUser").deepCopy());
        return a;
    }

    private List<Integer> babiesOf(int primary) {
        List<Integer> list = new ArrayList<>();
        for (int b : babies.keySet()) if (ownerOf.get(b) == primary) list.add(b);
        return list;
    }

    /** Newest first: the app takes baby_list[0] as the baby it has just added. */
    private JsonArray babyList(int primary) {
        JsonArray list = new JsonArray();
        List<Integer> ids = babiesOf(primary);
        for (int i = ids.size() - 1; i >= 0; i--) list.add(babies.get(ids.get(i)));
        return list;
    }

    private synchronized byte[] upload(String name, String token) {
        Integer k = token == null ? null : tokens.get(token);
        if (k == null || name == null) return null;
        for (int b : babiesOf(primaryOf.get(k)))
            if (name.equals(str(babies.get(b), "icon")) || name.equals(str(babies.get(b), "square"))) return uploads.get(name);
        return null;
    }

    /** Every live connection of the family (primary account and its secondary users) gets the push. */
    private void push(int primary, String kind, JsonElement data) {
        for (Conn c : conns) if (c.user != null && primaryOf.get(c.user) == primary) c.push(kind, data);
    }

    private void changed(int primary) {
        for (Conn c : conns) if (c.user != null && primaryOf.get(c.user) == primary) c.push("account", render(c.user, c.token));
    }

    // ---------------------------------------------------------------- devices

    /**
     * A report of a base station or of the firmware maker: {"kind":"reading","mac":base station,
     * "tracker":sensor,"data":{RealTimeDataBean fields, optional "time"}}, {"kind":"status","mac",
     * "connErrorType"}, {"kind":"signal","mac","type","battery"}, {"kind":"versions","mac",
     * "bsVersion","tracker","trackerVersion"}, {"kind":"firmware","type":1|2,"version","url"}.
     */
    public synchronized JsonObject report(JsonObject r) {
        String kind = str(r, "kind"), mac = str(r, "mac");
        if ("firmware".equals(kind)) {
            if (!r.has("url")) r.addProperty("url", "https://127.0.0.1:" + restPort() + "/firmware/" + r.get("type").getAsInt() + "/");
            firmware.put(r.get("type").getAsInt(), r);
            remindLater.clear();
            for (int b : babies.keySet()) offerFirmware(b);
            return ok(null);
        }
        Integer babyId = null;
        for (int b : babies.keySet()) if (mac != null && mac.equals(str(babies.get(b), "basestation"))) babyId = b;
        if (babyId == null) return err(122, "The base station is not bound");
        int primary = ownerOf.get(babyId);
        switch (String.valueOf(kind)) {
            case "reading": {
                JsonObject data = r.getAsJsonObject("data");
                data.addProperty("rssi", -1000);
                store(babyId, data, str(r, "tracker"));
                return ok(null);
            }
            case "status":
                connState.put(babyId, r.get("connErrorType").getAsInt());
                pushStatus(babyId);
                return ok(null);
            case "signal": {
                JsonObject s = new JsonObject();
                s.addProperty("type", r.get("type").getAsInt());
                s.addProperty("mac", mac);
                s.addProperty("battery", r.get("battery").getAsInt());
                push(primary, "signal", s);
                return ok(null);
            }
            case "versions":
                versions.put(mac, str(r, "bsVersion"));
                if (str(r, "tracker") != null) {
                    trackerOf.put(babyId, str(r, "tracker"));
                    versions.put(str(r, "tracker"), str(r, "trackerVersion"));
                }
                offerFirmware(babyId);
                return ok(null);
        }
        return err(400, "Unknown report " + kind);
    }

    /** Pushes a firmware offer for the baby's devices when the latest version differs from theirs. */
    private void offerFirmware(int babyId) {
        String bs = str(babies.get(babyId), "basestation"), tracker = trackerOf.get(babyId);
        int primary = ownerOf.get(babyId);
        JsonObject o = new JsonObject();
        String[][] devices = {{null}, {"bstation", bs}, {"tracker", tracker}};
        boolean any = false;
        for (int t = 1; t <= 2; t++) {
            String name = devices[t][0], device = devices[t][1];
            JsonObject latest = firmware.get(t);
            boolean update = latest != null && device != null && versions.containsKey(device)
                    && !latest.get("version").getAsString().equals(versions.get(device));
            any |= update;
            o.addProperty(t == 1 ? "updateBStation" : "updateTracker", update);
            o.addProperty(name + "VersionOld", versions.get(device));
            o.addProperty(name + "VersionNew", latest == null ? null : str(latest, "version"));
            o.addProperty(name + "ZipUrl", latest == null ? null : str(latest, "url"));
            o.addProperty(name + "Address", device);
        }
        if (!any) return;
        for (Conn c : conns)
            if (c.user != null && primaryOf.get(c.user) == primary && !remindLater.contains(c.user)) c.push("firmware", o);
    }

    private static int[] alertTypes(JsonObject r) {
        int[] heart = {0, 1, 2, 6, 7, 0};
        int h = r.has("heartStatus") ? heart[Math.min(5, r.get("heartStatus").getAsInt())] : 0;
        int pos = i(r, "sleepPositionStatus") == 1 ? 3 : 0;
        int skin = i(r, "skinTempStatus") == 1 ? 4 : i(r, "skinTempStatus") == 2 ? 5 : 0;
        int act = i(r, "activityLevelStatus") == 2 ? 9 : i(r, "activityLevelStatus") == 3 ? 8 : 0;
        return new int[]{h, pos, skin, act};
    }

    /** Time gone at `now` since the baby's start in `starts`, at most `cap` (the cap when there is none). */
    private static long since(Map<Integer, Long> starts, int babyId, long now, long cap) {
        return Math.min(now - starts.getOrDefault(babyId, 0L), cap);
    }

    private static int i(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static double d(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    /** Keeps a reading and passes it on: real-time data, history point, battery, and new alerts. */
    private void store(int babyId, JsonObject r, String tracker) {
        List<JsonObject> list = readings.computeIfAbsent(babyId, b -> new ArrayList<>());
        JsonObject prev = list.isEmpty() ? null : list.get(list.size() - 1);
        long time = r.has("time") ? r.get("time").getAsLong() : System.currentTimeMillis();
        r.addProperty("time", time);
        r.addProperty("sessionId", prev == null ? 1 : prev.get("sessionId").getAsInt() + (time - prev.get("time").getAsLong() > 600_000 ? 1 : 0));
        list.add(r);
        if (tracker != null) trackerOf.put(babyId, tracker);
        int primary = ownerOf.get(babyId);
        int[] now = alertTypes(r), before = prev == null ? new int[4] : alertTypes(prev);
        JsonArray fresh = new JsonArray();
        Set<Integer> gone = dismissed.computeIfAbsent(babyId, b -> new HashSet<>());
        boolean alarm = false;
        for (int a = 0; a < now.length; a++) {
            if (now[a] == 0) {
                gone.remove(a == 1 ? 3 : a == 2 ? 4 : -1);
                continue;
            }
            alarm |= !gone.contains(a == 1 ? 3 : a == 2 ? 4 : -1);
            if (now[a] == before[a]) continue;
            JsonObject alert = new JsonObject();
            alert.addProperty("historyKey", nextKey++);
            alert.addProperty("userKey", primary);
            alert.addProperty("babyKey", babyId);
            alert.addProperty("alertTypeKey", now[a]);
            alert.addProperty("deviceType", 1);
            alert.addProperty("createdTime", time);
            alert.addProperty("details", a == 0 ? String.valueOf(i(r, "curHeartRate")) : a == 2 ? String.valueOf(d(r, "reltimeTemp")) : "");
            alert.addProperty("status", 0);
            alert.addProperty("alertName", ALERT_NAMES[now[a]]);
            alert.addProperty("alertIndicator", now[a] >= 5 ? "Yellow" : "Red"); // cautions, skin low, stirring, active
            alert.addProperty("alertMessage", ALERT_NAMES[now[a]]);
            alerts.add(alert);
            fresh.add(alert);
        }
        JsonObject bean = r.deepCopy();
        bean.addProperty("babyId", babyId);
        bean.addProperty("bsMacaddress", str(babies.get(babyId), "basestation"));
        bean.addProperty("tkMacaddress", trackerOf.get(babyId));
        bean.addProperty("alarmOn", alarm);
        // delay and snooze go as the time gone since they began
        long delay = since(delays, babyId, time, 1_800_000), snooze = since(snoozes, babyId, time, 120_000);
        bean.addProperty("startNotify", delay == 1_800_000);
        bean.addProperty("startNotifyTime", delay);
        JsonArray items = new JsonArray();
        // the alerts that can still be dismissed: on stomach (3) and skin temperature (4)
        for (int code = 3; code <= 4; code++) {
            if (now[code - 2] == 0 || gone.contains(code)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("code", code);
            items.add(item);
        }
        bean.add("itemList", items);
        bean.addProperty("snoozeStatus", snooze < 120_000 ? 2 : 0);
        bean.addProperty("snoozeInterval", snooze);
        push(primary, "realtime", bean);
        if (prev != null && i(prev, "sessionId") != i(r, "sessionId")) push(primary, "history", history(primary, day(prev.get("time").getAsLong())));
        push(primary, "historyPoint", dataInfo(babyId, r));
        JsonObject battery = new JsonObject();
        // a charging sensor is drawn at level 1000 (the charging image), as the app itself sets it
        battery.addProperty("level", r.has("charging") && r.get("charging").getAsBoolean() ? 1000 : i(r, "battery"));
        push(primary, "battery", battery);
        if (fresh.size() > 0) {
            JsonObject a = new JsonObject();
            a.add("alerts", fresh);
            push(primary, "alerts", a);
        }
    }

    private boolean worn(int babyId) {
        List<JsonObject> list = readings.get(babyId);
        return list != null && !list.isEmpty() && i(list.get(list.size() - 1), "wearStatus") == 1;
    }

    private void pushStatus(int babyId) {
        JsonObject record = new JsonObject();
        record.addProperty("type", connState.getOrDefault(babyId, 0));
        record.addProperty("deviceName", str(babies.get(babyId), "basestation"));
        // the signal-blocked alarm (11) and its snooze, as SleepRecord.SleepSegment
        JsonObject snooze = new JsonObject();
        long since = since(snoozes, babyId, System.currentTimeMillis(), 120_000);
        snooze.addProperty("duration", since < 120_000 ? 2 : 0);
        snooze.addProperty("startTime", since);
        snooze.addProperty("complete", !dismissed.getOrDefault(babyId, Set.of()).contains(11));
        record.add("payload", snooze);
        JsonObject status = new JsonObject();
        status.addProperty("type", connState.getOrDefault(babyId, 0));
        status.addProperty("mac", String.valueOf(str(babies.get(babyId), "basestation")));
        status.add("record", record);
        push(ownerOf.get(babyId), "status", status);
    }

    private JsonObject dataInfo(int babyId, JsonObject r) {
        JsonObject o = new JsonObject();
        o.addProperty("dataKey", readings.get(babyId).indexOf(r) + 1);
        o.addProperty("createdTime", r.get("time").getAsLong());
        o.addProperty("lastDataTime", r.get("time").getAsLong());
        o.addProperty("babyKey", babyId);
        o.addProperty("userKey", ownerOf.get(babyId));
        o.addProperty("heartAvg", i(r, "curHeartRate"));
        o.addProperty("wearStatus", i(r, "wearStatus"));
        o.addProperty("activityLevel", i(r, "activeLevel"));
        o.addProperty("sleepPos", i(r, "sleepPosition") == 0 ? 100 : 0); // share of the minute on the back (position 0)
        o.addProperty("batteryPercent", i(r, "battery"));
        o.addProperty("skinTemperature", d(r, "reltimeTemp"));
        o.addProperty("sessionId", i(r, "sessionId"));
        o.addProperty("activityStatus", i(r, "activityLevelStatus"));
        return o;
    }

    /** Averages and shares of a run of readings, under the names the history beans read. */
    private static JsonObject summary(List<JsonObject> rs) {
        double heart = 0, temp = 0, back = 0;
        int[] skin = new int[3], act = new int[3];
        for (JsonObject r : rs) {
            heart += i(r, "curHeartRate");
            temp += d(r, "reltimeTemp");
            back += i(r, "sleepPosition") == 0 ? 1 : 0;
            int s = i(r, "skinTempStatus"), a = i(r, "activityLevelStatus");
            skin[s == 1 || s == 4 ? 1 : s == 2 || s == 5 ? 2 : 0]++;
            act[a == 3 ? 1 : a == 2 || a == 4 ? 2 : 0]++;
        }
        int n = Math.max(1, rs.size());
        JsonObject o = new JsonObject();
        o.addProperty("heartAvg", Math.round(heart / n));
        o.addProperty("skinTempAvg", temp / n);
        o.addProperty("skinTempNormalPer", 100 * skin[0] / n);
        o.addProperty("skinTempHighPer", 100 * skin[1] / n);
        o.addProperty("skinTempLowPer", 100 * skin[2] / n);
        o.addProperty("positionAvg", Math.round(100 * back / n)); // the share on the back
        o.addProperty("clamPer", 100 * act[0] / n);
        o.addProperty("stirringPer", 100 * act[1] / n);
        o.addProperty("activePer", 100 * act[2] / n);
        return o;
    }

    private static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    /** HistoryChangeEvent of one day: per baby a day summary with hours, sessions and readings. */
    private JsonObject history(int primary, String day) {
        JsonArray historyData = new JsonArray(), alertData = new JsonArray();
        for (int b : babiesOf(primary)) {
            List<JsonObject> rs = new ArrayList<>();
            for (JsonObject r : readings.getOrDefault(b, new ArrayList<>())) if (day(r.get("time").getAsLong()).equals(day)) rs.add(r);
            if (rs.isEmpty()) continue;
            JsonObject d = summary(rs);
            d.addProperty("day", day);
            int maxHeart = 0, minHeart = Integer.MAX_VALUE;
            double maxTemp = 0, minTemp = Double.MAX_VALUE;
            Map<Integer, List<JsonObject>> hours = new LinkedHashMap<>(), sessions = new LinkedHashMap<>();
            JsonArray infos = new JsonArray();
            for (JsonObject r : rs) {
                maxHeart = Math.max(maxHeart, i(r, "curHeartRate"));
                minHeart = Math.min(minHeart, i(r, "curHeartRate"));
                maxTemp = Math.max(maxTemp, d(r, "reltimeTemp"));
                minTemp = Math.min(minTemp, d(r, "reltimeTemp"));
                hours.computeIfAbsent(Integer.parseInt(new SimpleDateFormat("H").format(r.get("time").getAsLong())), h -> new ArrayList<>()).add(r);
                sessions.computeIfAbsent(i(r, "sessionId"), s -> new ArrayList<>()).add(r);
                infos.add(dataInfo(b, r));
            }
            d.addProperty("maxHeart", maxHeart);
            d.addProperty("minHeart", minHeart);
            d.addProperty("maxSkinTem", maxTemp);
            d.addProperty("minSkinTem", minTemp);
            JsonArray hourList = new JsonArray(), sessionList = new JsonArray();
            for (Map.Entry<Integer, List<JsonObject>> h : hours.entrySet()) {
                JsonObject o = summary(h.getValue());
                o.addProperty("hourTime", h.getKey());
                hourList.add(o);
            }
            for (List<JsonObject> s : sessions.values()) {
                JsonObject o = summary(s);
                o.addProperty("startTime", s.get(0).get("time").getAsLong());
                o.addProperty("endTime", s.get(s.size() - 1).get("time").getAsLong());
                sessionList.add(o);
            }
            d.add("hour", hourList);
            d.add("session", sessionList);
            d.add("dataInfo", infos);
            JsonObject data = new JsonObject();
            data.addProperty("babyKey", b);
            JsonArray days = new JsonArray();
            days.add(d);
            data.add("historyData", days);
            historyData.add(data);
        }
        for (JsonObject a : alerts)
            if (ownerOf.get(a.get("babyKey").getAsInt()) == primary && day(a.get("createdTime").getAsLong()).equals(day)) alertData.add(a);
        JsonObject event = new JsonObject();
        event.add("historyData", historyData);
        event.add("alertData", alertData);
        return event;
    }

    // ---------------------------------------------------------------- live channel

    private class Conn {
        final Socket socket;
        final Writer out;
        volatile Integer user;
        volatile String token;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(JsonObject o) {
            try {
                synchronized (out) {
                    out.write(o + "\n");
                    out.flush();
                }
            } catch (IOException e) {
                conns.remove(this);
            }
        }

        void push(String kind, JsonElement data) {
            JsonObject o = new JsonObject();
            o.addProperty("push", kind);
            o.add("data", data);
            send(o);
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            Conn c = new Conn(socket);
            conns.add(c);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject req = JsonParser.parseString(line).getAsJsonObject();
                JsonObject reply;
                try {
                    reply = live(c, req);
                } catch (RuntimeException e) {
                    reply = err(500, String.valueOf(e));
                }
                reply.add("id", req.get("id"));
                c.send(reply);
            }
        } catch (IOException | RuntimeException e) {
            // the app went away
        } finally {
            conns.removeIf(c -> c.socket == s);
        }
    }

    private synchronized JsonObject live(Conn c, JsonObject q) {
        String cmd = str(q, "cmd");
        if ("login".equals(cmd)) {
            Integer k = str(q, "token") == null ? null : tokens.get(str(q, "token"));
            if (k == null) return invalid();
            c.user = k;
            c.token = str(q, "token");
            for (int b : babiesOf(primaryOf.get(k))) offerFirmware(b);
            return ok(null);
        }
        Integer k = c.user;
        if (k == null) return invalid();
        int primary = primaryOf.get(k);
        Integer babyId = q.has("babyId") ? q.get("babyId").getAsInt() : null;
        if (babyId != null && !Integer.valueOf(primary).equals(ownerOf.get(babyId))) return err(120, "No such baby");
        JsonObject baby = babyId == null ? null : babies.get(babyId);
        String mac = str(q, "mac");
        switch (String.valueOf(cmd)) {
            case "bindDevice":
                for (JsonObject other : babies.values())
                    if (other != baby && mac.equals(str(other, "basestation"))) return err(121, "The base station is bound to another baby");
                baby.addProperty("basestation", mac);
                changed(primary);
                offerFirmware(babyId);
                return ok(null);
            case "unbindDevice":
                if (!mac.equals(str(baby, "basestation"))) return err(122, "The base station is not bound");
                baby.add("basestation", JsonNull.INSTANCE);
                changed(primary);
                return ok(null);
            case "uploadCurrentData": {
                JsonObject ble = q.getAsJsonObject("data"), r = new JsonObject();
                r.addProperty("curHeartRate", i(ble, "heartAvg"));
                r.addProperty("reltimeTemp", Math.round(d(ble, "skinTemperature") * 180 + 3200) / 100.0); // the sensor's °C in °F, as the app reads it
                r.addProperty("activeLevel", i(ble, "activityLevel"));
                r.addProperty("sleepPosition", i(ble, "sleepPosition"));
                r.addProperty("battery", i(ble, "batteryPercent"));
                r.addProperty("wearStatus", i(ble, "wearStatus"));
                r.addProperty("charging", i(ble, "chargingStatus") == 1);
                r.addProperty("heartStatus", 0); // normal: the app sends 1 for every reading (BaseBleProtocol.parseSleepData)
                r.addProperty("skinTempStatus", i(ble, "skinStatus"));
                r.addProperty("rssi", i(ble, "rssi"));
                store(babyId, r, mac);
                return ok(null);
            }
            case "disconnectTracker":
                return rest("/baby/disconnectTracker", Map.of("token", c.token, "mac", mac), Map.of(), null);
            case "changeSnooze":
                snoozes.put(babyId, System.currentTimeMillis());
                pushStatus(babyId);
                return ok(null);
            case "dismissAlarms": {
                Set<Integer> codes = dismissed.computeIfAbsent(babyId, b -> new HashSet<>());
                for (String code : str(q, "codes").split(",")) codes.add(Integer.parseInt(code.trim()));
                JsonObject d = new JsonObject();
                d.addProperty("code", Integer.parseInt(str(q, "codes").split(",")[0].trim()));
                d.addProperty("dismissed", true);
                push(primary, "alertDismiss", d);
                return ok(null);
            }
            case "updateResult":
                if (q.get("success").getAsBoolean()) {
                    if (q.get("bsUpdated").getAsBoolean() && firmware.containsKey(1)) versions.put(str(q, "bsMac"), str(firmware.get(1), "version"));
                    if (q.get("trackerUpdated").getAsBoolean() && firmware.containsKey(2)) versions.put(str(q, "trackerMac"), str(firmware.get(2), "version"));
                }
                return ok(null);
            case "updateTrackerStatus":
                dfuStatus.put(mac, q.get("status").getAsInt());
                return ok(null);
            case "rememberNoUpdate":
                remindLater.add(k);
                return ok(null);
            case "getHistoryData":
                return ok(history(primary, str(q, "day")));
            case "getAlertHistory": {
                int days = q.get("days").getAsInt();
                long now = System.currentTimeMillis();
                JsonObject event = new JsonObject();
                JsonArray list = new JsonArray();
                for (JsonObject a : alerts) {
                    long time = a.get("createdTime").getAsLong();
                    // 0 is today (the app's "Today"), else the last days
                    if (ownerOf.get(a.get("babyKey").getAsInt()) == primary
                            && (days == 0 ? day(time).equals(day(now)) : time >= now - days * 86_400_000L)) list.add(a);
                }
                event.add("historyData", new JsonArray());
                event.add("alertData", list);
                return ok(event);
            }
        }
        return err(400, "Unknown command " + cmd);
    }
}
