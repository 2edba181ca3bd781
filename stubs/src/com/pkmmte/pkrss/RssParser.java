// Stand-in for PkRSS (not served): reads the <item>s of an RSS 2.0 document into Articles.
package com.pkmmte.pkrss;

import android.net.Uri;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RssParser {
    private static final Pattern NUMERIC_ID = Pattern.compile("=(\\d{1,18})");

    List<Article> parse(InputStream in) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Without namespaces the names keep their prefixes, e.g. "content:encoded"
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        List<Article> articles = new ArrayList<>();
        Article article = null;
        String guid = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                article = new Article();
                guid = null;
            } else if (event == XmlPullParser.START_TAG && article != null) {
                switch (parser.getName()) {
                    case "title": article.title = parser.nextText(); break;
                    case "link": article.source = Uri.parse(parser.nextText().trim()); break;
                    case "description": article.setDescription(parser.nextText()); break;
                    case "content:encoded": article.setContent(parser.nextText()); break;
                    case "dc:creator": article.setAuthor(parser.nextText()); break;
                    case "pubDate": article.date = parseDate(parser.nextText().trim()); break;
                    case "category": article.getTags().add(parser.nextText().trim()); break;
                    case "guid": guid = parser.nextText().trim(); break;
                    case "enclosure":
                    case "media:content":
                    case "media:thumbnail":
                        String type = parser.getAttributeValue(null, "type");
                        String url = parser.getAttributeValue(null, "url");
                        if (article.image == null && url != null && (type == null || type.startsWith("image")))
                            article.image = Uri.parse(url);
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                finish(article, guid);
                articles.add(article);
                article = null;
            }
        }
        return articles;
    }

    /** Id: the first "=digits" of the guid (or link), else its hash; image: the first <img> of the body. */
    private void finish(Article article, String guid) {
        String key = guid != null ? guid : String.valueOf(article.source);
        Matcher matcher = NUMERIC_ID.matcher(key);
        article.id = matcher.find() ? (int) Long.parseLong(matcher.group(1)) : key.hashCode();
        if (article.image == null) {
            String html = article.getContent() != null ? article.getContent() : article.getDescription();
            Element img = html == null ? null : Jsoup.parse(html).select("img[src]").first();
            if (img != null) article.image = Uri.parse(img.attr("src"));
        }
    }

    private long parseDate(String text) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
