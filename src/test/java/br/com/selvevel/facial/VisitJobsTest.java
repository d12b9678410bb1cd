/*
 * Fills the visit form through the screen helpers, picking each date and hour in the platform's
 * date and time dialogs, and saves it against the FacialDevice opened before each test. Results
 * are checked both on screen and on the device: the stored user's name and validity strings, its
 * face, the user count and removals. saveVisit waits for a new confirmation dialog, accepts it and
 * waits for the visit screen, so later steps start from that screen.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 17 and 18: a new visit with its validity, and the visits list. */
public class VisitJobsTest extends DeviceTest {

    @Before
    public void open() {
        openWithDevice();
    }

    /** Taps the field, then picks the day and the time in the two dialogs. */
    private void pick(String label, LocalDate day, int hour) {
        screen.field(label).performClick();
        DatePickerDialog date = (DatePickerDialog) Screen.latest();
        // DatePickerDialog counts months from zero, so an April day (month value 4) is passed as
        // 3.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the date click be processed, so that Screen.latest can then be the time
        // dialog.
        screen.idle();
        TimePickerDialog time = (TimePickerDialog) Screen.latest();
        time.updateTime(hour, 0);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();
    }

    private void fillVisit(String name, LocalDate day, int from, int to) {
        screen.tap("Visita");
        screen.type("Nome *", name);
        screen.type("Apartamento *", "101");
        screen.type("Telefone com DDD *", "11912345678");
        screen.type("Nome do responsável pela visita *", "Maria Souza");
        screen.pickFromGallery(Screen.jpeg(400, 500, Color.rgb(90, 120, 40)));
        pick("Data e horário inicial *", day, from);
        pick("Data e horário final *", day, to);
        screen.tap("Salvar");
    }

    private void saveVisit(String name, LocalDate day) {
        // Kept so that the wait below cannot pass on a dialog that was already showing before the
        // form was filled.
        Dialog before = Screen.latest();
        fillVisit(name, day, 8, 18);
        screen.until("the confirmation", () -> Screen.latest() != before && "Salvar visita?".equals(screen.title()));
        screen.press(AlertDialog.BUTTON_POSITIVE);
        screen.untilShows("Visita • Responsável: Maria Souza");
        assertEquals("Visita salva. Validade confirmada no facial.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVisitIsSavedWithExactlyItsValidity() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        saveVisit("Carlos Visitante", tomorrow);
        JSONObject user = device.user("1");
        assertEquals("Carlos Visitante", user.getString("UserName"));
        // Hours 8 and 18 come from saveVisit, and LocalDate prints as yyyy-MM-dd. The device must
        // therefore hold that day at exactly 08:00:00 and 18:00:00 in its yyyy-MM-dd HH:mm:ss
        // form, with no shift.
        assertEquals(tomorrow + " 08:00:00", user.getString("ValidFrom"));
        assertEquals(tomorrow + " 18:00:00", user.getString("ValidTo"));
        assertTrue(device.face("1") != null);
        assertTrue(screen.shows("Visita • Responsável: Maria Souza"));
        assertTrue(screen.shows("Fim: " + VisitRules.display(tomorrow + " 18:00:00")));
    }

    @Test
    public void aVisitThatAlreadyEndedIsRefused() {
        // Yesterday from 8 to 9 has already ended, so the app refuses it on screen and the device
        // ends with no users.
        fillVisit("Carlos Visitante", LocalDate.now().minusDays(1), 8, 9);
        assertEquals("O período da visita já terminou.", screen.message());
        assertEquals(0, device.userCount());
    }

    @Test
    public void visitsAreListedSearchedOpenedAndDeleted() {
        saveVisit("Carlos Visitante", LocalDate.now().plusDays(1));
        screen.tap("‹ Voltar");
        saveVisit("Beatriz Prestadora", LocalDate.now().plusDays(2));
        screen.tap("‹ Voltar");
        screen.tap("Visita");
        screen.tap("Consultar / excluir visitas");
        screen.untilShows("2 visita(s)");
        screen.untilIdle();
        // Lowercase beatriz finding Beatriz Prestadora checks that the search ignores case; the
        // empty search further down lists both visits again.
        screen.type("Nome ou apartamento", "beatriz");
        screen.tap("Buscar visitas");
        screen.untilShows("1 visita(s)");
        assertTrue(screen.shows("Beatriz Prestadora · Apto 101"));
        screen.tap("Consultar");
        screen.untilShows("Visita • Responsável: Maria Souza");
        screen.tap("‹ Voltar");
        screen.tap("Visita");
        screen.tap("Consultar / excluir visitas");
        screen.untilIdle();
        screen.type("Nome ou apartamento", "");
        screen.tap("Buscar visitas");
        screen.untilShows("2 visita(s)");
        screen.tap("Excluir");
        assertEquals("Excluir visita?", screen.title());
        screen.press(AlertDialog.BUTTON_POSITIVE);
        screen.untilShows("1 visita(s)");
        assertNull(device.user("2"));
    }
}
