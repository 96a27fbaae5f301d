package com.obvotra.components.community;

import com.obvotra.components.effects.BaseEffect;

import org.json.JSONObject;

/**
 * Parses one creation of a community list (e.g. the featured creations of the home screen).
 */
public class CommunityItemParser {

    private CommunityItemParser() {
    }

    /**
     * The creation json describes, with its preview as thumbnail, or null when it cannot be parsed.
     */
    public static BaseEffect parse(JSONObject json) {
        return CommunityUtils.completeCreation(
                CommunityUtils.parseResponse(CommunityAuth.CommunityItemParser.class, json.toString()));
    }
}
