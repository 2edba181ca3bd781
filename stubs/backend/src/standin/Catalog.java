// Part of the backend stand-in (stubs/backend, not part of the app): the channels, articles and users read
// from data/, and the RSS 2.0 feeds, article pages and PNG images the stand-in serves from them.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Catalog {
    /** The site the channels' feeds, article pages and images live on (mapped to the stand-in like every other host). */
    static final String SITE = "https://feeds.standin.example";
    static final int PAGE_SIZE = 10;

    static final class Channel {
        int id;
        int parser;
        String slug;
        String name;
        String section;
        List<String> categories;
    }

    static final class Article {
        int id;
        Channel channel;
        String category;
        String topic;
        String author;
        String title;
        long date;
        List<String> tags;
        List<String> paragraphs;

        String link() {
            return SITE + "/articles/" + id;
        }

        String image() {
            return SITE + "/images/article-" + id + ".png";
        }
    }

    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    /** Newest first. */
    final List<Article> articles = new ArrayList<>();
    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    final Map<String, Set<Integer>> sources = new LinkedHashMap<>();

    Catalog(Path dir) throws IOException {
        for (String[] f : rows(dir.resolve("channels.tsv"))) {
            Channel c = new Channel();
            c.id = Integer.parseInt(f[0]);
            c.parser = Integer.parseInt(f[1]);
            c.slug = f[2];
            c.name = f[3];
            c.section = f[4];
            c.categories = Arrays.asList(f[5].split(","));
            channels.put(c.id, c);
        }
        // Ages are given in hours, so the articles stay as fresh as the moment the stand-in starts.
        long now = System.currentTimeMillis() / 60000 * 60000;
        for (String[] f : rows(dir.resolve("articles.tsv"))) {
            Article a = new Article();
            a.id = Integer.parseInt(f[0]);
            a.channel = channels.get(Integer.parseInt(f[1]));
            a.category = f[2];
            a.topic = f[3];
            a.date = now - Long.parseLong(f[4]) * 3600_000L;
            a.author = f[5];
            a.title = f[6];
            a.tags = Arrays.asList(f[7].split(","));
            a.paragraphs = Arrays.asList(f[8].split("\\|"));
            articles.add(a);
        }
        articles.sort((x, y) -> Long.compare(y.date, x.date));
        for (String[] f : rows(dir.resolve("users.tsv"))) {
            users.put(f[0], new LinkedHashMap<>(Map.of("id", f[0], "name", f[1], "email", f[2], "pic", f[3])));
            sources.put(f[0], ids(f[4]));
        }
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        return rows;
    }

    /** Every number in "[3,7]" or "3,7,12", in order. */
    static Set<Integer> ids(String text) {
        Set<Integer> ids = new LinkedHashSet<>();
        Matcher m = Pattern.compile("\\d+").matcher(text == null ? "" : text);
        while (m.find()) ids.add(Integer.parseInt(m.group()));
        return ids;
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replace(' ', '-');
    }

    static String feedUrl(Channel c, String category) {
        return SITE + "/" + c.slug + (category == null ? "" : "/category/" + slug(category)) + "/feed";
    }

    /** A channel in the app's channel-list form: id and parser as strings, the categories with their feeds. */
    static Map<String, Object> json(Channel c) {
        List<Object> categories = new ArrayList<>();
        for (String name : c.categories) categories.add(Json.obj("name", name, "feedURL", feedUrl(c, name)));
        return Json.obj("id", String.valueOf(c.id), "name", c.name, "pic", SITE + "/images/" + c.slug + ".png",
                "siteURL", SITE + "/" + c.slug + "/", "feedURL", feedUrl(c, null), "parser", String.valueOf(c.parser),
                "category", c.section, "categories", categories);
    }

    static boolean matches(Article a, String term) {
        String t = term.toLowerCase(Locale.ROOT);
        for (String tag : a.tags) if (tag.toLowerCase(Locale.ROOT).contains(t)) return true;
        return (a.title + " " + String.join(" ", a.paragraphs)).toLowerCase(Locale.ROOT).contains(t);
    }

    static String rfc822(long time) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC));
    }

    /**
     * The RSS feed of a channel (of all channels when slug is null), narrowed to a category slug and a
     * search term when given, one page of PAGE_SIZE items; null for an unknown channel.
     */
    String rss(String slug, String category, String search, int page) {
        Channel channel = null;
        if (slug != null) {
            for (Channel c : channels.values()) if (c.slug.equals(slug)) channel = c;
            if (channel == null) return null;
        }
        List<Article> list = new ArrayList<>();
        for (Article a : articles)
            if ((channel == null || a.channel == channel) && (category == null || slug(a.category).equals(category))
                    && (search == null || matches(a, search))) list.add(a);
        int from = Math.min((Math.max(page, 1) - 1) * PAGE_SIZE, list.size());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n");
        tag(sb, "title", channel == null ? "All channels" : channel.name);
        tag(sb, "link", SITE + "/" + (channel == null ? "" : channel.slug + "/"));
        tag(sb, "description", channel == null ? "News from every channel" : "News from " + channel.name);
        for (Article a : list.subList(from, Math.min(from + PAGE_SIZE, list.size()))) {
            sb.append("<item>\n");
            tag(sb, "title", a.title);
            tag(sb, "link", a.link());
            tag(sb, "dc:creator", a.author);
            tag(sb, "pubDate", rfc822(a.date));
            sb.append("<guid isPermaLink=\"false\">").append(SITE).append("/?p=").append(a.id).append("</guid>\n");
            for (String t : a.tags) tag(sb, "category", t);
            tag(sb, "description", a.paragraphs.get(0));
            sb.append("<content:encoded><![CDATA[").append(html(a)).append("]]></content:encoded>\n");
            sb.append("<media:content url=\"").append(a.image()).append("\" medium=\"image\"/>\n");
            sb.append("<enclosure url=\"").append(a.image()).append("\" type=\"image/png\" length=\"")
                    .append(png("article-" + a.id + ".png").length).append("\"/>\n");
            sb.append("</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    private static void tag(StringBuilder sb, String name, String text) {
        sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The article body: its image, then its paragraphs. */
    static String html(Article a) {
        StringBuilder sb = new StringBuilder("<p><img src=\"").append(a.image()).append("\" alt=\"\"/></p>");
        for (String p : a.paragraphs) sb.append("<p>").append(escape(p)).append("</p>");
        return sb.toString();
    }

    /** The article's web page: a header, then the article element; null for an unknown id. */
    String page(int id) {
        for (Article a : articles)
            if (a.id == id)
                return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(a.title) + "</title></head><body>\n"
                        + "<header><a href=\"" + SITE + "/" + a.channel.slug + "/\">" + escape(a.channel.name) + "</a><h1>"
                        + escape(a.title) + "</h1><p>By " + escape(a.author) + ", " + rfc822(a.date) + "</p></header>\n"
                        + "<article>" + html(a) + "</article>\n</body></html>\n";
        return null;
    }

    /** A 64x64 PNG of one solid colour picked from the name. */
    static byte[] png(String name) {
        int rgb = (name.hashCode() & 0x7f7f7f) + 0x404040, w = 64, h = 64;
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * (1 + 3 * w) + 1 + 3 * x;
                raw[i] = (byte) (rgb >> 16);
                raw[i + 1] = (byte) (rgb >> 8);
                raw[i + 2] = (byte) rgb;
            }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] zipped = new byte[raw.length + 64];
        zipped = Arrays.copyOf(zipped, deflater.deflate(zipped));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", zipped);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
