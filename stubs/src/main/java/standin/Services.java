/*
 * Stands in for the two outside services the mod calls, on loopback only:
 *  - the Gitea v1 wiki of the mod's repository (WikiFetcher): the page list and each page's raw
 *    markdown, made from the *.md files of a folder (a file's name without .md is the page name);
 *  - the paste service that `log upload` posts to (LogCommand): stores the posted content and
 *    serves it back at the url it answers with.
 * Start: java -cp ... standin.Services --port 8765 --wiki stubs/wiki
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Services {
    private static final Pattern PAGES = Pattern.compile("/api/v1/repos/[^/]+/[^/]+/wiki/pages");
    private static final Pattern RAW = Pattern.compile("/[^/]+/[^/]+/wiki/raw/(.+)");
    private static final Gson GSON = new Gson();

    private final File wikiDir;
    private final Map<String, String> pastes = new ConcurrentHashMap<>();
    private final AtomicInteger nextPaste = new AtomicInteger(1);

    private Services(File wikiDir) {
        this.wikiDir = wikiDir;
    }

    public static void main(String[] args) throws IOException {
        List<String> a = Arrays.asList(args);
        int port = a.contains("--port") ? Integer.parseInt(a.get(a.indexOf("--port") + 1)) : 8765;
        File wiki = new File(a.contains("--wiki") ? a.get(a.indexOf("--wiki") + 1) : "stubs/wiki");
        HttpServer server = start(port, wiki);
        System.out.println("services on http://127.0.0.1:" + server.getAddress().getPort() + " (wiki " + wiki + ")");
    }

    /** Binds to loopback (port 0 = any free port) and starts serving; the bound port is in getAddress(). */
    public static HttpServer start(int port, File wikiDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new Services(wikiDir)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(); // percent-escapes already decoded
        Matcher raw = RAW.matcher(path);
        if (ex.getRequestMethod().equals("POST") && path.equals("/1/log")) {
            upload(ex);
        } else if (PAGES.matcher(path).matches()) {
            List<Map<String, String>> list = new ArrayList<>();
            for (String name : pageNames()) {
                // Gitea's sub_url is the page name escaped for a URL path.
                list.add(Map.of("title", name,
                        "sub_url", URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")));
            }
            send(ex, 200, "application/json", GSON.toJson(list));
        } else if (raw.matches() && pageNames().contains(raw.group(1))) {
            send(ex, 200, "text/plain", Files.readString(new File(wikiDir, raw.group(1) + ".md").toPath()));
        } else if (pastes.containsKey(path.substring(1))) {
            send(ex, 200, "text/plain", pastes.get(path.substring(1)));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private List<String> pageNames() {
        List<String> names = new ArrayList<>();
        File[] files = wikiDir.listFiles((d, n) -> n.endsWith(".md"));
        if (files != null) for (File f : files) names.add(f.getName().substring(0, f.getName().length() - 3));
        names.sort(null);
        return names;
    }

    private void upload(HttpExchange ex) throws IOException {
        JsonObject body = GSON.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        JsonElement content = body == null ? null : body.get("content");
        JsonObject answer = new JsonObject();
        if (content == null || content.getAsString().isEmpty()) {
            answer.addProperty("success", false);
            answer.addProperty("error", "Required content is missing or empty.");
            send(ex, 400, "application/json", answer.toString());
            return;
        }
        String id = Integer.toString(nextPaste.getAndIncrement());
        pastes.put(id, content.getAsString());
        InetSocketAddress local = ex.getLocalAddress();
        answer.addProperty("success", true);
        answer.addProperty("url", "http://" + local.getHostString() + ":" + local.getPort() + "/" + id);
        send(ex, 200, "application/json", answer.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
