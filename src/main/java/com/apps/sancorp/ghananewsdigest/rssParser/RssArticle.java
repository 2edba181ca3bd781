/*
 * A mutable holder for one feed item: plain getters and setters for the text fields and a
 * publication Date, plus a tag list that grows one entry at a time through addTag. No setter
 * checks or converts its argument, so each value is stored exactly as the parser passes it.
 */
package com.apps.sancorp.ghananewsdigest.rssParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One RSS item as XMLParser fills it. Every field stays null until its element is read, tags
 * included.
 */
public class RssArticle {

    private String title;
    private String link;
    private String author;
    private String image;
    private String content;
    private String description;
    private Date pubDate;
    private String id;
    private List<String> tags;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds to or clears it changes this
     * article.
     */
    public List<String> getTags() {
        return tags;
    }

    public void addTag(String tag) {
        // The list is made on the first call, so an article with no tags keeps a null list rather
        // than an empty one; duplicate tags are kept as added.
        if (tags == null) tags = new ArrayList<>();
        tags.add(tag);
    }
}
