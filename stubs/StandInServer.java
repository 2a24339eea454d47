/*
 * Stand-in for two servers that can't be had here:
 *  - the hovr gateway (an ad service) that the ad browser talks to, and
 *  - the examplesoft score server (http://www.examplesoft.example/score.php),
 *    reached through this server as the emulator JVM's HTTP proxy.
 * It is a plain stand-in: one fixed batch of ads, pages that echo what
 * they received, and scores that are decoded and printed. Every request
 * is printed. Run: java stubs/StandInServer.java [port]   (default 8765)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class StandInServer {

    static final byte[] MAGIC = {'h', 'o', 'v', 'r'};
    static final String XHTML = "application/vnd.hovr.binary+xhtml";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in server on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer;
        if (exchange.getRequestURI().getPath().endsWith("/score.php")) {
            answer = score(exchange.getRequestURI().getRawQuery());
        } else {
            String url = decode(String.valueOf(exchange.getRequestHeaders().getFirst("Url")));
            System.out.println("gateway: " + exchange.getRequestMethod() + " Url=" + url
                    + " Key=" + exchange.getRequestHeaders().getFirst("Key")
                    + " ID=" + exchange.getRequestHeaders().getFirst("ID")
                    + (body.isEmpty() ? "" : " body=" + body));
            answer = url.equals("ads") ? batch() : page(url, exchange.getRequestHeaders().getFirst("ID"), body);
        }
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    // a=0x<hex of the low bytes>; each character was XORed with the previous plain one, the first with the length
    static byte[] score(String query) {
        String hex = query.substring(query.indexOf("a=") + 4);
        StringBuilder plain = new StringBuilder();
        char key = (char) (hex.length() / 2);
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            char c = (char) (Integer.parseInt(hex.substring(i, i + 2), 16) ^ (key & 0xff));
            plain.append(c);
            key = c;
        }
        System.out.println("score: " + plain);
        return "OK".getBytes(StandardCharsets.UTF_8);
    }

    static byte[] batch() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long expiry = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;

        ByteArrayOutputStream menu = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(menu);
        m.writeByte(2);
        m.writeUTF("hovr home");
        m.writeUTF("http://hovr.example/");
        m.writeUTF("about these ads");
        m.writeUTF("http://hovr.example/about");
        part(out, headers("Interval", "60", "ConcurrentAds", "2", "MaxReports", "3", "ShowAdsImmediately", "true"),
                "application/vnd.hovr.menu+options", menu.toByteArray());

        part(out, headers("Count", "3", "TransactionIDs", "st-1,st-2,st-3", "GamePlacement", "st",
                "ExpiryDate", Long.toString(expiry), "Title", "Sponsor of Flyber",
                "Text0", "Visit the sponsor", "Uri0", "http://sponsor.example/", "Type0", "1", "Priority0", "1",
                "Text1", "Open in the phone browser", "Uri1", "http://sponsor.example/web", "Type1", "1",
                "Priority1", "2", "Target1", "_blank"),
                "image/png", picture());

        ByteArrayOutputStream html = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(html);
        text(h, "Thanks for playing Flyber!");
        h.writeByte(2);
        h.writeUTF("Sponsor page");
        h.writeUTF("http://sponsor.example/page");
        h.writeUTF("");
        form(h, "post", "http://sponsor.example/signup", "email", "", "Sign up");
        form(h, "get", "http://sponsor.example/search", "q", "balloons", "Search");
        h.writeByte(0);
        part(out, headers("Count", "2", "TransactionIDs", "en-1,en-2", "GamePlacement", "en",
                "ExpiryDate", Long.toString(expiry), "Title", "See you soon"), XHTML, html.toByteArray());
        return out.toByteArray();
    }

    static byte[] page(String url, String id, String body) throws IOException {
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(html);
        text(h, "Url: " + url);
        text(h, "ID: " + id);
        int query = url.indexOf('?');
        String fields = body.isEmpty() && query >= 0 ? url.substring(query + 1) : body;
        for (String pair : fields.split("&")) {
            if (!pair.isEmpty()) {
                text(h, "field " + decode(pair));
            }
        }
        h.writeByte(2);
        h.writeUTF("Another page");
        h.writeUTF("http://sponsor.example/more");
        h.writeUTF("");
        h.writeByte(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part(out, headers("Title", "hovr page"), XHTML, html.toByteArray());
        return out.toByteArray();
    }

    static void text(DataOutputStream h, String text) throws IOException {
        h.writeByte(1);
        h.writeUTF(text);
    }

    static void form(DataOutputStream h, String method, String action, String name, String value, String label)
            throws IOException {
        h.writeByte(4);
        h.writeUTF(method);
        h.writeUTF(action);
        h.writeByte(5);
        h.writeUTF(name);
        h.writeUTF(value);
        h.writeByte(6);
        h.writeUTF("from");
        h.writeUTF("flyber");
        h.writeByte(7);
        h.writeUTF(label);
    }

    static Map<String, String> headers(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static void part(ByteArrayOutputStream out, Map<String, String> headers, String type, byte[] content)
            throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.write(MAGIC);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            d.writeUTF(e.getKey());
            d.writeUTF(e.getValue());
        }
        d.writeUTF("");
        d.writeUTF(type);
        d.writeLong(content.length);
        d.write(content);
    }

    static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.YELLOW);
        g.fillOval(55, 20, 50, 60);
        g.setColor(Color.WHITE);
        g.drawString("hovr ad", 58, 105);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
