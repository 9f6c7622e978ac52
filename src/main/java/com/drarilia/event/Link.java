/*
 * Holds a link's title, author and URL, with a selected flag that starts false.
 */
package com.drarilia.event;

public final class Link {
    public String url;
    public String title;
    public String author;

    public boolean selected = false;

    public Link(String title, String author, String url) {
        this.title = title;
        this.url = url;
        this.author = author;
    }
}
