/*
 * STAND-IN, not the real ad server: a small HTTP server on 127.0.0.1 that answers the SDK's
 * requests so the example and the tests can run without a network. It is no copy of any real
 * service. Each reply is built from the request it got; each request is printed and kept.
 *
 *   POST sdk/session     -> {"sessionId": "session-N", "appID": <the request's appID>}
 *   POST sdk/ad          -> a new ad of the request's type (see README), all URLs on itself
 *   POST sdk/impression  -> counted per ad id
 *   POST sdk/click       -> counted per ad id
 *   GET  image/WxH.png   -> a plain PNG of that size
 *   GET  video/NAME      -> the video file sample.mp4 beside this class
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class AdServerStandIn {

    /** One request as the stand-in got it; body is null for a GET. */
    public static class Request {
        public final String method;
        public final String path;
        public final JSONObject body;

        Request(String method, String path, JSONObject body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private static AdServerStandIn shared;

    private final HttpServer server;
    private final String baseUrl;
    private final List<Request> requests = new ArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    private AdServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Starts the stand-in once per JVM, on a free port of 127.0.0.1, and points the SDK's setting
     * evvozo.server at it. Call it before the SDK makes its first request.
     */
    public static synchronized AdServerStandIn start() throws IOException {
        if (shared == null) {
            shared = new AdServerStandIn();
            System.setProperty("evvozo.server", shared.baseUrl);
        }
        return shared;
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests got so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** How many POSTs to path (e.g. "sdk/click") were about the ad id. */
    public synchronized int count(String path, String id) {
        int count = 0;
        for (Request request : requests) {
            if (request.path.equals("/" + path) && request.body != null && id.equals(request.body.optString("id"))) {
                count++;
            }
        }
        return count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int status = 200;
        try {
            JSONObject body = method.equals("POST") ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            synchronized (this) {
                requests.add(new Request(method, path, body));
            }
            System.out.println("[ad server stand-in] " + method + " " + path + (body == null ? "" : " " + body));
            reply = answer(method, path, body);
        } catch (JSONException e) {
            status = 400;
            reply = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        if (reply == null) {
            status = 404;
            reply = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply);
        }
    }

    private byte[] answer(String method, String path, JSONObject body) throws JSONException, IOException {
        if (method.equals("POST") && path.equals("/sdk/session")) {
            return json(new JSONObject()
                    .put("sessionId", "session-" + nextId.getAndIncrement())
                    .put("appID", body.getString("appID")));
        }
        if (method.equals("POST") && path.equals("/sdk/ad")) {
            return json(ad(body.getString("type")));
        }
        if (method.equals("POST") && (path.equals("/sdk/impression") || path.equals("/sdk/click"))) {
            String id = body.getString("id");
            return json(new JSONObject().put("id", id).put("count", count(path.substring(1), id)));
        }
        if (method.equals("GET") && path.matches("/image/\\d+x\\d+\\.png")) {
            String[] size = path.substring(7, path.length() - 4).split("x");
            return png(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        }
        if (method.equals("GET") && path.startsWith("/video/")) {
            try (InputStream video = AdServerStandIn.class.getResourceAsStream("sample.mp4")) {
                return video.readAllBytes();
            }
        }
        return null;
    }

    /** A new ad of the asked type: a banner strip, or full-screen images with, for VIDEO, a video. */
    private JSONObject ad(String type) throws JSONException {
        boolean banner = type.equals("BANNER");
        String id = type.toLowerCase() + "-" + nextId.getAndIncrement();
        JSONObject ad = new JSONObject()
                .put("id", id)
                .put("clickUrl", baseUrl + "landing/" + id)
                .put("landscape", image(480, banner ? 60 : 320))
                .put("portrait", image(320, banner ? 50 : 480));
        if (type.equals("VIDEO")) {
            ad.put("videoUrl", baseUrl + "video/sample.mp4");
        }
        return ad;
    }

    private JSONObject image(int width, int height) throws JSONException {
        return new JSONObject()
                .put("url", baseUrl + "image/" + width + "x" + height + ".png")
                .put("width", width)
                .put("height", height);
    }

    private static byte[] json(JSONObject reply) {
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A plain PNG: a landscape one (wider than tall) is blue, a portrait one orange. */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(width > height ? new Color(0x1565C0) : new Color(0xEF6C00));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }
}
