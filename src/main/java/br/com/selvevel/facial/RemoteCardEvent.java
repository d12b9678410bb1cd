/*
 * Extracts a card number from a text event body. Only the last "Code=" segment is examined, and it
 * is accepted for two capture codes or for AccessControl. It must also carry a Pulse action and
 * pass CardEvent.complete. The JSON after "data=" is then parsed, and its CardNo goes through
 * ManagementClient.tagCode. Any mismatch, missing piece or exception yields null.
 */
package br.com.selvevel.facial;

import org.json.JSONObject;
import org.json.JSONTokener;

final class RemoteCardEvent {
    static String extract(String body) {
        // With several events in one body, only the last one is parsed.
        int start = body.lastIndexOf("Code=");
        if (start < 0) return null;
        String event = body.substring(start);
        int end = event.indexOf(';');
        if (end < 0) return null;
        // Offset 5 skips "Code=", so "Code=AccessControl;action=Pulse;..." yields "AccessControl".
        String code = event.substring(5, end);
        boolean remoteCaptureCode = code.equals("CaptureWirelessCard") || code.equals("_CaptureWirelessCard_");
        boolean genericAccessCode = code.equals("AccessControl");
        if (!remoteCaptureCode && !genericAccessCode) return null;
        // The (?s) flag lets the action appear on any line of the event, and the value Pulse
        // matches in any case.
        if (!event.matches("(?s).*action=(?i:Pulse);.*") || !CardEvent.complete(event)) return null;
        int marker = event.indexOf("data=");
        if (marker < 0) return null;
        try {
            // Only the first JSON value after "data=" is read, so text that follows it is ignored.
            Object decoded = new JSONTokener(event.substring(marker + 5).trim()).nextValue();
            if (!(decoded instanceof JSONObject)) return null;
            JSONObject data = (JSONObject) decoded;
            // Access-control events must look like a plain card read: all six card fields present
            // and non-null, and no user or password field. Capture codes skip both checks.
            if (!remoteCaptureCode) {
                for (String field : new String[]{"CardName", "CardType", "CreateTime", "ReaderID", "RealUTC", "UTC"}) {
                    if (!data.has(field) || data.isNull(field)) return null;
                }
                for (String field : new String[]{"Method", "UserID", "Status", "ErrorCode", "Password"}) {
                    if (data.has(field)) return null;
                }
            }
            Object card = data.opt("CardNo");
            // A CardNo that is not a string, such as a number, gives null.
            return card instanceof String ? ManagementClient.tagCode((String) card, false) : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
