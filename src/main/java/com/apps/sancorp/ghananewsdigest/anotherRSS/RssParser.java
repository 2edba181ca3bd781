/*
 * Downloads an RSS document over a URL connection and streams it through a SAX parser, with this
 * object as the handler that builds an RssFeed of Item objects. startElement opens the feed on
 * channel and a new item on each item tag. characters collects text into a shared buffer.
 * endElement copies the trimmed buffer into the current item field chosen by the tag name, then
 * clears the buffer. parse must run before getFeed, which otherwise returns null; failures are
 * only printed, so after a failed load the feed may be null or partly filled.
 */
package com.apps.sancorp.ghananewsdigest.anotherRSS;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser class for the RSS feed
 */

public class RssParser extends DefaultHandler {


    /**
     * Stays null until a channel element starts; while it is null, items and media attributes are
     * ignored.
     */
    private RssFeed rssFeed;
    /**
     * The item being filled; null between items, so channel-level title, link and similar elements
     * are not stored anywhere.
     */
    private Item item;
    /**
     * Holds character data since the last end tag, including whitespace before an element: after a
     * link closes, a newline and spaces, then a title holding Hello, give a buffer with leading
     * whitespace that the trim turns into Hello.
     */
    private StringBuilder text;
    private String urlString;
    private boolean imgStatus;


    public RssParser(String url){
        urlString = url;
        text = new StringBuilder();
    }


    public void parse(){

        InputStream response = null;
        try{
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            response = conn.getInputStream();

            SAXParserFactory factory = SAXParserFactory.newInstance();

            if(factory != null){
                SAXParser parser = factory.newSAXParser();
                parser.parse(response,this);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        finally {
            try{
                // response is still null if opening the connection failed, and the empty catch
                // absorbs that as well as any error on close.
                response.close();
            }catch (Exception e){}
        }


    }


    public RssFeed getFeed(){
        return rssFeed;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // external entities are never loaded
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        // Names are compared against qName, so prefixed names such as media:thumbnail keep their
        // prefix; the structural tags ignore case but the media names must match exactly.
        if (qName.equalsIgnoreCase("channel")) {
            // start a new feed; following elements go into it
            this.rssFeed = new RssFeed();
        } else if (qName.equalsIgnoreCase("item") && rssFeed != null) {
            // start a new item and add it to the feed
            this.item = new Item();
            rssFeed.addItem(item);
        } else if(qName.equalsIgnoreCase("image") && rssFeed != null){
            imgStatus = true;
        } else if((qName.equals("media:thumbnail") || qName.equals("media:content") || qName.equals("image")) && attributes.getValue("url") != null && item != null){
            item.image = attributes.getValue("url");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (rssFeed == null) {
            // Returning here also skips the buffer reset, so text read before the channel starts
            // stays in the buffer until the first end tag inside it.
            return;
        } else if (qName.equalsIgnoreCase("item")) {
            // end of the current item; a new one is created on the next item tag
            this.item = null;
        } else if(qName.equalsIgnoreCase("image")){
            imgStatus = false;
        } else if (qName.equalsIgnoreCase("title") && item != null) {
            item.title = text.toString().trim();
        } else if (qName.equalsIgnoreCase("description") && item != null) {
            item.description = text.toString().trim();
        } else if (qName.equalsIgnoreCase("link") && item != null) {
            item.link = text.toString().trim();
        } else if(qName.equalsIgnoreCase("pubDate")&& item != null){
            item.pubDate = text.toString().trim();
        }
        else if(qName.equalsIgnoreCase("guid")&& item != null){
            // Keeps the digits after the first '=' followed by digits: a guid ending in ?p=4521
            // gives id 4521, and with no match the id stays null.
            Matcher matcher = Pattern.compile("=\\d+").matcher(text.toString().trim());
            if(matcher.find()){
                item.id = matcher.group().replace("=", "");
            }

        }
        else if((qName.equalsIgnoreCase("dc:creator") || qName.equalsIgnoreCase("creator")) && item != null){
            item.author = text.toString().trim();
        }
        else if((qName.equalsIgnoreCase("content") || qName.equalsIgnoreCase("content:encoded")) && item != null){
            item.content = text.toString().trim();
        }
        else if (qName.equalsIgnoreCase("category") && item != null){
            // Each category element adds one tag, in document order, and duplicates are kept.
            item.addTag(text.toString().trim());
        }

        // The buffer is cleared after every end tag, whether it matched or not, so each field gets
        // only the text since the previous end tag.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }



    public static class RssFeed {

        public String title;
        public ArrayList<Item> items = new ArrayList<>();

        void addItem(Item msg) {
            if(items == null) items = new ArrayList<>();
            items.add(msg);
        }
    }

    public static class Item {

        public String title;
        public String description;
        public String pubDate;
        public String id;
        public String link;
        public String image;
        public List<String> tags;
        public String content;
        public String author;

        void addTag(String tag){
         // The list is created on first use, so tags stays null for an item with no category.
         if(tags == null) tags = new ArrayList<>();
         tags.add(tag);
        }

        @Override
        public String toString() {
            // Missing fields print as the text null.
            return (title + ": " + pubDate + "\n" + description);
        }
    }
}
