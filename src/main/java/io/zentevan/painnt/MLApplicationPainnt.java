/*
 * Application subclass that names ProfileActivityPainnt as the community screen class for
 * ComponentsApplication.
 */
package io.zentevan.painnt;

import com.obvotra.components.activities.ComponentsApplication;

/**
 * Painnt application class
 */
public class MLApplicationPainnt extends ComponentsApplication
{
    @Override
    public Class<?> getCommunityClass() {
        return ProfileActivityPainnt.class;
    }
}
