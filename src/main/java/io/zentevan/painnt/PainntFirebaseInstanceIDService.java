/*
 * Adds nothing to TokenRefreshService; all of its behaviour is inherited.
 */
package io.zentevan.painnt;

import com.obvotra.components.notifications.TokenRefreshService;

public class PainntFirebaseInstanceIDService extends TokenRefreshService {
}
