// Stand-in for Google Play services App Invites (com.google.android.gms.appinvite, not served here): the invite
// intent is a plain ACTION_SEND of the message, call to action and deep link, so any sharing app can carry it;
// the invite's own fields ride along as extras.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/** Builds the intent that sends an invitation. */
public final class AppInviteInvitation {

    public static final String EXTRA_TITLE = "com.google.android.gms.appinvite.TITLE";
    public static final String EXTRA_MESSAGE = "com.google.android.gms.appinvite.MESSAGE";
    public static final String EXTRA_CALL_TO_ACTION = "com.google.android.gms.appinvite.BUTTON_TEXT";
    public static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    public static final String EXTRA_CUSTOM_IMAGE = "com.google.android.gms.appinvite.CUSTOM_IMAGE";

    private AppInviteInvitation() {
    }

    /** Collects the invitation's fields. */
    public static final class IntentBuilder {
        private final String title;
        private String message;
        private String callToActionText;
        private Uri deepLink;
        private Uri customImage;

        public IntentBuilder(String title) {
            if (title == null) {
                throw new NullPointerException("title must not be null");
            }
            this.title = title;
        }

        /**
         * The real builder rejects a message longer than 100 characters with
         * IllegalArgumentException; this one keeps any length.
         */
        public IntentBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The real builder takes only call-to-action text of 2 to 20 characters; this one keeps
         * any length.
         */
        public IntentBuilder setCallToActionText(CharSequence text) {
            this.callToActionText = text == null ? null : text.toString();
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            this.deepLink = deepLink;
            return this;
        }

        public IntentBuilder setCustomImage(Uri image) {
            this.customImage = image;
            return this;
        }

        public Intent build() {
            StringBuilder text = new StringBuilder();
            if (message != null) {
                text.append(message);
            }
            if (deepLink != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                if (callToActionText != null) {
                    text.append(callToActionText).append(": ");
                }
                text.append(deepLink);
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, text.toString());
            send.putExtra(EXTRA_TITLE, title);
            send.putExtra(EXTRA_MESSAGE, message);
            send.putExtra(EXTRA_CALL_TO_ACTION, callToActionText);
            if (deepLink != null) {
                send.putExtra(EXTRA_DEEP_LINK, deepLink.toString());
            }
            if (customImage != null) {
                send.putExtra(EXTRA_CUSTOM_IMAGE, customImage.toString());
            }
            // The real build() returns an intent for Play services' own invitation screen, to be
            // started for a result; this chooser lets the user pick any app that takes text.
            return Intent.createChooser(send, title);
        }
    }
}
