/*
 * Holds one media list entry: its name, image, id and lock flag, plus a media string and a
 * featured flag.
 */
package com.obvotra.components.effects;

public class MediaItem {

    public String name;
    public String image;
    public String media;
    public String id;
    public boolean locked;
    public boolean featured;

    public MediaItem(String name, String image, String id, boolean locked) {
        // The public constructor always sets media to empty and featured to false.
        this(name, image, "", id, locked, false);
    }

    private MediaItem(String name, String image, String media, String id, boolean locked, boolean featured) {
        this.name = name;
        this.image = image;
        this.media = media;
        this.id = id;
        this.locked = locked;
        this.featured = featured;
    }

}
