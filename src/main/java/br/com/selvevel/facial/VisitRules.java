/*
 * Converts visit date-times between the on-screen form and the API form and checks a visit's
 * fields, throwing IllegalArgumentException with a user-facing message for the first rule broken.
 */
package br.com.selvevel.facial;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Locale;

final class VisitRules {

    /**
     * STRICT resolving with uuuu rejects day-month pairs that do not exist, such as day 31 in
     * month 04, instead of adjusting them.
     */
    private static final DateTimeFormatter API =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss", Locale.ROOT)
                    .withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter UI =
            DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm", Locale.ROOT)
                    .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Parses the on-screen form and writes the API form, whose seconds always come out as 00; any
     * failure, including null, becomes one message.
     */
    static String api(String value) {
        try {
            return LocalDateTime.parse(value, UI).format(API);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Selecione a data e o horário inicial e final.");
        }
    }

    /**
     * The reverse of api, dropping seconds; text that does not parse is returned unchanged.
     */
    static String display(String value) {
        try {
            return LocalDateTime.parse(value, API).format(UI);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Checks in order: end strictly after start (equal times fail), start year at least 2020 and
     * end year at most 2037, and end still ahead of the device clock. Only parse errors are
     * remapped; the rule exceptions are not DateTimeParseException and pass straight through.
     */
    static void period(String start, String end) {
        try {
            LocalDateTime from = LocalDateTime.parse(start, API);
            LocalDateTime until = LocalDateTime.parse(end, API);
            if (!until.isAfter(from)) {
                throw new IllegalArgumentException(
                        "O horário final deve ser posterior ao inicial.");
            }
            if (from.getYear() < 2020 || until.getYear() > 2037) {
                throw new IllegalArgumentException(
                        "Use datas entre 2020 e 2037, dentro do limite do facial.");
            }
            if (!until.isAfter(LocalDateTime.now())) {
                throw new IllegalArgumentException(
                        "O período da visita já terminou.");
            }
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Data ou horário inválido.");
        }
    }

    /**
     * Checks run in order and the first failure's message wins. The responsible's minimum uses the
     * trimmed length but the maximum the raw one, so "  ab  " fails the minimum while 101 characters
     * including spaces fail the maximum.
     */
    static void validate(String name, String apartment, String phone,
            String responsible, byte[] photo, String start, String end) {
        LocalClient.validateRegistration("1", name, photo);
        ResidentBook.validate(apartment, phone);
        if (phone.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Informe o telefone da visita com DDD.");
        }
        if (responsible.trim().length() < 3 || responsible.length() > 100) {
            throw new IllegalArgumentException(
                    "Informe o nome do responsável pela visita (3 a 100 caracteres).");
        }
        period(start, end);
    }
}
