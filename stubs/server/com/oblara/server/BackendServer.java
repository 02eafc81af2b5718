/* Stand-in for the app's backend: a small HTTP server on 127.0.0.1 with in-memory
 * data seeded from seed.json. This class is the frame: parameters, routing, JSON, files. */
package com.oblara.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    interface Call {
        Object call(Req q) throws Exception;
    }

    /** An HTML page answer. */
    record Html(String text) {
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Store store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Call> routes = new HashMap<>();

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getBaseUrl());
    }

    private BackendServer(int port) throws IOException {
        store = Store.load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        new HomeApi(this);
        new SellerApi(this);
        new OrderApi(this);
        new UserApi(this);
        new PayApi(this);
        new MiscApi(this);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- for tests: read the state back ----

    public Store getStore() {
        return store;
    }

    public Store.User findUser(String userNameOrMobile) {
        synchronized (store) {
            return Store.find(store.users, u -> u.userName.equalsIgnoreCase(userNameOrMobile) || u.mobile.equals(userNameOrMobile));
        }
    }

    public List<Store.Feedback> getFeedbacks() {
        synchronized (store) {
            return new ArrayList<>(store.feedbacks);
        }
    }

    public String getSmsCode(String mobile) {
        synchronized (store) {
            return store.smsCodes.get(mobile);
        }
    }

    // ---- routing ----

    /** key: lower-case path without the leading "/", optionally "|" + the lower-case command. */
    void route(String key, Call call) {
        routes.put(key.toLowerCase(), call);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req q = new Req(this, ex);
            if (q.path.startsWith("data/")) {
                sendFile(ex, q.raw);
                return;
            }
            Call c = routes.get(q.path + "|" + q.s("command").toLowerCase());
            if (c == null) {
                c = routes.get(q.path);
            }
            Object out;
            if (c == null && !q.path.matches("(http|ajax)(/.*)?")) {
                send(ex, 404, "text/html; charset=utf-8", "<h3>404</h3>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (store) {
                out = c == null ? Api.res("-4", "请求的地址不存在") : c.call(q);
            }
            if (q.cookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + q.cookie + "; Path=/");
            }
            if (out instanceof Html) {
                send(ex, 200, "text/html; charset=utf-8", ((Html) out).text().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8",
                    GSON.toJson(Api.res("-2", "服务器忙，请稍后再试")).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ---- files under /data/: uploads, else generated from the extension ----

    byte[] fileBytes(String path) {
        synchronized (store) {
            byte[] b = store.files.get(path);
            if (b != null) {
                return b;
            }
        }
        String ext = ext(path);
        return ext.equals("png") ? image(path, "png") : ext.matches("jpe?g") ? image(path, "jpg")
                : ext.equals("wav") ? wav() : ext.equals("mp4") ? mp4() : ext.equals("apk") ? apk() : null;
    }

    private void sendFile(HttpExchange ex, String path) throws IOException {
        byte[] b = fileBytes(path);
        if (b == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.find() && !m.group(1).isEmpty()) {
            int from = Math.min(Integer.parseInt(m.group(1)), b.length);
            int to = m.group(2).isEmpty() ? b.length - 1 : Math.min(Integer.parseInt(m.group(2)), b.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            send(ex, 206, mime(path), Arrays.copyOfRange(b, from, Math.max(from, to + 1)));
        } else {
            send(ex, 200, mime(path), b);
        }
    }

    static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    private static final String[] EXTS = {"png", "jpg", "jpeg", "gif", "wav", "mp3", "amr", "m4a", "mp4", "3gp", "apk"};
    private static final String[] MIMES = {"image/png", "image/jpeg", "image/jpeg", "image/gif", "audio/wav", "audio/mpeg",
        "audio/amr", "audio/mp4", "video/mp4", "video/3gpp", "application/vnd.android.package-archive"};

    static String mime(String name) {
        String e = ext(name);
        int i = Arrays.asList(EXTS).indexOf(e);
        return i < 0 ? "application/octet-stream" : MIMES[i];
    }

    /** A small picture whose colour follows the path, so different files differ. */
    private static byte[] image(String path, String format) {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 8, 8, java.util.Collections.nCopies(64, path.hashCode() & 0xFFFFFF).stream()
                .mapToInt(Integer::intValue).toArray(), 0, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One second of silence: 8 kHz, 8 bit, mono. */
    private static byte[] wav() {
        int n = 8000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        while (b.hasRemaining()) {
            b.put((byte) 128);
        }
        return b.array();
    }

    /** An MP4 header (ftyp box) and an empty free box: enough for the player stand-in. */
    private static byte[] mp4() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(32);
        b.putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes()).putInt(8).put("free".getBytes());
        return b.array();
    }

    /** Stands in for the new build's package: 64 KB, so the download shows its progress. */
    private static byte[] apk() {
        byte[] b = new byte[64 * 1024];
        System.arraycopy("PK".getBytes(), 0, b, 0, 2);
        return b;
    }

    // ---- the request ----

    /** One request: merged query and form parameters (keys in lower case), the uploaded file, the user. */
    static final class Req {
        final BackendServer srv;
        final String raw;
        final String path;
        final String base;
        final Map<String, String> p = new HashMap<>();
        String fileName = "";
        byte[] fileBytes;
        String cookie;
        final String sid;
        private Store.User user;
        private boolean userDone;

        Req(BackendServer srv, HttpExchange ex) throws IOException {
            this.srv = srv;
            String target = ex.getRequestURI().toString();
            int qm = target.indexOf('?');
            raw = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/+", "/");
            path = raw.replaceAll("^/|/$", "").toLowerCase();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host == null ? "127.0.0.1:" + srv.getPort() : host);
            String c = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            Matcher m = Pattern.compile("(?:^|;\\s*)SID=([^;]+)").matcher(c);
            sid = m.find() ? m.group(1) : "";
            parse(qm < 0 ? null : target.substring(qm + 1));
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.toLowerCase().startsWith("multipart/")) {
                multipart(body, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else if (body.length > 0) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String s) {
            if (s == null) {
                return;
            }
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                if (kv.isEmpty()) {
                    continue;
                }
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : kv.substring(eq + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] body, String boundary) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) {
                    continue;
                }
                String head = part.substring(0, h);
                String data = part.substring(h + 4);
                if (data.endsWith("\r\n")) {
                    data = data.substring(0, data.length() - 2);
                }
                Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
                if (file.find()) {
                    fileName = file.group(1);
                    fileBytes = bytes;
                } else if (name.find()) {
                    p.put(name.group(1).toLowerCase(), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        String s(String name) {
            String v = p.get(name.toLowerCase());
            return v == null ? "" : v.trim();
        }

        int i(String name, int def) {
            try {
                return (int) Double.parseDouble(s(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean b(String name) {
            return s(name).equalsIgnoreCase("true") || s(name).equals("1");
        }

        /** The user by sessionKey, else by username + password (md5 hex or plain), else by the login cookie. */
        Store.User user() {
            if (!userDone) {
                userDone = true;
                Store st = srv.store;
                Integer id = st.sessions.get(s("sessionKey"));
                if (id == null && !s("username").isEmpty()) {
                    Store.User u = st.byLogin(s("username"));
                    id = u != null && st.passwordOk(u, s("password")) ? u.id : null;
                }
                if (id == null) {
                    id = st.sessions.get(sid);
                }
                user = id == null ? null : st.user(id);
                if (user != null && user.closed) {
                    user = null;
                }
            }
            return user;
        }

        /** Current city: cityId param, else the user's city, else the GPS city name, else the default. */
        Store.City city() {
            Store st = srv.store;
            Store.City c = st.city(i("cityId", 0));
            if (c == null && user() != null) {
                c = st.city(user().cityId);
            }
            if (c == null) {
                c = st.cityByName(s("GPSCityName"));
            }
            return c != null ? c : st.city(st.config.defaultCity);
        }
    }
}
