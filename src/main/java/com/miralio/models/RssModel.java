/*
 * Holds one feed entry as a serializable value whose identity is its link and title only, so lists
 * and sets of entries can drop repeats even when their descriptions, images or dates differ.
 * equals and hashCode both read just those two fields through null-tolerant checks, which keeps
 * them consistent: two entries with a null link and the same title are equal and hash alike.
 */
package com.miralio.models;

import java.io.Serializable;
import java.util.Date;

/**
 * A feed entry. Two entries are equal when both their links and their titles are.
 */
public class RssModel implements Serializable {

    private String title;
    private String description;
    private String link;
    private String image;
    private Date pubDate;

    public RssModel(String title, String description, String link, String image, String author, Date pubDate) {
        this.title = title;
        this.description = description;
        this.link = link;
        this.image = image;
        this.pubDate = pubDate;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }

    public Date getPubDate() {
        return pubDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RssModel)) {
            return false;
        }
        RssModel other = (RssModel) o;
        return same(link, other.link) && same(title, other.title);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as link * 31 + title, with null counting as 0; for example, a
        // null link and the title "A" give 0 * 31 + 65 = 65.
        return (link == null ? 0 : link.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
