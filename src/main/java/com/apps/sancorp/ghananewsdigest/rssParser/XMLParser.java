/*
 * Walks an RSS string with a pull parser, turns each item element into an RssArticle and hands the
 * finished list to its observers. One current article is filled field by field while the isItem
 * flag is set. On the closing item tag it is appended to the list and replaced with a fresh one.
 * Any failure, a null string included, is rethrown as an IllegalStateException, and then no
 * observer is notified.
 */
package com.apps.sancorp.ghananewsdigest.rssParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class XMLParser extends Observable{

    /**
     * Kept across calls, so a second parseXML call appends to the first call's articles and
     * notifies with both.
     */
    private ArrayList<RssArticle> articles;
    /**
     * Created up front, so a tag met before the first item has an article to write to.
     */
    private RssArticle currentArticle;

    XMLParser(){
        articles = new ArrayList<>();
        currentArticle = new RssArticle();
    }

    void parseXML(String xml) {
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Without namespace processing, getName returns the prefixed name, which the
            // dc:creator and content:encoded comparisons depend on.
            factory.setNamespaceAware(false);
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(new StringReader(xml));
            int eventType = pullParser.getEventType();
            // True between an item's start and end tags; it keeps the channel's own title, link
            // and description out of the articles.
            boolean isItem = false;
            while (eventType != XmlPullParser.END_DOCUMENT){
                if(eventType == XmlPullParser.START_TAG){
                    if(pullParser.getName().equalsIgnoreCase("item")){
                        isItem = true;
                    }
                    else if(pullParser.getName().equalsIgnoreCase("title")){
                        if(isItem){
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the next() at the bottom of the loop moves past that tag.
                            String s = pullParser.nextText();
                            currentArticle.setTitle(s);
                        }
                    }
                    else if(pullParser.getName().equalsIgnoreCase("link")){
                        if(isItem){
                            String s = pullParser.nextText();
                            currentArticle.setLink(s);
                        }

                    }
                    else if(pullParser.getName().equalsIgnoreCase("dc:creator")){
                        if(isItem){
                            String s = pullParser.nextText();
                            currentArticle.setAuthor(s);
                        }
                    }
                    else if(pullParser.getName().equalsIgnoreCase("content:encoded")){
                        if(isItem){
                            String s = pullParser.nextText();
                            Document doc  =Jsoup.parse(s);
                            try{
                                // first() returns null when the HTML has no img, and calling attr
                                // on it throws the NullPointerException caught below, which leaves
                                // the image null.
                                String img = doc.select("img").first().attr("abs:src");
                                currentArticle.setImage(img);

                            }catch(NullPointerException e){
                                currentArticle.setImage(null);
                            }
                            currentArticle.setContent(s);
                        }

                    }
                    else if(pullParser.getName().equalsIgnoreCase("description")){
                        if(isItem){
                            final String s = pullParser.nextText();
                            currentArticle.setDescription(s);

                        }
                    }
                    else if(pullParser.getName().equalsIgnoreCase("pubDate")){
                        // This is not gated by isItem, so a channel pubDate lands on the first
                        // article until that article's own date replaces it. An unparseable date
                        // throws and ends the whole parse as a failed load.
                        Date date = new Date(pullParser.nextText());
                        currentArticle.setPubDate(date);
                    }
                    else if(pullParser.getName().equalsIgnoreCase("guid")){
                        if(isItem){
                            // Keeps the digits after the first '=' followed by digits, so a guid
                            // containing p=4521 gives id 4521; without a match the id is left
                            // unset.
                            Matcher matcher = Pattern.compile("=\\d+").matcher(pullParser.nextText().trim());
                            if(matcher.find()){
                                currentArticle.setId(matcher.group().replace("=", ""));
                            }
                        }
                    }
                    else if(pullParser.getName().equalsIgnoreCase("category") && isItem){
                        String s = pullParser.nextText();
                        currentArticle.addTag(s.trim());
                    }
                }
                else if(eventType == XmlPullParser.END_TAG){
                    if(pullParser.getName().equalsIgnoreCase("item")){
                        articles.add(currentArticle);
                        // The article just added is replaced by a new object, so each list entry
                        // is a distinct article.
                        currentArticle = new RssArticle();
                        isItem = false;
                    }
                }

                eventType = pullParser.next();
            }

            // Reached only when the loop arrives at END_DOCUMENT without an exception.
            triggerObserver();
        }
        catch(Exception e){
            e.printStackTrace();
            // Wrapping keeps the original cause and gives the caller one unchecked exception type
            // for every failure.
            throw new IllegalStateException(e);
        }
    }

    private void triggerObserver() {
        // Observable notifies only after setChanged, so both calls are needed; observers receive
        // the articles list itself as the argument.
        setChanged();
        notifyObservers(articles);
    }
}
