package com.obvotra.components.activities;

/**
 * This interface provides a method to get the Community Activity that should be used.
 *
 */
public interface CommunityClassProvider {

    /**
     * ComponentsApplication implements this and returns CommunityActivity.
     */
    Class<?> getCommunityClass();

}
