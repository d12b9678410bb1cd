/*
 * Reads card-swipe notifications from a raw text stream. complete reports whether the last data=
 * payload contains a closed top-level JSON object, so a caller can wait for the whole payload
 * before extract parses it and returns the normalized card code.
 */
package br.com.selvevel.facial;

import org.json.JSONObject;
import org.json.JSONTokener;

final class CardEvent {
    /**
     * Counts braces from the last data= onward, ignoring any inside quoted strings or after a
     * backslash escape. For example, data={"a":"}"} returns true only at the final brace.
     */
    static boolean complete(String text) {
        int start = text.lastIndexOf("data=");
        if (start < 0) return false;
        start += 5;
        boolean string = false;
        boolean escape = false;
        boolean started = false;
        int depth = 0;
        for (int index = start; index < text.length(); index++) {
            char value = text.charAt(index);
            if (string) {
                if (escape) {
                    escape = false;
                } else if (value == '\\') {
                    escape = true;
                } else if (value == '"') {
                    string = false;
                }
            } else if (value == '"') {
                string = true;
            } else if (value == '{') {
                depth++;
                started = true;
            } else if (value == '}' && started && --depth == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null unless the last AccessControl event has action Pulse (any case), Method 1 and a
     * non-empty CardNo. JSONTokener reads just the first value, so text after the object is
     * ignored, and any parse or tagCode failure also yields null.
     */
    static String extract(String raw) {
        int start = raw.lastIndexOf("Code=AccessControl;");
        if (start < 0) return null;
        String event = raw.substring(start);
        // (?s) lets . match across line breaks, so the action can appear on any line after the
        // event code.
        if (!event.matches("(?s).*action=(?i:Pulse);.*")) return null;
        int dataStart = event.indexOf("data=");
        if (dataStart < 0) return null;
        try {
            Object value = new JSONTokener(event.substring(dataStart + 5).trim()).nextValue();
            if (!(value instanceof JSONObject)) return null;
            JSONObject data = (JSONObject) value;
            if (data.optInt("Method", -1) != 1) return null;
            String card = data.optString("CardNo", "");
            return card.isEmpty() ? null : ManagementClient.tagCode(card, false);
        } catch (Exception malformed) {
            return null;
        }
    }
}
