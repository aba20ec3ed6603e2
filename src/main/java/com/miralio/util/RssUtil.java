/*
 * Pulls the text, image URL and author out of a ROME SyndEntry. Each getter walks its sources in a
 * fixed order and returns the first usable value, or "" when there is none, so callers never
 * receive null. The image lookup reuses the description getter, so both getters see the same
 * fallback from the description to the first content.
 */
package com.miralio.util;

import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;

import org.jdom2.Element;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the parts of a feed entry the RSS screens show.
 */
public class RssUtil {

    /**
     * Captures the quoted src value of an img tag, in any letter case and with optional spaces
     * around "="; for example, <IMG alt="x" src='a.jpg'> gives a.jpg. An unquoted src does not
     * match.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

    /**
     * The entry's description, else its first content, else "" (HTML kept).
     */
    public static String rssGetDescription(SyndEntry entry) {
        SyndContent description = entry.getDescription();
        // A description object whose value is null falls through to the contents instead of
        // returning null.
        if (description != null && description.getValue() != null) {
            return description.getValue();
        }
        List<SyndContent> contents = entry.getContents();
        if (contents != null && !contents.isEmpty() && contents.get(0).getValue() != null) {
            return contents.get(0).getValue();
        }
        return "";
    }

    /**
     * The URL of the entry's image: an image enclosure, else a media:content or media:thumbnail
     * element, else the first <img> of the description or content, else "".
     */
    public static String rssGetImageUrl(SyndEntry entry) {
        List<SyndEnclosure> enclosures = entry.getEnclosures();
        if (enclosures != null) {
            for (SyndEnclosure enclosure : enclosures) {
                // Only enclosures whose MIME type starts with "image", such as "image/jpeg",
                // count, so an audio enclosure listed first is skipped.
                if (enclosure.getUrl() != null && enclosure.getType() != null && enclosure.getType().startsWith("image")) {
                    return enclosure.getUrl();
                }
            }
        }
        List<Element> markup = entry.getForeignMarkup();
        if (markup != null) {
            for (Element element : markup) {
                // JDOM's getName gives the local name without a prefix, so content and thumbnail
                // elements match in any namespace, for example media:content.
                if ("content".equals(element.getName()) || "thumbnail".equals(element.getName())) {
                    String url = element.getAttributeValue("url");
                    if (url != null && !url.isEmpty()) {
                        return url;
                    }
                }
            }
        }
        // When there is no description, rssGetDescription returns the first content, so the loop
        // below checks that content again before it checks the rest.
        Matcher matcher = IMG_SRC.matcher(rssGetDescription(entry));
        if (matcher.find()) {
            return matcher.group(1);
        }
        List<SyndContent> contents = entry.getContents();
        if (contents != null) {
            for (SyndContent content : contents) {
                if (content.getValue() != null) {
                    matcher = IMG_SRC.matcher(content.getValue());
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                }
            }
        }
        return "";
    }

    /**
     * The entry's author, or "".
     */
    public static String rssGetAuthor(SyndEntry entry) {
        return entry.getAuthor() != null ? entry.getAuthor() : "";
    }
}
