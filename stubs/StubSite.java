/*
 * Stand-in, not the real services: a small local replacement for the video site, the thumbnail
 * hosts, the web proxy and the video details API that the MIDlet calls. It serves them all on
 * 127.0.0.1 ports 80 and 443 from the catalogue in stubs/catalogue.tsv; stubs/hosts maps the six
 * host names to it. Started from the project root with: java stubs/StubSite.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Unlike the real video services, one process answers every route identically on plain port 80 and
 * TLS port 443. The data comes only from the catalogue rows read at start, under a self-signed
 * certificate that it creates when the key store file is absent.
 */
public class StubSite {

    static final String KEYSTORE = "stubs/stub.p12";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final int ID = 0, TITLE = 1, CHANNEL = 2, VIEWS = 3, DURATION = 4, TAGS = 5, DESCRIPTION = 6;

    static final List<String[]> catalogue = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // The proxy fetches the API on this machine too, so it resolves and trusts as the MIDlet does.
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));

        for (String line : Files.readAllLines(Paths.get("stubs/catalogue.tsv"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) catalogue.add(line.split("\t"));
        }
        if (!new File(KEYSTORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", KEYSTORE, "-storepass", new String(PASSWORD), "-alias", "stub",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=i.ytimg.com",
                    "-ext", "SAN=dns:i.ytimg.com,dns:apidl.example").inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/search", ex -> reply(ex, 200, "text/html", resultsPage(param(ex, "q"))));
            server.createContext("/vi/", StubSite::thumbnail);
            server.createContext("/glype/browse.php", StubSite::proxy);
            server.createContext("/api/search/yt", ex -> reply(ex, 200, "application/json", details(param(ex, "query"))));
            server.start();
        }
        System.out.println("Stub site serving " + catalogue.size() + " videos on 127.0.0.1:80 and :443");
    }

    /** The entries whose title or tags hold every word of the query, or whose id is the query. */
    static List<String[]> matching(String query) {
        List<String[]> found = new ArrayList<>();
        for (String[] video : catalogue) {
            String text = (video[TITLE] + " " + video[TAGS]).toLowerCase();
            boolean all = true;
            for (String word : query.toLowerCase().split("\\s+")) all &= text.contains(word);
            if (all || video[ID].equals(query)) found.add(video);
        }
        return found;
    }

    static String resultsPage(String query) {
        StringBuilder page = new StringBuilder("<html><body>\n");
        for (String[] video : matching(query)) {
            page.append("<div><a href=\"/video/").append(video[ID]).append("\"><img src=\"http://img.youtube.com/vi/")
                .append(video[ID]).append("/mqdefault.jpg\"></a>\n<a href=\"/video/").append(video[ID]).append("\">")
                .append(video[TITLE]).append("</a> ").append(video[CHANNEL]).append("</div>\n");
        }
        return page.append("</body></html>\n").toString();
    }

    static String details(String query) {
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (String[] video : matching(query)) {
            list.add("{\"id\":\"" + video[ID] + "\",\"title\":\"" + video[TITLE] + "\",\"timestamp\":\"" + video[DURATION]
                    + "\",\"description\":\"" + video[DESCRIPTION] + "\",\"views\":" + video[VIEWS]
                    + ",\"author\":{\"name\":\"" + video[CHANNEL] + "\"}}");
        }
        return list.toString();
    }

    /** /vi/ID/NAME.jpg: an image in the id's own colour, 404 for an id not in the catalogue. */
    static void thumbnail(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().split("/")[2];
        if (catalogue.stream().noneMatch(video -> video[ID].equals(id))) {
            reply(ex, 404, "text/plain", "No such video");
            return;
        }
        // Unlike a real thumbnail host, every image here is a flat 64 by 48 PNG in one colour
        // taken from the id's hash code, whatever file name follows the id.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(id.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(ex, 200, "image/png", png.toByteArray());
    }

    /** browse.php?u=URL: fetches URL and returns its body. */
    static void proxy(HttpExchange ex) throws IOException {
        URLConnection connection = new URL(param(ex, "u")).openConnection();
        try (InputStream in = connection.getInputStream()) {
            reply(ex, 200, connection.getContentType(), in.readAllBytes());
        }
    }

    static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
