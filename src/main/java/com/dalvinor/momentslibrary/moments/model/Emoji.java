/*
 * Pairs an emoji's bracketed text, used as the lookup and cache key, with its image url.
 */
package com.dalvinor.momentslibrary.moments.model;

public final class Emoji {
    public String text;
    public String url;

    public Emoji(String text, String url) {
        this.text = text;
        this.url = url;
    }
}
