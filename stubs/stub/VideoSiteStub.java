package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the video site that YouTubeHelper asks, which cannot be reached here: its oembed
 * service (http://www.youtube.com/oembed?url=LINK&format=json) and its thumbnails
 * (http://img.youtube.com/vi/ID/0.jpg). A small HTTP server for runs and tests; the JVM reaches
 * it as its HTTP proxy (http.proxyHost and http.proxyPort), so it gets the absolute requests and
 * YouTubeHelper keeps its addresses. It answers from a catalogue file, a line a video:
 * id, title, author name and channel address, split by tabs. An unknown id or path gets 404.
 */
public class VideoSiteStub {

    private static VideoSiteStub running;

    private final Map<String, String[]> catalogue = new HashMap<>();
    private final HttpServer server;

    private VideoSiteStub(String catalogueFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(catalogueFile), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 4) {
                catalogue.put(fields[0], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in once in this JVM, on a free port of 127.0.0.1, and makes it the JVM's
     * HTTP proxy. The catalogue is the file named by the system property "catalogue".
     */
    public static synchronized void startAsProxy() throws IOException {
        if (running == null) {
            running = new VideoSiteStub(System.getProperty("catalogue", "stubs/catalogue.txt"));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.server.getAddress().getPort()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        if (path.equals("/oembed") && query.startsWith("url=")) {
            String link = URLDecoder.decode(query.substring(4).split("&")[0], StandardCharsets.UTF_8);
            String[] video = catalogue.get(videoId(link));
            if (video != null) {
                String json = String.format("{\"title\":\"%s\",\"author_name\":\"%s\",\"author_url\":\"%s\","
                                + "\"thumbnail_url\":\"http://img.youtube.com/vi/%s/0.jpg\"}",
                        escape(video[1]), escape(video[2]), escape(video[3]), video[0]);
                send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (path.startsWith("/vi/") && path.endsWith(".jpg")) {
            String id = path.split("/")[2];
            if (catalogue.containsKey(id)) {
                send(exchange, "image/jpeg", thumbnail(id));
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    /**
     * The id is the link's v= parameter, else its last path segment.
     */
    private static String videoId(String link) {
        int v = link.indexOf("v=");
        String id = v >= 0 ? link.substring(v + 2) : link.substring(link.lastIndexOf('/') + 1);
        return id.split("[&?#]")[0];
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A JPEG of the real thumbnail's size, in a colour that follows from the id.
     */
    private static byte[] thumbnail(String id) throws IOException {
        BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.7f, 0.8f)));
        g.fillRect(0, 0, 480, 360);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
