/*
 * Uses FcmMessageService unchanged except that its constructor sets activityClass to Main.
 */
package io.zentevan.painnt;

import com.obvotra.components.notifications.FcmMessageService;

public class PainntFirebaseMessagingService extends FcmMessageService {

    public PainntFirebaseMessagingService() {
        this.activityClass = Main.class;
    }
}
