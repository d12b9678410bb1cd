/*
 * Turns the device's access-control record history into sorted Event objects for a chosen period.
 * period converts the two screen date/time strings into an epoch-second window. read sends that
 * window to the device through LocalClient and passes the key/value reply to parse. parse groups
 * the records[n].Field keys by index, checks their count against the reported found value, builds
 * an Event per record and keeps only those inside the window, newest first. number and method are
 * shared helpers that supply fallbacks for missing or non-numeric fields.
 */
package br.com.selvevel.facial;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AccessEvents {
    /**
     * STRICT resolving with uuuu rejects impossible dates such as 31/02 instead of adjusting them,
     * and ROOT locale keeps parsing independent of the device language.
     */
    static final DateTimeFormatter UI = DateTimeFormatter.ofPattern(
            "dd/MM/uuuu HH:mm", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);

    /**
     * Any exception, including null or non-numeric text, yields fallback; callers pass -1 as the
     * "not informed" marker that method, statusText and the door label test for.
     */
    static int number(String value, int fallback) {
        try { return Integer.parseInt(value); }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Maps a numeric access-method code to its label; codes without a case fall to the default
     * branch.
     */
    static String method(int value) {
        switch (value) {
            case 0: return "Senha";
            case 1: return "Cartão / TAG";
            case 2: return "Cartão e senha";
            case 3: return "Senha e cartão";
            case 4: return "Abertura remota";
            case 5: return "Botoeira";
            case 6: return "Digital";
            case 14: return "QR Code";
            case 15: return "Reconhecimento facial";
            case 19: return "Bluetooth";
            case 21: return "Usuário e senha";
            case 22: return "Face e senha";
            case 24: return "Digital e face";
            case 25: return "Cartão e face";
            case 43: return "Detecção facial";
            case 44: return "Reconhecimento facial remoto";
            case 46: return "Senha temporária";
            // Negative codes, such as the -1 produced by number for a missing Method field, read
            // as not informed; other unknown codes keep their number visible.
            default: return value < 0 ? "Não informado" : "Método " + value;
        }
    }

    /**
     * Adds 59 seconds to the end so the last selected minute is included: 08:00 to 08:00 gives a
     * 59-second window. Ends before starts and spans over 604800 seconds (7 days) are rejected,
     * and an empty or malformed field surfaces as one message asking for both dates.
     */
    static long[] period(String startText, String endText, ZoneId zone) {
        try {
            long start = LocalDateTime.parse(startText, UI).atZone(zone).toEpochSecond();
            long end = LocalDateTime.parse(endText, UI).atZone(zone).toEpochSecond() + 59L;
            if (end < start) throw new IllegalArgumentException("A data final deve ser posterior à inicial.");
            if (end - start > 604800L) throw new IllegalArgumentException("Consulte até 7 dias por vez.");
            return new long[]{start, end};
        } catch (DateTimeParseException invalid) {
            throw new IllegalArgumentException("Selecione as datas e horários inicial e final.");
        }
    }

    /**
     * Rechecks the window because callers can pass raw seconds; parse filters by the same bounds
     * again after the device answers.
     */
    static List<Event> read(LocalClient client, long start, long end) throws Exception {
        if (start < 0 || end < start || end - start > 604800L) {
            throw new IllegalArgumentException("Período inválido.");
        }
        String uri = "/cgi-bin/recordFinder.cgi?action=find&name=AccessControlCardRec"
                + "&StartTime=" + start + "&EndTime=" + end;
        return parse(client.request("GET", uri, null), start, end);
    }

    static List<Event> parse(String body, long start, long end) throws IOException {
        Map<String, String> values = LocalClient.values(body);
        int found = number(values.get("found"), -1);
        // Negative found means the field is missing or non-numeric; above 10000 the reply is
        // refused and the user is told to narrow the period.
        if (found < 0 || found > 10000) {
            throw new IOException("Histórico não reconhecido ou período muito amplo. Reduza o intervalo.");
        }
        Map<Integer, Map<String, String>> records = new TreeMap<>();
        // Only these eight fields are collected; other record keys are ignored. The TreeMap keeps
        // records in ascending index order.
        Pattern field = Pattern.compile("records\\[([0-9]+)\\]\\.(CreateTime|UserID|CardName|"
                + "CardNo|Method|Door|Status|ErrorCode)");
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Matcher match = field.matcher(entry.getKey());
            if (!match.matches()) continue;
            int index = Integer.parseInt(match.group(1));
            records.computeIfAbsent(index, ignored -> new HashMap<>())
                    .put(match.group(2), entry.getValue());
        }
        // A truncated reply, or a record carrying none of the listed fields, leaves fewer distinct
        // indexes than found. For example, found=3 with only records[0] and records[1] present
        // throws here rather than showing a partial history.
        if (records.size() != found) {
            throw new IOException("O facial retornou um histórico incompleto. "
                    + "Reduza o período e consulte novamente.");
        }
        List<Event> events = new ArrayList<>();
        for (Map<String, String> record : records.values()) {
            Event event = new Event(record);
            // The device can return records outside the window, so each one is kept only if its
            // time falls within start..end inclusive.
            if (event.time >= start && event.time <= end) events.add(event);
        }
        // Descending by time, so the newest event comes first.
        events.sort((first, second) -> Long.compare(second.time, first.time));
        return events;
    }

    static final class Event {
        final long time;
        final String userId;
        final String name;
        final String card;
        final int status;
        final int error;
        final String method;
        final String door;

        /**
         * CreateTime is mandatory: a missing, non-numeric, negative or above-bound value throws
         * IOException, and parse then fails as a whole. Every other field falls back to an empty
         * string or -1.
         */
        Event(Map<String, String> values) throws IOException {
            try {
                time = Long.parseLong(values.get("CreateTime"));
                if (time < 0 || time > 4102444800L) throw new Exception();
            } catch (Exception invalid) {
                throw new IOException("Horário de evento não reconhecido.");
            }
            userId = values.getOrDefault("UserID", "");
            name = values.getOrDefault("CardName", "");
            card = values.getOrDefault("CardNo", "");
            status = number(values.get("Status"), -1);
            error = number(values.get("ErrorCode"), -1);
            method = method(number(values.get("Method"), -1));
            int channel = number(values.get("Door"), -1);
            // Door is zero-based on the device and shown one-based: Door=0 becomes "Porta 1".
            door = channel < 0 ? "Não informada" : "Porta " + (channel + 1);
        }

        /**
         * Only 1 and 0 are treated as granted or denied; -1 and any other value read as not
         * informed.
         */
        String statusText() {
            return status == 1 ? "Acesso liberado" : status == 0 ? "Acesso negado" : "Status não informado";
        }
    }
}
