package com.obvotra.components.network;

/**
 * The name the community screens use for a NameValuePair sent in a form post.
 */
public class PostParameter extends NameValuePair {

    public PostParameter(String name, String value) {
        super(name, value);
    }
}
