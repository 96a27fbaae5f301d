package io.zentevan.painnt;

import android.content.Context;

/**
 * URLs of the effect lists by category id (-3 new, -4 free today, 1..8 categories, 101 shared
 * styles, 102 own styles, 100 search, -1 favourites), as the effect grid builds them. A list page
 * is getBaseUrl + page number + getUrlParams.
 */
public class WebCategories {

    private WebCategories() {
    }

    public static String getBaseUrl(Context context, int category, String query) {
        return MainLazyFragment.buildBaseUrl(context, category, query);
    }

    public static String getUrlParams(Context context, int category, String query) {
        return MainLazyFragment.buildUrlParams(context, category, query);
    }
}
