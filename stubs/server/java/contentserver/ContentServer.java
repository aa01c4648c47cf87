/*
 * The local content server: a stand-in, on 127.0.0.1 only, for the app's content servers (config, updates,
 * feeds and articles, archive and playlist search, video search, meteo, sport, horoscope, statistics, ratings,
 * availability, short links, media) and for the outside services it talks to (sign-in gateway, Parse, Taboola,
 * tracking, ad server). Answers come from the files under the data directory; this class routes the requests.
 *
 * Run: java -cp CLASSES contentserver.ContentServer [port]  (or -Dcontent.port=...; -Dcontent.data=DIR)
 * Tests: ContentServer server = ContentServer.start(port); ... server.stop();
 */
package contentserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Runs one HttpServer on the loopback address whose single context sends every request to handle:
 * handle parses it into a Request, logs it, asks route for a Reply and writes that out. The routes
 * answer from files under data, with the data's host rewritten by substitute. The rating votes,
 * the recommendation counter and updatesFile keep state from one request to the next.
 */
public final class ContentServer {

    /**
     * Used by main when there is neither an argument nor content.port; it is the port in
     * CONFIG_HOST, so at this port substitute leaves the data text unchanged.
     */
    public static final int DEFAULT_PORT = 8765;

    /** The host the data files and the app's config name; answers carry the host this server really runs on. */
    static final String CONFIG_HOST = "http://127.0.0.1:8765";

    /**
     * Prefix of the search, related and categories paths; any other path under the same host is
     * first tried as a video page by fastSearch.video in route.
     */
    private static final String FAST_SEARCH = "/video.calrenex.it/fast_search2/";
    /**
     * Times of day given, in order, to a day's slots in meteo; a day with more slots than these
     * keeps only the first four.
     */
    private static final String[] METEO_SLOTS = {"06:00:00", "12:00:00", "18:00:00", "24:00:00"};

    /**
     * Absolute, normalized root of every data read; site and authorization compare resolved paths
     * against it to keep requests inside.
     */
    final Path data;
    /**
     * Built from the bound address rather than the requested port, so start(0) still gives a URL
     * with the port actually in use.
     */
    final String base;
    private final Path configFile;
    private final HttpServer http;
    private final ExecutorService executor;
    /**
     * Appended to by the pool threads running handle, hence the synchronized list; requests()
     * copies it under the same lock.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * URL to list of votes, seeded from ratings.json and grown by rating POSTs; each list is
     * synchronized because rating reads one while another thread may add to it.
     */
    private final Map<String, List<Integer>> votes = new ConcurrentHashMap<>();
    /**
     * One counter for both session ids ("s-N") and response ids ("r-N") of the recommendation
     * route, so no two share a number.
     */
    private final AtomicInteger taboolaIds = new AtomicInteger();
    private final FastSearch fastSearch = new FastSearch(this);
    private final Gateway gateway = new Gateway(this);
    private final ParseStandIn parse = new ParseStandIn();
    /**
     * Volatile so that a setUpdatesFile call made on a test thread is seen by the pool threads
     * serving /updates.json.
     */
    private volatile String updatesFile = "none.json";

    /**
     * Binds the socket and prepares everything but does not start serving; start calls http.start
     * afterwards.
     */
    private ContentServer(int port, Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        // The app bundles its config as an asset; the server answers with that same file.
        this.configFile = this.data.resolve("../../../src/main/assets/rep_config.json").normalize();
        // A backlog of 0 lets the system choose its default queue length.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Must come after create: with port 0 the real port is known only once the socket is
        // bound.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // Eight daemon threads, so they never keep the JVM alive on their own; main keeps it alive
        // instead.
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread thread = new Thread(r, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        // ratings.json maps a URL to a list of numbers; each becomes its own synchronized list so
        // that rating can add to it.
        Map<String, Object> seeded = Json.object(readJson("ratings.json"));
        if (seeded != null) seeded.forEach((url, list) -> {
            List<Integer> values = Collections.synchronizedList(new ArrayList<>());
            // intValue drops any fraction, so a stored 4.7 counts as 4.
            Json.array(list).forEach(v -> values.add(((Number) v).intValue()));
            votes.put(url, values);
        });
    }

    /** Starts a server on the port (0 picks a free one), data from -Dcontent.data or stubs/server/data. */
    public static ContentServer start(int port) throws IOException {
        // The default data dir is relative to the working directory, so tests must run from the
        // directory holding stubs.
        ContentServer server = new ContentServer(port, Paths.get(System.getProperty("content.data", "stubs/server/data")));
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // A port argument wins over -Dcontent.port, which wins over DEFAULT_PORT.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("content.port", DEFAULT_PORT);
        ContentServer server = start(port);
        System.out.println("Content server on " + server.base + " (data: " + server.data + ")");
        // Joining its own thread blocks main for good; because the pool threads are daemons, this
        // is what keeps the process running.
        Thread.currentThread().join();
    }

    public void stop() {
        // A delay of 0 closes the listener at once, without waiting for exchanges still in
        // progress.
        http.stop(0);
        // shutdownNow interrupts pool threads still busy with a request.
        executor.shutdownNow();
    }

    public int port() {
        // After start(0) this is the port the system chose.
        return http.getAddress().getPort();
    }

    /** The requests received so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requests) {
            // A snapshot, so callers can iterate while new requests keep being logged.
            return new ArrayList<>(requests);
        }
    }

    /** Chooses the file of data/updates/ that /updates.json answers with (default none.json, an empty list). */
    public void setUpdatesFile(String name) {
        updatesFile = name;
    }

    /**
     * Always answers: an exception while reading the request or routing it becomes a 500 whose
     * body is the exception's text. A request is logged before routing, so one that fails in route
     * still appears in requests().
     */
    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            String query = exchange.getRequestURI().getRawQuery();
            // Logged raw, still percent-encoded, e.g. "GET /s/abc?x=1".
            requests.add(request.method + " " + exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : ""));
            reply = route(request);
        } catch (Exception e) {
            reply = Reply.text(500, "text/plain", String.valueOf(e), StandardCharsets.UTF_8);
        }
        Headers headers = exchange.getResponseHeaders();
        if (reply.type != null) headers.set("Content-Type", reply.type);
        if (reply.location != null) headers.set("Location", reply.location);
        // Short, so that the app's HTTP cache (which keeps answers without Cache-Control for 83 minutes) follows changes.
        headers.set("Cache-Control", "max-age=5");
        // An empty body (a redirect) is sent with length -1, which HttpExchange takes as no body
        // at all.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * Checks run in order and the first match wins: exact paths come before prefixes, the three
     * search paths come before the video lookup, and site comes last and gives 404 for anything it
     * lacks.
     */
    private Reply route(Request request) throws Exception {
        String path = request.path;
        if (path.equals("/config/rep_config.json")) return file(configFile, StandardCharsets.UTF_8);
        if (path.equals("/updates.json")) return file(data.resolve("updates").resolve(updatesFile), StandardCharsets.UTF_8);
        if (path.startsWith("/gw/")) return gateway.handle(request);
        if (path.startsWith("/parse/")) return parse.handle(request);
        if (path.startsWith("/meteo/previsioni/")) return meteo(path);
        // Both sport routes need the match file under sport/partite to exist; they differ in the
        // folder they answer from.
        if (path.equals("/sport/partita.xml")) return sport("partite", request.param("id"), false);
        if (path.equals("/sport/diretta.xml")) return sport("dirette", request.param("id"), true);
        if (path.equals(FAST_SEARCH + "search")) return Reply.xml(fastSearch.search(request.query));
        if (path.equals(FAST_SEARCH + "related")) return Reply.xml(fastSearch.related(request.param("cat_id")));
        if (path.equals(FAST_SEARCH + "categories")) return Reply.xml(readText("fastsearch/categories.xml", StandardCharsets.UTF_8));
        if (path.equals("/ws/search") || path.equals("/rep.calrenex.it/ws/search")) return archive(request);
        // The playlist id is the last path segment, so .../ws/search/abc reads
        // data/search/abc.json.
        if (path.startsWith("/rep.calrenex.it/ws/search/")) return playlist(request, path.substring(path.lastIndexOf('/') + 1));
        if (path.equals("/rep.calrenex.it/ws/rating")) return rating(request);
        if (path.equals("/rep.calrenex.it/ws/authorization")) return authorization(request);
        if (path.equals("/rep.calrenex.it/personal/cw/section.json")) {
            // sectionId goes through safe, so "../x" becomes "__x" and stays inside sections.
            return site("/rep.calrenex.it/personal/cw/sections/" + safe(request.param("sectionId")) + ".json");
        }
        if (path.equals("/stats/shares.json")) return statistics("stats/shares.json");
        if (path.equals("/stats/comments.json")) return statistics("stats/comments.json");
        if (path.startsWith("/taboola/")) return taboola(request);
        // Tracking (Webtrekk, Krux): accepted and dropped.
        if (path.startsWith("/wt") || path.startsWith("/krux/")) return Reply.json(200, new LinkedHashMap<>());
        // substring(3) drops the leading "/s/", leaving the code.
        if (path.startsWith("/s/")) return shortLink(path.substring(3));
        // Videos are keyed by their full URL on this server; a path fastSearch does not know falls
        // through to site.
        Map<String, Object> video = path.startsWith("/video.calrenex.it/") ? fastSearch.video(base + path) : null;
        if (video != null) return articlePage(video);
        return site(path);
    }

    /** Files under data/site, by request path; a directory holding an article answers with the article as HTML. */
    private Reply site(String path) throws IOException {
        Path root = data.resolve("site");
        // substring(1) drops the leading slash; resolving an absolute path would replace root
        // instead of going below it.
        Path file = root.resolve(URLDecoder.decode(path, StandardCharsets.UTF_8).substring(1)).normalize();
        if (!file.startsWith(root)) return Reply.notFound();
        if (Files.isDirectory(file) && Files.isRegularFile(file.resolve("content.json"))) {
            // content.json holds an array, and its first element is rendered; the host is
            // rewritten before parsing.
            return articlePage(Json.object(Json.array(Json.parse(substitute(Files.readString(file.resolve("content.json"))))).get(0)));
        }
        if (!Files.isRegularFile(file)) return Reply.notFound();
        boolean iso = path.startsWith("/meteo/") || path.startsWith("/oroscopo/");
        return file(file, iso ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
    }

    /**
     * Image, audio and video files go out as raw bytes; everything else is read in the given
     * charset, has its host rewritten, and is encoded back in that same charset, which the header
     * names.
     */
    private Reply file(Path file, Charset charset) throws IOException {
        if (!Files.isRegularFile(file)) return Reply.notFound();
        String type = contentType(file.getFileName().toString());
        if (type.startsWith("image/") || type.startsWith("audio/") || type.startsWith("video/")) {
            return Reply.bytes(200, type, Files.readAllBytes(file));
        }
        return Reply.text(200, type + "; charset=" + charset.name().toLowerCase(), substitute(Files.readString(file, charset)), charset);
    }

    private static String contentType(String name) {
        // The extension is the text after the last dot, in any case, so "a.JPG" is image/jpeg; a
        // name without a dot is taken whole and usually ends as text/plain.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json";
            case "xml": return "application/xml";
            case "html": return "text/html";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "wav": return "audio/wav";
            default: return "text/plain";
        }
    }

    private Reply articlePage(Map<String, Object> content) {
        // Title and summary are escaped, but content is inserted as it stands, so the HTML it
        // holds renders as markup.
        String html = "<!DOCTYPE html><html lang=\"it\"><head><meta charset=\"utf-8\"><title>" + escape(str(content.get("title")))
                + "</title></head><body><h1>" + escape(str(content.get("title"))) + "</h1><p><em>"
                + escape(str(content.get("summary"))) + "</em></p>" + str(content.get("content")) + "</body></html>";
        return Reply.text(200, "text/html; charset=utf-8", html, StandardCharsets.UTF_8);
    }

    /** The meteo forecast index of a city, and its day pages, from data/meteo/previsioni.json; 404 for unknown cities. */
    private Reply meteo(String path) throws IOException {
        // After the prefix the path must have exactly four segments: three name segments and a
        // file name.
        String[] parts = path.substring("/meteo/previsioni/".length()).split("/");
        if (parts.length != 4) return Reply.notFound();
        // The key compares case-insensitively with the keys of previsioni.json: "A/B_C/D" gives
        // "a/b c/d". When several keys match, the last one wins.
        String key = (name(parts[0]) + "/" + name(parts[1]) + "/" + name(parts[2])).toLowerCase();
        Map<String, Object> city = null;
        for (Map.Entry<String, Object> entry : Json.object(readJson("meteo/previsioni.json")).entrySet()) {
            if (entry.getKey().toLowerCase().equals(key)) city = Json.object(entry.getValue());
        }
        if (city == null) return Reply.notFound();
        List<Object> days = Json.array(city.get("giorni"));
        // Dates are counted from the current day, so forecasts always lie ahead however old the
        // data file is.
        LocalDate today = LocalDate.now();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        if (parts[3].equals("index.xml")) {
            xml.append("<daily_index>\n");
            for (int i = 0; i < days.size(); i++) {
                // With three days the index lists today, tomorrow and the day after, with dataFile
                // day1.xml, day2.xml and day3.xml.
                xml.append("  <prevision forTime=\"").append(today.plusDays(i)).append("\" dataFile=\"day").append(i + 1).append(".xml\"/>\n");
            }
            xml.append("</daily_index>\n");
        } else if (parts[3].matches("day[0-9]+\\.xml")) {
            // "day3.xml" gives index 2; "day0.xml" gives -1, and that and any index past the last
            // day give 404.
            int day = Integer.parseInt(parts[3].replaceAll("[^0-9]", "")) - 1;
            if (day < 0 || day >= days.size()) return Reply.notFound();
            xml.append("<meteo_italia>\n <localita>\n  <nome><![CDATA[").append(city.get("nome")).append("]]></nome>\n");
            List<Object> slots = Json.array(days.get(day));
            for (int i = 0; i < slots.size() && i < METEO_SLOTS.length; i++) {
                // Slot i is dated with the day and METEO_SLOTS[i], so a day's second slot reads
                // "12:00:00".
                xml.append("  <previsione forDate=\"").append(today.plusDays(day)).append(' ').append(METEO_SLOTS[i]).append("\">");
                for (Map.Entry<String, Object> value : Json.object(slots.get(i)).entrySet()) {
                    // Each key of the slot object becomes an element of that name with its value
                    // in CDATA.
                    xml.append('<').append(value.getKey()).append("><![CDATA[").append(value.getValue()).append("]]></").append(value.getKey()).append('>');
                }
                xml.append("</previsione>\n");
            }
            xml.append(" </localita>\n</meteo_italia>\n");
        } else {
            return Reply.notFound();
        }
        // Encoded as ISO-8859-1 to match the encoding the XML declares.
        return Reply.text(200, "application/xml; charset=iso-8859-1", xml.toString(), StandardCharsets.ISO_8859_1);
    }

    /** Match detail and live commentary by match id; 404 for an unknown match, an empty list before commentary starts. */
    private Reply sport(String folder, String id, boolean commentary) throws IOException {
        // The id is sanitized before it names a file; a match with no file under partite gives 404
        // on both routes.
        if (id == null || !Files.isRegularFile(data.resolve("sport/partite/" + safe(id) + ".xml"))) return Reply.notFound();
        Path file = data.resolve("sport/" + folder + "/" + safe(id) + ".xml");
        // A known match with no commentary file yet answers with an empty response element instead
        // of 404.
        if (commentary && !Files.isRegularFile(file)) return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response/>\n");
        return file(file, StandardCharsets.UTF_8);
    }

    /** The archive: the Rep site's articles published on the requested day (pubdate=yyyy-MM-dd), newest first. */
    private Reply archive(Request request) throws IOException {
        String pubdate = request.param("pubdate");
        List<Map<String, Object>> entries = new ArrayList<>();
        // Every content.json under site is parsed, after host rewriting, on each request.
        try (Stream<Path> files = Files.walk(data.resolve("site"))) {
            for (Path file : files.filter(f -> f.getFileName().toString().equals("content.json")).collect(Collectors.toList())) {
                Map<String, Object> content = Json.object(Json.array(Json.parse(substitute(Files.readString(file)))).get(0));
                String created = str(content.get("created"));
                // pubdate is matched as a prefix of created, so a shorter value such as year and
                // month matches each day of that month; without pubdate every article of that site
                // path is listed.
                if (str(content.get("href")).contains("/rep.calrenex.it/") && (pubdate == null || created.startsWith(pubdate))) {
                    entries.add(entryOf(content));
                }
            }
        }
        String label = pubdate != null ? "Rep del " + pubdate : "Archivio di Rep";
        return Reply.json(200, feed(label, "archivio", "from-rep", entries, request));
    }

    /** An audio playlist (data/search/ID.json) filtered by day and paged, as a feed. */
    private Reply playlist(Request request, String id) throws IOException {
        Map<String, Object> playlist = Json.object(readJson("search/" + safe(id) + ".json"));
        // A playlist with no data file gives 404.
        if (playlist == null) return Reply.notFound();
        String pubdate = request.param("pubdate");
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Object entry : Json.array(playlist.get("entries"))) {
            if (pubdate == null || str(Json.object(entry).get("created")).startsWith(pubdate)) entries.add(Json.object(entry));
        }
        return Reply.json(200, feed(str(playlist.get("title")), id, "multi-audio", entries, request));
    }

    private Map<String, Object> feed(String title, String zone, String type, List<Map<String, Object>> entries, Request request) {
        // Sorted by created as strings, newest first; this follows time order when created values
        // share one date-time format.
        entries.sort((a, b) -> str(b.get("created")).compareTo(str(a.get("created"))));
        int skip = intParam(request.param("skip"), 0);
        int rows = intParam(request.param("rows"), 30);
        // skip and rows default to 0 and 30 and are clamped to the list: with 45 entries, skip=30
        // gives entries 30 to 44, and skip=50 gives none.
        List<Map<String, Object>> page = entries.subList(Math.min(skip, entries.size()), Math.min(skip + rows, entries.size()));
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("kpm3id", zone);
        block.put("layout", "list");
        block.put("type", type);
        // Copied because subList is only a view on entries.
        block.put("entries", new ArrayList<>(page));
        Map<String, Object> newsZone = new LinkedHashMap<>();
        newsZone.put("name", zone);
        newsZone.put("label", title);
        newsZone.put("qualifiedName", zone);
        newsZone.put("blocks", List.of(block));
        Map<String, Object> feed = new LinkedHashMap<>();
        // The pattern's "xxx" writes the offset as "+01:00".
        feed.put("updated", OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")));
        feed.put("title", title);
        feed.put("href", base + request.path);
        // An empty page yields a feed with no zones at all rather than an empty block.
        feed.put("zones", page.isEmpty() ? List.of() : List.of(newsZone));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("feed", feed);
        return response;
    }

    /** A feed entry made from an article's content. */
    private static Map<String, Object> entryOf(Map<String, Object> content) {
        Map<String, Object> entry = new LinkedHashMap<>();
        for (String key : new String[]{"id", "kpm3id", "title", "summary", "author", "created", "updated", "href", "media", "categories"}) {
            if (content.get(key) != null) entry.put(key, content.get(key));
        }
        List<Object> categories = Json.array(content.get("categories"));
        if (categories != null) {
            for (Object category : categories) {
                Map<String, Object> c = Json.object(category);
                if ("true".equals(c.get("primary"))) {
                    entry.put("overtitle", c.get("name"));
                    Map<String, Object> target = new LinkedHashMap<>();
                    // The data key lastPathTerm is sent as lastPartTerm.
                    target.put("lastPartTerm", c.get("lastPathTerm"));
                    target.put("term", c.get("categoryTerm"));
                    target.put("label", c.get("name"));
                    entry.put("target-categories", target);
                }
            }
        }
        return entry;
    }

    /** Ratings: GET ?geturl=URL reads the votes of URL, a multipart POST (parts url, voto) adds one. */
    private Reply rating(Request request) {
        String url;
        if (request.method.equals("POST")) {
            Map<String, String> parts = request.multipart();
            url = parts.get("url");
            int vote = intParam(parts.get("voto"), 0);
            // A missing or non-numeric voto falls back to 0, so it fails the 1-5 check like an
            // out-of-range vote.
            if (url == null || vote < 1 || vote > 5) return Reply.json(400, Map.of("error", "url and voto (1-5) are required"));
            votes.computeIfAbsent(url, u -> Collections.synchronizedList(new ArrayList<>())).add(vote);
        } else {
            url = request.param("geturl");
            if (url == null) return Reply.json(400, Map.of("error", "geturl is required"));
        }
        List<Integer> list = votes.getOrDefault(url, List.of());
        int sum;
        int count;
        // Sum and count are taken under the list's lock so they come from the same moment while
        // another POST may be adding.
        synchronized (list) {
            sum = list.stream().mapToInt(Integer::intValue).sum();
            count = list.size();
        }
        Map<String, Object> rating = new LinkedHashMap<>();
        rating.put("contentUrl", url);
        // The mean is rounded: votes 4 and 5 give 4.5, which becomes 5; a URL with no votes gives
        // 0 for every figure.
        rating.put("MediaVoti", count == 0 ? 0 : Math.round((float) sum / count));
        rating.put("SommaVoti", sum);
        rating.put("TotVoti", count);
        return Reply.json(200, rating);
    }

    /** Whether the article may be shown without a subscription: false for the articles marked payment "premium". */
    private Reply authorization(Request request) throws IOException {
        String url = request.param("url");
        if (url == null) return Reply.json(400, Map.of("error", "url is required"));
        String path = url.startsWith(base) ? url.substring(base.length()) : url.replaceFirst("^https?://[^/]+", "");
        path = path.replaceFirst("[?#].*$", "");
        if (!path.endsWith("content.json")) path = path + (path.endsWith("/") ? "" : "/") + "content.json";
        boolean show = true;
        Path file = data.resolve("site").resolve(path.substring(1)).normalize();
        // A URL with no article file inside data/site answers true.
        if (file.startsWith(data.resolve("site")) && Files.isRegularFile(file)) {
            Map<String, Object> content = Json.object(Json.array(Json.parse(Files.readString(file))).get(0));
            Map<String, Object> attributes = Json.object(content.get("attributes"));
            show = attributes == null || !"premium".equals(attributes.get("payment"));
        }
        return Reply.json(200, Map.of("showContent", show));
    }

    /** Share or comment counters keyed by article URL. */
    private Reply statistics(String file) throws IOException {
        Map<String, Object> counts = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : Json.object(readJson(file)).entrySet()) {
            Map<String, Object> share = new LinkedHashMap<>();
            share.put("total_count", entry.getValue());
            share.put("normalized_url", entry.getKey());
            share.put("__relative_timestamp", 0);
            share.put("__relative_total_count", 0);
            share.put("relative_count", 0);
            counts.put(entry.getKey(), share);
        }
        return Reply.json(200, counts);
    }

    /** Stand-in for Taboola: recommendations from data/taboola/recommendations.json; visibility and clicks accepted. */
    private Reply taboola(Request request) throws IOException {
        // Any other path under /taboola/ is accepted with an empty JSON object.
        if (!request.path.equals("/taboola/recommendations.get")) return Reply.json(200, new LinkedHashMap<>());
        String session = request.param("user.session");
        // A missing or empty session, or "init", starts a new one; the first such request gets
        // session "s-1" and, below, id "r-2".
        if (session == null || session.isEmpty() || session.equals("init")) session = "s-" + taboolaIds.incrementAndGet();
        String type = request.param("rec.type") != null ? request.param("rec.type") : "mix";
        int count = intParam(request.param("rec.count"), 4);
        List<Object> list = new ArrayList<>();
        for (Object item : Json.array(readJson("taboola/recommendations.json"))) {
            Map<String, Object> source = Json.object(item);
            // Types "mix" and "photo" accept every item, any other type only items of that type;
            // at most rec.count (default 4) items are taken.
            if (list.size() >= count || !(type.equals("mix") || type.equals("photo") || type.equals(source.get("type")))) continue;
            Map<String, Object> recommendation = new LinkedHashMap<>(source);
            Object target = recommendation.remove("target");
            // Sponsored items carry their target in the redir parameter, the others in url,
            // URL-encoded into a click link on this server.
            String targetKey = "sponsored".equals(source.get("origin")) ? "redir" : "url";
            recommendation.put("url", base + "/taboola/click?response.session=" + session + "&" + targetKey + "="
                    + URLEncoder.encode(str(target), StandardCharsets.UTF_8));
            list.add(recommendation);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("session", session);
        response.put("id", "r-" + taboolaIds.incrementAndGet());
        response.put("list", list);
        return Reply.json(200, response);
    }

    /** Short links (/s/CODE) redirect to the article they stand for. */
    private Reply shortLink(String code) throws IOException {
        Object target = Json.object(readJson("shortlinks.json")).get(code);
        // Codes come from shortlinks.json, whose targets have already had their host rewritten by
        // readJson; an unknown code gives 404.
        return target == null ? Reply.notFound() : Reply.redirect(302, target.toString());
    }

    // ---- data access

    String readText(String relative, Charset charset) throws IOException {
        // All data reads go through here, so every answer built from data names this server's real
        // host.
        return substitute(Files.readString(data.resolve(relative), charset));
    }

    /** A JSON data file, or null when it doesn't exist. */
    Object readJson(String relative) throws IOException {
        // Checking for the file first lets callers treat a missing data file as null instead of an
        // exception.
        return Files.isRegularFile(data.resolve(relative)) ? Json.parse(readText(relative, StandardCharsets.UTF_8)) : null;
    }

    Document readXml(String relative) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(readText(relative, StandardCharsets.UTF_8))));
    }

    /** The data names the configured host; when this server runs on another port its answers name that one. */
    String substitute(String text) {
        return base.equals(CONFIG_HOST) ? text : text.replace(CONFIG_HOST, base);
    }

    static int intParam(String value, int fallback) {
        try {
            // Surrounding spaces are ignored, so " 12 " gives 12; null or text that is not an int
            // gives the fallback.
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String str(Object value) {
        // Lets callers compare and use startsWith on missing values without null checks.
        return value == null ? "" : value.toString();
    }

    /** Keeps ids usable as file names. */
    static String safe(String id) {
        // Any character besides letters, digits, "_", "." and "-" becomes "_", then ".." becomes
        // "_": "../x" turns into ".._x" and then "__x".
        return id == null ? "" : id.replaceAll("[^A-Za-z0-9_.-]", "_").replace("..", "_");
    }

    /** A path segment as the app sends it (URL-encoded, spaces as "_"). */
    private static String name(String segment) {
        // "A_B%20C" gives "A B C".
        return URLDecoder.decode(segment, StandardCharsets.UTF_8).replace('_', ' ');
    }

    static String escape(String text) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- request and reply

    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;

        /**
         * The body is read whole in the constructor, so route and multipart can use it after the
         * stream is closed.
         */
        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            // The raw path is still percent-encoded; route matches it raw, and site decodes it
            // itself.
            path = exchange.getRequestURI().getRawPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            headers = exchange.getRequestHeaders();
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String param(String name) {
            return query.get(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The parts of a multipart/form-data body by name. */
        Map<String, String> multipart() {
            Map<String, String> parts = new LinkedHashMap<>();
            String type = headers.getFirst("Content-Type");
            if (type == null || !type.contains("boundary=")) return parts;
            // 9 is the length of "boundary=", so "multipart/form-data; boundary=XyZ" gives
            // "--XyZ".
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
            for (String part : new String(body, StandardCharsets.UTF_8).split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String value = part.substring(split + 4);
                // Removes the CRLF that comes before the next boundary.
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!name.find()) continue;
                parts.put(name.group(1), value);
            }
            return parts;
        }

        /**
         * "a=1&b&c=x%20y" gives a="1", b="" and c="x y"; a repeated key keeps its last value, and
         * both keys and values are decoded.
         */
        static Map<String, String> parseForm(String raw) {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return map;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return map;
        }
    }

    /**
     * A null type sends no Content-Type header; location is set by redirect alone and becomes the
     * Location header.
     */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        private Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Reply bytes(int status, String type, byte[] body) {
            return new Reply(status, type, body, null);
        }

        /**
         * The charset given must be the one named in type, since it decides the bytes sent.
         */
        static Reply text(int status, String type, String text, Charset charset) {
            return new Reply(status, type, text.getBytes(charset), null);
        }

        static Reply json(int status, Object value) {
            return text(status, "application/json; charset=utf-8", Json.write(value), StandardCharsets.UTF_8);
        }

        static Reply xml(String text) {
            return text(200, "application/xml; charset=utf-8", text, StandardCharsets.UTF_8);
        }

        static Reply html(int status, String html) {
            return text(status, "text/html; charset=utf-8", html, StandardCharsets.UTF_8);
        }

        static Reply redirect(int status, String location) {
            // Empty body, so handle sends the headers with no body.
            return new Reply(status, null, new byte[0], location);
        }

        static Reply notFound() {
            return text(404, "text/plain; charset=utf-8", "Not found", StandardCharsets.UTF_8);
        }
    }
}
