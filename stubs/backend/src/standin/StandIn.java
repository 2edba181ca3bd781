// Backend stand-in (stubs/backend, not part of the app): one server on the JDK alone that answers every URL the
// app calls on its backend hosts, from users, sources, channels and articles of its own (data/, Catalog).
// The app reaches it with its URLs unchanged: -Djdk.net.hosts.file maps every host it names to this machine, and the
// certificate in -Djavax.net.ssl.trustStore (also this server's key) is trusted. Needs ports 443 and 80 (root).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class StandIn {
    private static final Pattern FEED = Pattern.compile("/(?:([a-z0-9-]+)/)?(?:category/([a-z0-9-]+)/)?(?:feed|rss)/?");
    private static final Pattern ARTICLE = Pattern.compile("/articles/(\\d+)");
    private static final Pattern IMG = Pattern.compile("(?is)<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']");

    private static final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private static Catalog data;
    private static HttpsServer https;
    private static HttpServer http;
    private static ExecutorService pool;

    private StandIn() {
    }

    /** Starts serving on 443 (HTTPS) and 80 (HTTP) with fresh data from -Dstandin.data; does nothing if already serving. */
    public static synchronized void start() {
        if (https != null) return;
        try {
            data = new Catalog(Paths.get(System.getProperty("standin.data")));
            received.clear();
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            });
            InetAddress loopback = InetAddress.getLoopbackAddress();
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            for (HttpServer server : Arrays.asList(https, http)) {
                server.createContext("/", StandIn::handle);
                server.setExecutor(pool);
                server.start();
            }
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public static synchronized void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        https = null;
        http = null;
        pool = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in serving on 443 and 80");
        Thread.currentThread().join();
    }

    /** What each request to this path brought, in order: the body of a POST, the raw query ("" if none) of a GET. */
    public static List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, List.of()));
    }

    /** The key=value pairs of a form body as received(path) gives it. */
    public static Map<String, String> form(String body) {
        return Json.form(body);
    }

    /** A user as signed up (id, name, email, pic, and token once sent), or null. */
    public static synchronized Map<String, String> user(String id) {
        Map<String, String> user = data.users.get(id);
        return user == null ? null : new LinkedHashMap<>(user);
    }

    /** The ids of the channels a user has added, in the order added. */
    public static synchronized List<Integer> sources(String userId) {
        return new ArrayList<>(data.sources.getOrDefault(userId, Set.of()));
    }

    /** The server side: SunJSSE with this server's key, kept clear of Conscrypt. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), new TrustManager[0], null);
            // Initialises SunJSSE's named groups while Conscrypt cannot answer for them.
            context.createSSLEngine();
            return context;
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, position);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>())
                .add("GET".equals(exchange.getRequestMethod()) ? (query == null ? "" : query) : body);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Object reply = route(path, query == null ? "" : query, body);
            if (reply == null) {
                status = 404;
                type = "text/plain";
                out = "Not found".getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof byte[]) {
                type = "image/png";
                out = (byte[]) reply;
            } else if (reply instanceof Map) {
                out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            } else {
                type = path.startsWith("/articles/") ? "text/html; charset=utf-8" : "application/rss+xml; charset=utf-8";
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // A page or feed that could not be fetched or read.
            status = 502;
            out = Json.write(Json.obj("success", 0, "message", e.toString())).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(out);
        }
    }

    private static Object route(String path, String query, String body) throws Exception {
        if (path.startsWith("/App/Android/")) return portal(path.substring("/App/Android/".length()), Json.form(body));
        if (path.startsWith("/App/Analytics/") || path.equals("/sendspecialpush")) return Json.obj("success", 1);
        switch (path) {
            case "/gettrending":
                return trending();
            case "/search":
                String term = Json.field(body, "search");
                return articles(a -> term != null && !term.isBlank() && Catalog.matches(a, term.trim()));
            case "/headlines":
                String category = Json.field(body, "category");
                return articles(a -> category == null || category.isEmpty() || a.topic.equalsIgnoreCase(category));
            case "/readrss":
                return readRss(fetch(Json.field(body, "url")));
            case "/getimage":
                String url = Json.field(body, "url");
                return Json.obj("image", firstImage(url, fetch(url)));
            case "/parsearticle2":
            case "/mercufy2":
                String link = Json.field(body, "url");
                String page = fetch(link);
                Matcher article = Pattern.compile("(?is)<article[^>]*>(.*?)</article>").matcher(page);
                Matcher pageBody = Pattern.compile("(?is)<body[^>]*>(.*)</body>").matcher(page);
                String html = article.find() ? article.group(1) : pageBody.find() ? pageBody.group(1) : page;
                return Json.obj("article", html, "image", firstImage(link, html));
        }
        if (path.endsWith(".png")) return Catalog.png(path.substring(path.lastIndexOf('/') + 1));
        Matcher m = ARTICLE.matcher(path);
        if (m.matches()) return data.page(Integer.parseInt(m.group(1)));
        m = FEED.matcher(path);
        if (m.matches()) {
            // The app appends "?paged=N" and "?s=a&b" (a tag's spaces made into "&") to URLs that may
            // already hold a query, so "?" separates pairs too and bare words belong to the search.
            String search = null;
            int page = 1;
            for (Map.Entry<String, String> e : Json.form(query.replace('?', '&')).entrySet()) {
                if (e.getKey().equals("paged")) page = Integer.parseInt(e.getValue());
                else if (e.getKey().equals("s")) search = search == null ? e.getValue() : e.getValue() + " " + search;
                else if (e.getValue().isEmpty()) search = search == null ? e.getKey() : search + " " + e.getKey();
            }
            return data.rss(m.group(1), m.group(2), search, page);
        }
        return null;
    }

    /** The app's own back end: users, their sources, and the channel lists of Discover and AddSources. */
    private static synchronized Object portal(String endpoint, Map<String, String> form) {
        Map<String, String> user = data.users.get(form.get("id"));
        List<Catalog.Channel> channels = new ArrayList<>();
        switch (endpoint) {
            case "login.php":
                if (user == null) return Json.obj("success", 4, "message", "No account for this id");
                return Json.obj("success", 1, "name", user.get("name"), "id", user.get("id"), "email", user.get("email"));
            case "signup.php":
                for (Map<String, String> other : data.users.values())
                    if (other.get("email").equalsIgnoreCase(form.get("email")) && !other.get("id").equals(form.get("id")))
                        return Json.obj("success", 3, "message", "Email already exists");
                data.users.put(form.get("id"), new LinkedHashMap<>(Map.of("id", form.get("id"), "name", form.get("name"),
                        "email", form.get("email"), "pic", form.get("pic"))));
                return Json.obj("success", 1);
            case "update_token.php":
                if (user == null) return Json.obj("success", 0, "message", "No account for this id");
                user.put("token", form.get("token"));
                return Json.obj("success", 1);
            case "add_user_sources.php":
                data.sources.computeIfAbsent(form.get("user_id"), k -> new LinkedHashSet<>()).addAll(Catalog.ids(form.get("ids")));
                return Json.obj("success", 1);
            case "remove_subscription.php":
                data.sources.getOrDefault(form.get("user_id"), new LinkedHashSet<>()).removeAll(Catalog.ids(form.get("channel_id")));
                return Json.obj("success", 1);
            case "get_user_sources.php":
                for (int id : data.sources.getOrDefault(form.get("user_id"), Set.of())) if (data.channels.containsKey(id)) channels.add(data.channels.get(id));
                break;
            case "get_channels_from_ids.php":
                for (int id : Catalog.ids(form.get("ids"))) if (data.channels.containsKey(id)) channels.add(data.channels.get(id));
                break;
            case "get_fav_categories.php":
                Set<String> sections = new LinkedHashSet<>();
                for (int id : Catalog.ids(form.get("ids"))) if (data.channels.containsKey(id)) sections.add(data.channels.get(id).section);
                return Json.obj("success", 1, "categories", sections);
            case "get_trending_discover.php":
                // Trending: the channels most users have added, four of them.
                channels.addAll(notAdded(form.get("user_id")));
                channels.sort((a, b) -> followers(b) != followers(a) ? followers(b) - followers(a) : a.id - b.id);
                channels = channels.subList(0, Math.min(4, channels.size()));
                break;
            case "get_category_discover_v2.php":
                for (Catalog.Channel c : notAdded(form.get("user_id"))) if (c.section.equalsIgnoreCase(form.get("category"))) channels.add(c);
                break;
            case "get_discover.php":
                // New arrivals: the three channels added last (highest ids).
                channels.addAll(notAdded(form.get("user_id")));
                channels.sort((a, b) -> b.id - a.id);
                channels = channels.subList(0, Math.min(3, channels.size()));
                break;
            default:
                return null;
        }
        List<Object> sources = new ArrayList<>();
        for (Catalog.Channel c : channels) sources.add(Catalog.json(c));
        return Json.obj("success", 1, "sources", sources);
    }

    /** The channels a user has not added yet (all of them for an id it doesn't know): Discover offers only these. */
    private static List<Catalog.Channel> notAdded(String userId) {
        List<Catalog.Channel> channels = new ArrayList<>(data.channels.values());
        Set<Integer> added = data.sources.getOrDefault(userId, Set.of());
        channels.removeIf(c -> added.contains(c.id));
        return channels;
    }

    private static int followers(Catalog.Channel channel) {
        int n = 0;
        for (Set<Integer> ids : data.sources.values()) if (ids.contains(channel.id)) n++;
        return n;
    }

    /** The ten tags most used by the served articles. */
    private static Map<String, Object> trending() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Catalog.Article a : data.articles) for (String tag : a.tags) counts.merge(tag, 1, Integer::sum);
        List<String> tags = new ArrayList<>(counts.keySet());
        tags.sort((a, b) -> !counts.get(a).equals(counts.get(b)) ? counts.get(b) - counts.get(a) : a.compareTo(b));
        List<Object> list = new ArrayList<>();
        for (String tag : tags.subList(0, Math.min(10, tags.size()))) list.add(Json.obj("tag", tag));
        return Json.obj("tags", list);
    }

    /** The served articles that pass the filter, newest first, at most twenty, in the headline/search form (author: the source). */
    private static Map<String, Object> articles(java.util.function.Predicate<Catalog.Article> filter) {
        List<Object> list = new ArrayList<>();
        for (Catalog.Article a : data.articles)
            if (filter.test(a) && list.size() < 20)
                list.add(Json.obj("title", a.title, "author", a.channel.name, "link", a.link(), "date", a.date,
                        "image", a.image(), "content", Catalog.html(a)));
        return Json.obj("success", 1, "articles", list);
    }

    /** An RSS 2.0 feed as the app's article list: date in epoch ms (0 when unreadable), tags as categories. */
    private static Map<String, Object> readRss(String xml) throws Exception {
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("item");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            long date;
            try {
                date = ZonedDateTime.parse(text(item, "pubDate"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                date = 0L;
            }
            List<String> categories = new ArrayList<>();
            NodeList tags = item.getElementsByTagName("category");
            for (int j = 0; j < tags.getLength(); j++) categories.add(tags.item(j).getTextContent().trim());
            list.add(Json.obj("title", text(item, "title"), "author", text(item, "dc:creator"), "link", text(item, "link"),
                    "date", date, "description", text(item, "description"), "content", text(item, "content:encoded"),
                    "categories", categories));
        }
        return Json.obj("success", 1, "articles", list);
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** The first image of a page, made absolute against the page's URL; "" if it has none. */
    private static String firstImage(String pageUrl, String html) throws IOException {
        Matcher m = IMG.matcher(html);
        return m.find() ? new URL(new URL(pageUrl), m.group(1)).toString() : "";
    }

    /** GETs a page or feed the way the app would, through the same host mapping and trust. */
    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
