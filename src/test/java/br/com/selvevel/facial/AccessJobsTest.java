/*
 * Drives the main screen against the FacialDevice that DeviceTest starts, checking the remote door
 * command and the access-event query with its filters, paging and period limits. Each test begins
 * from openWithDevice, which saves the device as a profile so the Acionamento and Consultar
 * screens can reach it. The helpers tap a button and then wait for its result text, so the request
 * has finished before any assertion runs. device.count reports how many commands of a kind reached
 * the device, and screen.texts() joins the visible texts that the order and count checks read.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

/** Jobs 16 and 21: access events and the door. */
public class AccessJobsTest extends DeviceTest {

    @Before
    public void open() {
        // Every test here needs a saved device profile before the door or event screens can send
        // anything.
        openWithDevice();
    }

    /**
     * Blocks until the acceptance message shows, so later counts see a finished command and not
     * one still in flight.
     */
    private void openDoor() {
        screen.tap("Liberar porta");
        screen.untilShows("Comando de abertura aceito pelo facial. Confira a porta.");
    }

    /**
     * Waits for the "retornado(s)" summary so the result list is on screen before it is read.
     */
    private void query() {
        screen.tap("Consultar eventos");
        screen.untilShows("retornado(s)");
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
     * counts; for example "xAyA" split on "A" gives three pieces, which is two matches.
     */
    private int count(String text) { return screen.texts().split(text, -1).length - 1; }

    @Test
    public void liberarPortaSendsOnceWithinItsGuard() {
        screen.tap("Acionamento");
        openDoor();
        assertEquals(1, device.count("openDoor"));
        // A second tap straight after the first must not send again while the door guard is
        // active.
        screen.tap("Liberar porta");
        assertEquals(1, device.count("openDoor"));
        // Idling the main looper for 2.5 s moves the clock past the guard, so the next tap is
        // accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        screen.tap("Liberar porta");
        // The command is sent off the test thread, so the count is polled until it reaches two
        // instead of being asserted at once.
        screen.until("the second command", () -> device.count("openDoor") == 2);
    }

    @Test
    public void eventsShowNewestFirstWithTheirDetailsAndFilters() throws Exception {
        screen.register("Maria Souza", "101", "A1B2C3D4");
        screen.tap("Acionamento");
        openDoor();
        // The pauses separate the three events in time so that their order on screen can be
        // checked.
        Thread.sleep(1100);
        device.showCard("A1B2C3D4");
        Thread.sleep(1100);
        device.showCard("0BADCAFE");
        screen.tap("‹ Voltar");
        screen.tap("Consultar");
        screen.tap("Eventos de acesso");
        query();
        String texts = screen.texts();
        assertTrue(texts.contains("3 evento(s) retornado(s)"));
        // Newest first means the unknown card comes before the registered resident's card, which
        // comes before the remote opening.
        int denied = texts.indexOf("Não identificado"), maria = texts.indexOf("Maria Souza"), door = texts.indexOf("Abertura remota");
        assertTrue(texts, denied < maria && maria < door);
        assertTrue(texts.contains("Cartão / TAG • Porta 1\nCartão: A1B2C3D4\nAcesso liberado"));
        assertTrue(texts.contains("Acesso negado\nCódigo do motivo: 16"));
        // The portrait arrives after the list is drawn, so the test waits until the ImageView
        // holds a bitmap.
        screen.until("the portrait", () -> ((ImageView) screen.described("Foto do cadastro atual. Acesso liberado"))
                .getDrawable() instanceof BitmapDrawable);

        screen.type("Usuário (opcional)", "maria");
        query();
        assertTrue(screen.shows("1 evento(s) retornado(s)"));
        screen.type("Usuário (opcional)", "");
        screen.type("Apartamento (opcional)", "101");
        query();
        assertTrue(screen.shows("1 evento(s) retornado(s)"));
        screen.type("Apartamento (opcional)", "");
        ViewGroup form = (ViewGroup) screen.field("Apartamento (opcional)").getParent();
        ((Spinner) form.getChildAt(form.indexOfChild(screen.field("Apartamento (opcional)")) + 1)).setSelection(2);
        query();
        assertTrue(screen.shows("1 evento(s) retornado(s)"));
        assertTrue(screen.shows("Acesso negado"));
    }

    @Test
    public void moreThanThirtyEventsPage() {
        for (int i = 0; i < 31; i++) device.showCard("0BADCAFE");
        screen.tap("Consultar");
        screen.tap("Eventos de acesso");
        query();
        // The first page holds 30 of the 31 events, and "Mostrar mais eventos" loads the last one
        // and then disappears.
        assertEquals(30, count("Cartão: 0BADCAFE"));
        screen.tap("Mostrar mais eventos");
        assertEquals(31, count("Cartão: 0BADCAFE"));
        assertFalse(screen.shows("Mostrar mais eventos"));
    }

    @Test
    public void periodsOverSevenDaysOrBackwardsAreRefused() {
        screen.tap("Consultar");
        screen.tap("Eventos de acesso");
        // A span of exactly seven days, from 01/03 00:00 to 08/03 00:00, is already refused.
        screen.type("Data e horário inicial", "01/03/2026 00:00");
        screen.type("Data e horário final", "08/03/2026 00:00");
        screen.tap("Consultar eventos");
        assertEquals("Consulte até 7 dias por vez.", screen.message());
        screen.type("Data e horário final", "28/02/2026 23:00");
        screen.tap("Consultar eventos");
        assertEquals("A data final deve ser posterior à inicial.", screen.message());
        // Neither refused query reaches the device's recordFinder, so both checks happen before
        // any request.
        assertEquals(0, device.count("recordFinder"));
    }
}
