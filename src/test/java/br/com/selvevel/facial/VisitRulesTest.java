/*
 * Each refusal is compared by its exact Portuguese text through DeviceRulesTest.refusal, so
 * rewording a message breaks these tests. Times near now are built from the clock at run time, one
 * and two hours ahead. Periods that must pass therefore have not ended, and those that must fail
 * do so for the reason named. The openDoor check sends its requests to a lambda that checks the
 * path and answers.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VisitRules, LocalWebOrigin and LiveAccess.openDoor's cautious message. */
@RunWith(RobolectricTestRunner.class)
public class VisitRulesTest {
    private static final DateTimeFormatter API = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Test
    public void visitTimesConvertBetweenScreenAndDevice() {
        assertEquals("2026-04-30 18:05:00", VisitRules.api("30/04/2026 18:05"));
        // Seconds are dropped, not rounded: 18:05:59 shows as 18:05.
        assertEquals("30/04/2026 18:05", VisitRules.display("2026-04-30 18:05:59"));
        assertEquals("sem data", VisitRules.display("sem data"));
        // April has 30 days, so 31/04 is refused with the same message as a missing value instead
        // of rolling over to May.
        assertEquals("Selecione a data e o horário inicial e final.", DeviceRulesTest.refusal(() -> VisitRules.api("31/04/2026 10:00")));
        assertEquals("Selecione a data e o horário inicial e final.", DeviceRulesTest.refusal(() -> VisitRules.api(null)));
    }

    @Test
    public void visitPeriodsMustRunForwardInsideTheDeviceYears() {
        String soon = LocalDateTime.now().plusHours(1).withNano(0).format(API);
        String later = LocalDateTime.now().plusHours(2).withNano(0).format(API);
        VisitRules.period(soon, later);
        assertEquals("O horário final deve ser posterior ao inicial.", DeviceRulesTest.refusal(() -> VisitRules.period(later, later)));
        // An hour before 2020 is already out of range, as is the first instant of 2038, so the
        // bounds are the whole years 2020 through 2037.
        assertEquals("Use datas entre 2020 e 2037, dentro do limite do facial.",
                DeviceRulesTest.refusal(() -> VisitRules.period("2019-12-31 23:00:00", later)));
        assertEquals("Use datas entre 2020 e 2037, dentro do limite do facial.",
                DeviceRulesTest.refusal(() -> VisitRules.period(soon, "2038-01-01 00:00:00")));
        // This period lies within the allowed years but in the past, so it fails on having ended.
        assertEquals("O período da visita já terminou.", DeviceRulesTest.refusal(() -> VisitRules.period("2021-01-01 08:00:00", "2021-01-01 09:00:00")));
        // An impossible day here gets a different message from the one api gives for 31/04.
        assertEquals("Data ou horário inválido.", DeviceRulesTest.refusal(() -> VisitRules.period("2021-02-30 08:00:00", later)));
    }

    @Test
    public void visitFieldsAreCheckedInOrder() {
        // The valid case passes with four bytes starting FF D8, the JPEG start marker, so here the
        // photo is judged by its start and its size.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2};
        String soon = LocalDateTime.now().plusHours(1).withNano(0).format(API);
        String later = LocalDateTime.now().plusHours(2).withNano(0).format(API);
        VisitRules.validate("Carlos", "101", "11912345678", "Ana", jpeg, soon, later);
        assertEquals("Informe o telefone da visita com DDD.", DeviceRulesTest.refusal(() -> VisitRules.validate("Carlos", "101", " ", "Ana", jpeg, soon, later)));
        // Trimmed, this is two characters, below the minimum of three.
        assertEquals("Informe o nome do responsável pela visita (3 a 100 caracteres).",
                DeviceRulesTest.refusal(() -> VisitRules.validate("Carlos", "101", "11912345678", "  ab  ", jpeg, soon, later)));
        // Apartment, phone and responsible are empty here too, yet the photo message is given, so
        // the photo is checked before those fields.
        assertEquals("Selecione uma foto JPEG válida de até 150 KB.",
                DeviceRulesTest.refusal(() -> VisitRules.validate("Carlos", "", "", "", new byte[]{1, 2, 3, 4}, soon, later)));
    }

    @Test
    public void panelOriginsMatchSchemeHostAndPortOnly() {
        assertTrue(LocalWebOrigin.allowed("http://facial.exemplo.com:8080", "http://FACIAL.exemplo.com:8080/page?x=1"));
        assertTrue(LocalWebOrigin.allowed("https://facial.exemplo.com", "https://facial.exemplo.com:443/"));
        // A missing port means 80 for http, which differs from 8080.
        assertFalse(LocalWebOrigin.allowed("http://facial.exemplo.com:8080", "http://facial.exemplo.com/"));
        assertFalse(LocalWebOrigin.allowed("http://facial.exemplo.com", "https://facial.exemplo.com/"));
        assertFalse(LocalWebOrigin.allowed("http://facial.exemplo.com", "http://user@facial.exemplo.com/"));
        // A bare address matches https on the default port; http on 8080 and ftp are refused.
        assertTrue(LocalWebOrigin.allowed("10.0.0.5", "https://10.0.0.5/"));
        assertFalse(LocalWebOrigin.allowed("10.0.0.5", "http://10.0.0.5:8080/"));
        assertFalse(LocalWebOrigin.allowed("10.0.0.5", "ftp://10.0.0.5/"));
        assertFalse(LocalWebOrigin.allowed("http://facial.exemplo.com", "not a url"));
    }

    @Test
    public void anUnconfirmedDoorCommandGetsTheCautiousMessage() throws Exception {
        String[] replies = {"Error\r\nErrorCode=1", null};
        // A device error reply and a failed request (null makes the lambda throw) must both end in
        // the same message.
        for (String reply : replies) {
            LocalClient client = new LocalClient("192.168.0.10", "admin", "x", (method, path, body) -> {
                assertEquals("/cgi-bin/accessControl.cgi?action=openDoor&channel=1&Type=Remote", path);
                if (reply == null) throw new IOException("timeout");
                return reply;
            });
            try {
                LiveAccess.openDoor(client);
                fail();
            } catch (IOException expected) {
                assertEquals("Abertura sem confirmação. O comando pode ter chegado ao facial. Confira a porta antes de repetir.",
                        expected.getMessage());
            }
        }
    }
}
