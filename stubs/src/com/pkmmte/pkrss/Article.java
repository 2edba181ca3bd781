// Stand-in for PkRSS (not served): one parsed feed item, with the getters and setters the app uses.
package com.pkmmte.pkrss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Article {
    int id;
    String title;
    Uri source;
    Uri image;
    long date;
    private String description;
    private String content;
    private String author;
    private List<String> tags = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Uri getSource() {
        return source;
    }

    public Uri getImage() {
        return image;
    }

    public long getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public Article setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getContent() {
        return content;
    }

    public Article setContent(String content) {
        this.content = content;
        return this;
    }

    public String getAuthor() {
        return author;
    }

    public Article setAuthor(String author) {
        this.author = author;
        return this;
    }

    public List<String> getTags() {
        return tags;
    }

    public Article setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }
}
