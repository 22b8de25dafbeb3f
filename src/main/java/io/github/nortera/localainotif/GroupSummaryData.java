/*
 * Extracts a notification's title and body text and flattens messaging-style and inbox-style
 * content into one line joined with '；'. rememberOriginal stores the extracted pair in the extras
 * under ORIGINAL_TITLE and ORIGINAL_TEXT, and title and text then return the stored values instead
 * of extracting again. Groups are fingerprinted with SHA-256 in two ways: by content (key, title,
 * text) and by version (key, post time). Both fingerprints sort their parts, so the order of the
 * list does not matter. The remaining helpers strip a model reply and parse its JSON into a result
 * bundle. The only state is a per-thread digest instance.
 */
package io.github.nortera.localainotif;

import android.app.Notification;
import android.app.Person;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;

/** Stateless grouped-notification contracts and text normalizers. */
final class GroupSummaryData {
    private GroupSummaryData() { }

    /** Notification flag bit; {@link #rememberOriginal} skips notifications carrying it. */
    static final int AI_FLAG = 0x10000000;
    /**
     * These caps bound the output: formatInboxLines keeps at most four unique lines, and
     * formatMessagingTurns looks at only the last four messages.
     */
    private static final int MAX_INBOX_LINES = 4;
    private static final int MAX_MESSAGING_TURNS = 4;

    static final String ORIGINAL_TITLE = "localai.original_title";
    static final String ORIGINAL_TEXT = "localai.original_text";
    static final int MAX_ITEMS = 10;

    static final String FINGERPRINT = "localai.group_fingerprint";
    static final String SUMMARY = "localai.group_summary";
    static final String SUMMARIZING_FP = "localai.group_summarizing_fp";
    /**
     * MessageDigest is not thread-safe, so each thread reuses its own instance. Every Java
     * platform must provide SHA-256, so the AssertionError is not expected in practice.
     */
    private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
        try { return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    });

    /**
     * The stored original wins whenever its key is present, even if the stored value is empty.
     * Otherwise the title is computed fresh. A null notification or null extras gives "".
     */
    static String title(Notification notification) {
        if (notification == null || notification.extras == null) return "";
        Bundle extras = notification.extras;
        return extras.containsKey(ORIGINAL_TITLE)
            ? string(extras.getCharSequence(ORIGINAL_TITLE))
            : rawTitle(extras);
    }

    /**
     * Uses the same key-presence rule as title. The fallback extraction receives the raw title so
     * that senders matching it are not prefixed.
     */
    static String text(Notification notification) {
        if (notification == null || notification.extras == null) return "";
        Bundle extras = notification.extras;
        return extras.containsKey(ORIGINAL_TEXT)
            ? string(extras.getCharSequence(ORIGINAL_TEXT))
            : extractText(extras, rawTitle(extras));
    }

    /**
     * Changes the notification's extras in place. It fills only missing keys and never overwrites,
     * so repeated calls are harmless. Notifications carrying AI_FLAG are left untouched.
     */
    static void rememberOriginal(Notification notification) {
        if (notification == null || (notification.flags & AI_FLAG) != 0 || notification.extras == null) return;
        Bundle extras = notification.extras;
        if (extras.containsKey(ORIGINAL_TITLE) && extras.containsKey(ORIGINAL_TEXT)) return;
        String title = rawTitle(extras);
        if (!extras.containsKey(ORIGINAL_TITLE)) extras.putCharSequence(ORIGINAL_TITLE, title);
        if (!extras.containsKey(ORIGINAL_TEXT)) extras.putCharSequence(ORIGINAL_TEXT, extractText(extras, title));
    }

    /**
     * A messaging notification with a non-blank conversation title uses that trimmed title.
     * Otherwise a non-blank EXTRA_TITLE is used untrimmed, and the last fallback is the
     * conversation title as-is, or "". For example, a chat with conversation "Team" and title
     * "Alice" yields "Team".
     */
    private static String rawTitle(Bundle extras) {
        CharSequence conversation = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        if (extras.containsKey(Notification.EXTRA_MESSAGES) && conversation != null
            && !conversation.toString().trim().isEmpty()) return conversation.toString().trim();
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        return title != null && !title.toString().trim().isEmpty() ? title.toString()
            : string(conversation);
    }

    /**
     * Priority order is messaging text, then inbox lines, then big text, then plain text. Joined
     * text is kept if it contains '；' or is at least as long as the big text. For example, one
     * message "hi" against the big text "hi there" returns the big text, while "a；b" is kept
     * whatever the big text is.
     */
    private static String extractText(Bundle extras, String title) {
        String bigText = string(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).trim();
        String plainText = string(extras.getCharSequence(Notification.EXTRA_TEXT)).trim();
        String messages = extractMessagingText(extras, title);
        if (!messages.isEmpty()) {
            return messages.indexOf('；') >= 0 || bigText.length() <= messages.length()
                ? messages : bigText;
        }
        String inbox = extractInboxText(extras);
        if (!inbox.isEmpty()) return inbox.indexOf('；') >= 0 || bigText.length() <= inbox.length()
            ? inbox : bigText;
        // Reached only when there is neither messaging nor inbox content. A blank big text falls
        // back to EXTRA_TEXT.
        return bigText.isEmpty() ? plainText : bigText;
    }

    private static String extractMessagingText(Bundle extras, String title) {
        // Each element is expected to be a message Bundle using the platform's "text",
        // "sender_person" and "sender" keys. Non-Bundle elements and messages with blank text are
        // skipped.
        Object[] parcels = extras.getParcelableArray(Notification.EXTRA_MESSAGES, Bundle.class);
        if (parcels == null || parcels.length == 0) return "";
        // The capacity is only a hint: every message is collected, and formatMessagingTurns later
        // keeps the last four.
        List<String> senders = new ArrayList<>(Math.min(parcels.length, MAX_MESSAGING_TURNS));
        List<String> texts = new ArrayList<>(Math.min(parcels.length, MAX_MESSAGING_TURNS));
        for (Object item : parcels) {
            if (!(item instanceof Bundle message)) continue;
            String text = string(message.getCharSequence("text")).replaceAll("\\s+", " ").trim();
            if (text.isEmpty()) continue;
            Person person = message.getParcelable("sender_person", Person.class);
            // The Person name is preferred, and the plain "sender" text is used only when that
            // name is missing or blank.
            String sender = person != null && person.getName() != null ? person.getName().toString().trim() : "";
            if (sender.isEmpty()) sender = string(message.getCharSequence("sender")).trim();
            senders.add(sender);
            texts.add(text);
        }
        return formatMessagingTurns(title, senders, texts);
    }

    private static String extractInboxText(Bundle extras) {
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines == null || lines.length == 0) return "";
        List<String> values = new ArrayList<>(Math.min(lines.length, MAX_INBOX_LINES));
        // Null lines are dropped here; formatInboxLines handles collapsing, duplicates and the
        // cap.
        for (CharSequence line : lines) if (line != null) values.add(line.toString());
        return formatInboxLines(values);
    }

    /**
     * Joins the last turns, prefixing the sender unless it matches the title or is already present,
     * and drops consecutive duplicates.
     */
    static String formatMessagingTurns(String title, List<String> senders, List<String> texts) {
        if (texts == null || texts.isEmpty()) return "";
        String normalizedTitle = title == null ? "" : title.trim();
        // The window is chosen before filtering, so blank entries inside it leave fewer than four
        // turns. With six texts, only indices 2 to 5 are examined.
        int start = Math.max(0, texts.size() - MAX_MESSAGING_TURNS);
        List<String> turns = new ArrayList<>(texts.size() - start);
        String previous = null;
        for (int index = start; index < texts.size(); index++) {
            String text = texts.get(index) == null ? "" : texts.get(index).replaceAll("\\s+", " ").trim();
            if (text.isEmpty()) continue;
            // A null or shorter senders list simply means there is no sender for that index.
            String sender = senders != null && index < senders.size() && senders.get(index) != null
                ? senders.get(index).trim() : "";
            // No prefix is added when the sender equals the title, ignoring case, or already leads
            // the text. For example, title "Team", sender "Alice" and text "hi" become "Alice：hi".
            if (!sender.isEmpty() && !sender.equalsIgnoreCase(normalizedTitle)
                && !startsWithSenderPrefix(text, sender)) text = sender + "：" + text;
            // Only adjacent duplicates are dropped, and the comparison happens after prefixing.
            // Two "hi" turns from the same sender collapse, but from different senders they
            // remain.
            if (text.equals(previous)) continue;
            turns.add(text);
            previous = text;
        }
        return String.join("；", turns);
    }

    /**
     * Needs at least one character after the name, and that character must be an ASCII or
     * fullwidth colon. "Alice:hi" matches, while "Alicehi" and "Alice" do not.
     */
    private static boolean startsWithSenderPrefix(String text, String sender) {
        return text.length() > sender.length() && text.startsWith(sender)
            && (text.charAt(sender.length()) == ':' || text.charAt(sender.length()) == '：');
    }

    /**
     * Removes duplicates across all lines, not only adjacent ones, and stops at four unique
     * values. For example, ["a","b","a","c","d","e"] gives "a；b；c；d".
     */
    static String formatInboxLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) return "";
        List<String> values = new ArrayList<>(MAX_INBOX_LINES);
        for (String line : lines) {
            if (line == null) continue;
            String value = line.replaceAll("\\s+", " ").trim();
            if (value.isEmpty() || values.contains(value)) continue;
            values.add(value);
            if (values.size() >= MAX_INBOX_LINES) break;
        }
        return String.join("；", values);
    }


    static String itemFingerprint(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        return itemFingerprint(sbn.getKey(), title(n), text(n));
    }

    /**
     * The inputs are passed through digest's length-prefixed encoding, so fields cannot blur into
     * one another. The text and title come from title and text, so stored originals are what get
     * hashed.
     */
    static String itemFingerprint(String key, String title, String text) {
        return digest(List.of(key, title, text));
    }

    static String fingerprint(List<StatusBarNotification> items) {
        List<String> parts = new ArrayList<>(items.size());
        // Each part puts the key in front of its item hash. After sorting, the result does not
        // depend on the order of the list.
        for (StatusBarNotification sbn : items) parts.add(sbn.getKey() + ":" + itemFingerprint(sbn));
        return fingerprintParts(parts);
    }

    /**
     * Changes whenever a notification is posted again with a new post time, even if its content is
     * identical.
     */
    static String versionPart(StatusBarNotification sbn) {
        return sbn.getKey() + ":" + sbn.getPostTime();
    }

    static String versionFingerprint(List<StatusBarNotification> items) {
        List<String> parts = new ArrayList<>(items.size());
        for (StatusBarNotification sbn : items) parts.add(versionPart(sbn));
        return fingerprintParts(parts);
    }

    static String fingerprintParts(List<String> parts) {
        // Sorts the caller's list in place, so it must be mutable; an immutable list would throw
        // here.
        Collections.sort(parts);
        return digest(parts);
    }

    /**
     * Each value is fed to the digest as "<UTF-8 byte length>:<bytes>", so ["ab","c"] hashes
     * "2:ab1:c" and ["a","bc"] hashes "1:a2:bc". The result is 64 lowercase hex characters. The
     * reset clears anything left on this thread's reused instance.
     */
    private static String digest(List<String> values) {
        MessageDigest digest = SHA256.get();
        digest.reset();
        for (String value : values) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) ':');
            digest.update(bytes);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static String clean(String text) {
        // Removes every <think…>…</think> block, ignoring case and spanning newlines. The match is
        // non-greedy, so each block is removed separately. text must be non-null.
        String output = text.replaceAll("(?is)<think.*?</think\\s*>", "").trim();
        // Unwraps a fenced reply only if it both starts and ends with ``` and contains a newline.
        // The first line is dropped along with any language tag, so "```json\n{…}\n```" becomes
        // "{…}".
        if (output.startsWith("```")) {
            int newline = output.indexOf('\n');
            if (newline >= 0 && output.endsWith("```")) output = output.substring(newline + 1, output.length() - 3).trim();
        }
        return output;
    }

    /** Parses the model's JSON reply into a result bundle. */
    static Bundle parse(String response, int count) throws Exception {
        // Throws a JSONException if the cleaned reply is not a JSON object; callers receive it
        // through throws Exception.
        JSONObject json = new JSONObject(clean(response));
        Object groupValue = json.opt("group");
        // A missing or non-string "group", such as a number or null, becomes "".
        String group = groupValue instanceof String ? ((String) groupValue).replaceAll("\\s+", " ").trim() : "";
        ArrayList<String> items = new ArrayList<>();
        JSONObject itemsJson = json.optJSONObject("items");
        // Items are looked up under the keys "1" to "count". Missing or non-string entries become
        // "", so the list always holds exactly count entries, or none when count is zero or
        // negative.
        for (int i = 0; i < count; i++) {
            Object value = itemsJson == null ? null : itemsJson.opt(Integer.toString(i + 1));
            items.add(value instanceof String ? ((String) value).trim() : "");
        }
        Bundle message = new Bundle();
        message.putString("group_summary", group);
        message.putStringArrayList("outputtext_list", items);
        message.putString("status", "0");
        return message;
    }

    /** True when the text is null, empty, or contains any Han character. */
    static boolean isCjkPrimary(String text) {
        if (text == null || text.isEmpty()) return true;
        // Steps by code point, so Han characters outside the Basic Multilingual Plane are
        // recognised. A single Han character anywhere is enough, so "OK 好" returns true.
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) return true;
            index += Character.charCount(codePoint);
        }
        return false;
    }

    private static String string(CharSequence value) {
        return value == null ? "" : value.toString();
    }
}
