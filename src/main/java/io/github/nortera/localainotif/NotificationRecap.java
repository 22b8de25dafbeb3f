/*
 * Pulls the text a recap is made from out of a notification, decides whether it is long enough to
 * recap, and fingerprints it. The string constants name the method, argument keys and extras
 * involved.
 */
package io.github.nortera.localainotif;

import android.app.Notification;
import android.os.Bundle;

import java.util.ArrayList;

final class NotificationRecap {

    static final String METHOD = "summarize_recap";

    static final String BODY = "body";

    static final String MIN_LENGTH = "min_length";

    static final String TITLE = "title";

    static final String EXTRA = "localai.notification_recap";

    static final String EXTRA_IN_FLIGHT = "localai.notification_recap_in_flight";

    static final int MAX_INPUT_LENGTH = 2400;

    static final String LABEL = "AI 概括";

    private NotificationRecap() {}

    /**
     * For messaging notifications this is the last message's text. Otherwise it is the big text,
     * falling back to the plain text, stripped. Any missing piece gives "".
     */
    static String body(Notification notification) {
        var extras = notification.extras;
        if (extras == null) return "";
        var messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES, Bundle.class);
        if (messages != null && messages.length > 0) {
            var last = messages[messages.length - 1];
            return last == null ? "" : text(last.getCharSequence("text"));
        }
        var body = text(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        return body.isEmpty() ? text(extras.getCharSequence(Notification.EXTRA_TEXT)) : body;
    }

    static boolean isLong(String text) {
        return isLong(text, Config.DEFAULT_RECAP_MIN_LENGTH);
    }

    /**
     * Letters and digits count 1 unit, while ideographs or code points from 0x3000 up count 2;
     * other characters count nothing. A limit of 10 needs 20 units: 10 Chinese characters pass,
     * but 19 Latin letters do not. Scanning stops once the target is reached, and a limit ≤ 0 acts
     * as 1.
     */
    static boolean isLong(String text, int limit) {
        if (text == null || text.isEmpty()) return false;
        var maximum = Math.max(1, limit) * 2;
        int units = 0;
        for (int index = 0; index < text.length() && units < maximum; ) {
            int codePoint = text.codePointAt(index);
            if (Character.isLetterOrDigit(codePoint)) {
                units += !Character.isIdeographic(codePoint) && codePoint < 0x3000 ? 1 : 2;
            }
            index += Character.charCount(codePoint);
        }
        return units >= maximum;
    }

    /**
     * Wraps the body as a single part for GroupSummaryData.fingerprintParts; a null or empty body
     * gives "".
     */
    static String bodyFingerprint(String body) {
        if (body == null || body.isEmpty()) return "";
        var parts = new ArrayList<String>(1);
        parts.add(body);
        return GroupSummaryData.fingerprintParts(parts);
    }

    private static String text(CharSequence value) {
        return value == null ? "" : value.toString().strip();
    }
}
