package com.obvotra.components.effects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Common data of an effect entry.
 *
 */
public class BaseEffect implements Serializable {

    public String description;

    public int appIconRes;

    /**
     * Gson maps the JSON key "effid" onto this field. The other fields are read and written under
     * their Java names.
     */
    @SerializedName("effid")
    public int effectId;

    public String title;

    public String thumbnailUrl;

    /**
     * Whether the effect is locked for the user
     */
    public boolean locked;

    public boolean cornerNews;

    /**
     * Kind of the card's action button: 0, the default, shows the options button.
     */
    public int buttonType;

    /**
     * Holds values as given. The parsers in the subclasses always pass false for cornerNews, so
     * only setCornerNews turns it on.
     */
    public BaseEffect(int appicon_res, int effid, String title, String description, String thumbnail_url,
                     boolean locked, boolean corner_news) {
        this.description = description;
        this.appIconRes = appicon_res;
        this.effectId = effid;
        this.title = title;
        this.thumbnailUrl = thumbnail_url;
        this.locked = locked;
        this.cornerNews = corner_news;
    }

    public void setCornerNews(boolean corner_news) {
        this.cornerNews = corner_news;
    }

}
