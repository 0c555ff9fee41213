// Stand-in for the servers the app talks to, none of which can be reached here: the file service
// (OAuth 1.0a sign-in, search, download, thumbnails), the suggestion service and the store page.
// It listens on loopback as an HTTP proxy (CONNECT included, for the store page over TLS) and
// computes every answer from the request and the catalogue of stubs/catalogue.tsv.
// Run: java -cp target/test-classes standin.StandInServer PORT STORE_VERSION
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Answers the app's HTTP traffic as a loopback proxy, built from the catalogue file at start. Each
 * connection gets one daemon thread. serve reads a single request, or one request inside a CONNECT
 * tunnel whose TLS ends with the keystore's certificate, and answer picks the reply by host and
 * path. Sign-in state lives only in memory. requestToken stores a request token, authorize adds a
 * verifier to it, and accessToken swaps it for an access token. Every other file-service path
 * needs that access token. Unlike an OAuth 1.0a server, which must check each request's
 * oauth_signature, no signature, timestamp or nonce is checked anywhere here.
 */
public class StandInServer {
    public static final String CATALOGUE = "stubs/catalogue.tsv";
    public static final String KEYSTORE = "target/stub-tls/keystore.p12";
    private static final int FRAME_BYTES = 417;          // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final List<Track> tracks = new ArrayList<>();
    private final String storeVersion;
    private final ServerSocket serverSocket;
    private final SSLContext tls;
    private final SecureRandom random = new SecureRandom();
    /** request token -> {secret, callback, verifier} */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    static class Track {
        String id, name, artist, album, genre;
        int seconds, downloads, track, year;
        boolean hasId3;

        long size() {
            return (long) frames() * FRAME_BYTES;
        }

        int frames() {
            return (int) Math.round(seconds * 44100.0 / 1152);
        }
    }

    static class Request {
        String method, host, path;
        Map<String, String> query = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
    }

    public StandInServer(int port, String storeVersion) throws Exception {
        this.storeVersion = storeVersion;
        for (String line : Files.readAllLines(Paths.get(CATALOGUE), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f[0].equals("id")) {
                continue;
            }
            Track t = new Track();
            t.id = f[0];
            t.name = f[1];
            t.seconds = Integer.parseInt(f[2]);
            t.downloads = Integer.parseInt(f[3]);
            t.hasId3 = !f[4].isEmpty();
            if (t.hasId3) {
                t.artist = f[4];
                t.album = f[5];
                t.genre = f[6];
                t.track = Integer.parseInt(f[7]);
                t.year = Integer.parseInt(f[8]);
            }
            tracks.add(t);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.0");
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket));
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Request request = readRequest(s.getInputStream());
            if (request == null) {
                return;
            }
            if (request.method.equals("CONNECT")) {
                // A tunnel: the client's TLS ends here, with the stand-in's own certificate.
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), true);
                secure.setUseClientMode(false);
                Request inner = readRequest(secure.getInputStream());
                if (inner != null) {
                    inner.host = request.host.split(":")[0];
                    answer(inner, secure.getOutputStream());
                }
                secure.close();
            } else {
                answer(request, s.getOutputStream());
            }
        } catch (Exception e) {
            System.err.println("stand-in server: " + e);
        }
    }

    private static Request readRequest(InputStream in) throws IOException {
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return null;
        }
        Request r = new Request();
        String[] parts = requestLine.split(" ");
        r.method = parts[0];
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
        byte[] body = in.readNBytes(length);
        if (r.method.equals("CONNECT")) {
            r.host = parts[1];
            return r;
        }
        URI uri = URI.create(parts[1]);
        r.host = uri.getHost() != null ? uri.getHost() : r.headers.getOrDefault("host", "").split(":")[0];
        r.path = uri.getRawPath();
        parseForm(uri.getRawQuery(), r.query);
        if (r.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.query);
        }
        // OAuth parameters sent in the Authorization header count like query parameters.
        Matcher m = OAUTH_PARAM.matcher(r.headers.getOrDefault("authorization", ""));
        while (m.find()) {
            r.query.put(m.group(1), decode(m.group(2)));
        }
        return r;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private void answer(Request r, OutputStream out) throws IOException {
        String path = r.path == null ? "" : r.path;
        if (r.host.equals("api.files.example")) {
            if (path.equals("/oauth/initiate") && r.method.equals("POST")) {
                requestToken(r, out);
            } else if (path.equals("/oauth/authorize")) {
                authorize(r, out);
            } else if (path.equals("/oauth/token") && r.method.equals("POST")) {
                accessToken(r, out);
            } else if (!accessTokens.contains(r.query.getOrDefault("oauth_token", ""))) {
                send(out, 401, "text/plain", "no valid access token".getBytes(StandardCharsets.UTF_8), null);
            } else if (path.equals("/files")) {
                search(r, out);
            } else if (path.startsWith("/files/") && path.endsWith("/download")) {
                Track t = find(decode(path.substring("/files/".length(), path.length() - "/download".length())));
                if (t == null) {
                    notFound(out);
                } else {
                    send(out, 200, "audio/mpeg", silentMp3(t.frames()), null);
                }
            } else if (path.startsWith("/thumbnails/")) {
                Track t = find(decode(path.substring("/thumbnails/".length())));
                if (t == null) {
                    notFound(out);
                } else {
                    send(out, 200, "image/png", thumbnail(t.id), null);
                }
            } else {
                notFound(out);
            }
        } else if (r.host.endsWith("google.com") && path.equals("/complete/search")) {
            suggest(r.query.getOrDefault("q", ""), out);
        } else if (r.host.equals("play.google.com") && path.equals("/store/apps/details")) {
            String page = "<html><body><div>Current Version</div>\n<div><div itemprop=\"softwareVersion\"> "
                    + storeVersion + "  </div> </div>\n</body></html>\n";
            send(out, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
        } else {
            notFound(out);
        }
    }

    private String newToken(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /**
     * Any request carrying a consumer key and a callback gets a token. A real OAuth 1.0a server
     * would first verify the consumer key and the signature.
     */
    private void requestToken(Request r, OutputStream out) throws IOException {
        String callback = r.query.get("oauth_callback");
        if (r.query.get("oauth_consumer_key") == null || callback == null) {
            send(out, 401, "text/plain", "consumer key and callback required".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String token = newToken("rt");
        String secret = newToken("rs");
        requestTokens.put(token, new String[]{secret, callback, null});
        form(out, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    private void authorize(Request r, OutputStream out) throws IOException {
        String[] pending = requestTokens.get(r.query.getOrDefault("oauth_token", ""));
        // Any non-empty login and password are accepted, because no account is checked.
        if (pending == null || r.query.getOrDefault("login", "").isEmpty()
                || r.query.getOrDefault("password", "").isEmpty()) {
            send(out, 401, "text/html", "<html><body>Sign-in refused</body></html>".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        pending[2] = newToken("v");
        String location = pending[1] + (pending[1].contains("?") ? "&" : "?")
                + "oauth_token=" + encode(r.query.get("oauth_token")) + "&oauth_verifier=" + pending[2];
        send(out, 302, "text/html", new byte[0], location);
    }

    private void accessToken(Request r, OutputStream out) throws IOException {
        String[] pending = requestTokens.get(r.query.getOrDefault("oauth_token", ""));
        if (pending == null || pending[2] == null || !pending[2].equals(r.query.get("oauth_verifier"))) {
            send(out, 401, "text/plain", "unknown token or verifier".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        requestTokens.remove(r.query.get("oauth_token"));
        String token = newToken("at");
        accessTokens.add(token);
        form(out, "oauth_token=" + token + "&oauth_token_secret=" + newToken("as"));
    }

    private void search(Request r, OutputStream out) throws IOException {
        String[] words = r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Track> found = new ArrayList<>();
        for (Track t : tracks) {
            String text = (t.name + " " + t.artist + " " + t.album + " " + t.genre).toLowerCase(Locale.ROOT);
            boolean all = !words[0].isEmpty();
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all) {
                found.add(t);
            }
        }
        String[] sort = r.query.getOrDefault("sort", "name,asc").split(",");
        Comparator<Track> order = sort[0].equals("downloads") ? Comparator.comparingInt(t -> t.downloads)
                : sort[0].equals("size") ? Comparator.comparingLong(Track::size) : Comparator.comparing(t -> t.name);
        found.sort(sort.length > 1 && sort[1].equals("desc") ? order.reversed() : order);
        int offset = Math.min(Integer.parseInt(r.query.getOrDefault("offset", "0")), found.size());
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "10"));
        StringBuilder json = new StringBuilder("{\"totalCount\":" + found.size() + ",\"files\":[");
        for (Track t : found.subList(offset, Math.min(found.size(), offset + limit))) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("id", t.id);
            file.put("name", t.name);
            file.put("size", t.size());
            file.put("downloads", t.downloads);
            if (t.hasId3) {
                Map<String, Object> id3 = new LinkedHashMap<>();
                id3.put("length", t.seconds * 1000L);
                id3.put("artist", t.artist);
                id3.put("album", t.album);
                id3.put("genre", t.genre);
                id3.put("track", t.track);
                id3.put("year", t.year);
                file.put("id3", id3);
            }
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(object(file));
        }
        json.append("]}");
        send(out, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    @SuppressWarnings("unchecked")
    private static String object(Map<String, Object> fields) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":");
            Object value = e.getValue();
            json.append(value instanceof Map ? object((Map<String, Object>) value)
                    : value instanceof String ? "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                    : value);
        }
        return json.append('}').toString();
    }

    private void suggest(String q, OutputStream out) throws IOException {
        String query = q.toLowerCase(Locale.ROOT).trim();
        List<String> starting = new ArrayList<>();
        List<String> containing = new ArrayList<>();
        for (Track t : tracks) {
            String name = t.name.replaceAll("\\.mp3$", "");
            String lower = name.toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && lower.startsWith(query)) {
                starting.add(name);
            } else if (!query.isEmpty() && lower.contains(query)) {
                containing.add(name);
            }
        }
        starting.addAll(containing);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        for (String name : starting.subList(0, Math.min(10, starting.size()))) {
            String escaped = name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            xml.append("<CompleteSuggestion><suggestion data=\"").append(escaped).append("\"/></CompleteSuggestion>");
        }
        xml.append("</toplevel>");
        send(out, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private Track find(String id) {
        for (Track t : tracks) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** Silent MPEG-1 layer III frames: a header each, and no audio data. */
    static byte[] silentMp3(int frames) {
        byte[] mp3 = new byte[frames * FRAME_BYTES];
        for (int i = 0; i < frames; i++) {
            int at = i * FRAME_BYTES;
            mp3[at] = (byte) 0xFF;
            mp3[at + 1] = (byte) 0xFB;
            mp3[at + 2] = (byte) 0x90;
            mp3[at + 3] = (byte) 0xC4;
        }
        return mp3;
    }

    /** A small image in a colour of its own for each file. */
    private static byte[] thumbnail(String id) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xFF) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void form(OutputStream out, String body) throws IOException {
        send(out, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static void notFound(OutputStream out) throws IOException {
        send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(OutputStream out, int status, String type, byte[] body, String location) throws IOException {
        String head = "HTTP/1.1 " + status + (status < 300 ? " OK" : status < 400 ? " Found" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n"
                + (location == null ? "" : "Location: " + location + "\r\n") + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
