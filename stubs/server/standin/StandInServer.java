// Stand-in for the servers EasyDownload talks to, which can't be had here: the web search (Util.URL_G),
// the title lookup (Util.URL_OMDB) and the app's own server (URL_VERSION, URL_SEARCH, URL_SAVE).
// An HTTP server on 127.0.0.1 that does their work from index.txt beside this file: a search lists the
// open directories holding files that match its words, those directories' "Index of" pages and files
// are served with their real lengths, and downloads saved with PUT become the latest downloads list.
package standin;

import com.alpha.easydownload.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {
    /** directory -> file name -> length */
    final Map<String, Map<String, Integer>> dirs = new LinkedHashMap<>();
    final List<String[]> titles = new ArrayList<>();
    public final List<Map<String, String>> saved = new ArrayList<>();
    public volatile String version = "3";
    /** The search answers 503, as a search that wants the user verified does. */
    public volatile boolean refuseSearch;
    /** How many of the next file downloads are cut off halfway. */
    public volatile int dropDownloads;
    final HttpServer server;
    public final String base;

    /** Starts the server and points Util's URL fields at it. */
    public StandInServer() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/standin/index.txt"))) {
            if (line.startsWith("file ")) {
                String[] f = line.split(" ", 4);
                dirs.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[3], Integer.parseInt(f[2]));
            } else if (line.startsWith("title ")) {
                titles.add(line.split(" ", 5));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Util.URL_G = base + "/search?q=";
        Util.URL_OMDB = base + "/omdb?t=";
        Util.URL_VERSION = base + "/version";
        Util.URL_SEARCH = base + "/latest";
        Util.URL_SAVE = base + "/save";
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> params(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        String file = path.substring(dir.length());
        if (path.equals("/search")) {
            if (refuseSearch) send(ex, 503, "Please show you're not a robot", "text/html");
            else send(ex, 200, results(query.get("q"), Integer.parseInt(query.getOrDefault("num", "10"))), "text/html");
        } else if (path.equals("/omdb")) {
            send(ex, 200, title(query.get("t")), "application/json");
        } else if (path.equals("/version")) {
            send(ex, 200, version, "text/plain");
        } else if (path.equals("/save")) {
            saved.add(0, params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            send(ex, 200, "saved", "text/plain");
        } else if (path.equals("/latest")) {
            JSONArray downloads = new JSONArray();
            for (Map<String, String> s : saved) downloads.put(new JSONObject().put("url", s.get("url")).put("size", Long.parseLong(s.get("size"))));
            send(ex, 200, new JSONObject().put("error", saved.isEmpty()).put("downloads", downloads).toString(), "application/json");
        } else if (dirs.containsKey(path)) {
            // Parent Directory here always links to the root, and each file's exact byte count
            // follows its link as plain text; Apache's index pages link the real parent and show
            // rounded sizes in a table.
            StringBuilder page = new StringBuilder("<html><head><title>Index of " + path + "</title></head><body><h1>Index of " + path + "</h1><a href=\"/\">Parent Directory</a><br>");
            for (Map.Entry<String, Integer> f : dirs.get(path).entrySet()) {
                page.append("<a href=\"").append(URLEncoder.encode(f.getKey(), "UTF-8").replace("+", "%20")).append("\">").append(f.getKey()).append("</a> ").append(f.getValue()).append("<br>");
            }
            send(ex, 200, page + "</body></html>", "text/html");
        } else if (dirs.containsKey(dir) && dirs.get(dir).containsKey(file)) {
            sendFile(ex, dirs.get(dir).get(file));
        } else {
            send(ex, 404, "Not Found", "text/plain");
        }
    }

    /** A results page: a result, a link around an h3, for each directory with a matching file. */
    String results(String q, int num) throws IOException {
        List<String> exts = new ArrayList<>(), words = new ArrayList<>();
        for (String w : q.toLowerCase().split("\\s+")) {
            if (w.startsWith("(")) exts.addAll(Arrays.asList(w.replaceAll("[()]", "").split("\\|")));
            else if (!w.contains(":") && !w.matches("intitle|index|of|")) words.add(w);
        }
        StringBuilder page = new StringBuilder("<html><body>");
        int found = 0;
        for (String dir : dirs.keySet()) {
            boolean match = false;
            for (String name : dirs.get(dir).keySet()) {
                String n = name.toLowerCase();
                boolean ok = exts.isEmpty() || exts.contains(n.substring(n.lastIndexOf('.') + 1));
                for (String w : words) ok &= n.contains(w);
                match |= ok;
            }
            if (match && found++ < num) {
                page.append("<div><a href=\"/url?q=").append(URLEncoder.encode(base + dir, "UTF-8")).append("&amp;sa=U\"><h3>Index of ").append(dir).append("</h3></a></div>");
            }
        }
        return page + "</body></html>";
    }

    /** The lookup finds the first title that starts with the given text, case aside. */
    String title(String t) throws Exception {
        for (String[] title : titles) {
            if (title[4].toLowerCase().startsWith(t.toLowerCase())) {
                // Only Title, Type, Year and, for a series, totalSeasons are returned; OMDb's
                // answer also carries fields such as Plot, Poster and imdbID.
                JSONObject json = new JSONObject().put("Response", "True").put("Title", title[4]).put("Type", title[1]).put("Year", title[2]);
                if (title[1].equals("series")) json.put("totalSeasons", title[3]);
                return json.toString();
            }
        }
        return "{\"Response\":\"False\",\"Error\":\"Movie not found!\"}";
    }

    void sendFile(HttpExchange ex, int length) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", "" + length);
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        boolean drop = dropDownloads > 0;
        if (drop) dropDownloads--;
        // A Range header is ignored and every GET gets the whole file with status 200, so a
        // resumed download starts over from byte zero; a server that honors ranges answers 206
        // with only the remaining bytes.
        ex.sendResponseHeaders(200, length);
        OutputStream out = ex.getResponseBody();
        out.write(new byte[drop ? length / 2 : length]);
        out.flush();
        ex.close();
    }

    void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
