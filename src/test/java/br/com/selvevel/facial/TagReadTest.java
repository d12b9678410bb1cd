/*
 * Drives the app's TAG read against a FacialDevice that openWithDevice starts before each test.
 * startRead taps the read button, confirms the dialog and waits until the device has logged one
 * captureCmd request. Only then do the tests act as a person at the device, through showCard,
 * dropEventStreams or saveCardFromPanel. Results are read back from the form's TAG field, toasts,
 * dialog titles and messages, and the WebView's loaded URL. One test instead calls
 * client().readRemoteTag directly and checks the IOException it throws.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import br.com.selvevel.facial.stubs.FacialDevice;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 15: reading a TAG on the device, and the device's web panel after a failed read. */
public class TagReadTest extends DeviceTest {

    @Before
    public void open() {
        openWithDevice();
    }

    /**
     * Relies on the view that screen.after gives for the label being a group whose first child is
     * the TAG input; a layout change there breaks every test through these casts.
     */
    private EditText tagField() { return (EditText) ((ViewGroup) screen.after("TAG (opcional)")).getChildAt(0); }

    private void startRead() {
        screen.tap("Ler TAG no facial");
        assertEquals("Ler TAG no facial?", screen.title());
        screen.press(AlertDialog.BUTTON_POSITIVE);
        // The device logs only authorized requests, so a count of one means the app's capture
        // command reached it. showCard answers a capture only while that command's window is open,
        // so showing a card before this wait would leave it as a plain access event.
        screen.until("the capture command", () -> device.count("captureCmd") == 1);
    }

    @Test
    public void aCardShownAtTheReaderFillsTheForm() {
        screen.tap("Cadastrar");
        startRead();
        device.showCard("A1B2C3D4");
        screen.until("the TAG", () -> tagField().getText().toString().equals("A1B2C3D4"));
        assertEquals("TAG lida. Toque em Salvar para cadastrar.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelKeepsTheOldCode() {
        screen.tap("Cadastrar");
        tagField().setText("00C0FFEE");
        startRead();
        screen.press(AlertDialog.BUTTON_NEGATIVE);
        screen.until("the cancel", () -> "Leitura cancelada. Código anterior mantido.".equals(ShadowToast.getTextOfLatestToast()));
        device.showCard("A1B2C3D4");
        screen.idle();
        assertEquals("00C0FFEE", tagField().getText().toString());
    }

    @Test
    public void theDeadlineEndsTheReadWithItsDiagnostic() throws Exception {
        try {
            client().readRemoteTag(new LocalClient.Capture(1500), () -> { });
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Prazo de leitura encerrado sem receber uma TAG."));
            assertTrue(expected.getMessage().contains("Etapa: Comando aceito; aguardando evento com o código da TAG"));
        }
    }

    @Test
    public void afterAFailedReadTheDevicePanelConfirmsTheNewTag() throws Exception {
        client().register("1", "Maria Souza", Screen.jpeg(400, 400, 0xFF445566));
        screen.openResident("Maria Souza");
        screen.tap("Editar");
        startRead();
        // Each open event stream ends at once: its attach loop stops on the drop marker and closes
        // the exchange before any card arrives.
        device.dropEventStreams();
        screen.until("the failure", () -> "Leitura não concluída".equals(screen.title()));
        assertTrue(screen.message().startsWith("O fluxo de eventos terminou antes de o app aceitar um código de TAG."));
        screen.press(AlertDialog.BUTTON_NEUTRAL);
        screen.until("the panel", () -> !(Screen.latest() instanceof AlertDialog));
        Dialog panel = Screen.latest();
        WebView web = Screen.first(panel.getWindow().getDecorView(), WebView.class);
        assertEquals("http://" + FacialDevice.HOST + ":" + device.httpPort() + "/", shadowOf(web).getLastLoadedUrl());

        device.saveCardFromPanel("1", "0BADCAFE");
        screen.tapIn(panel, "Conferir TAG");
        screen.until("the check", () -> Screen.latest() instanceof AlertDialog && screen.message().startsWith("TAG confirmada"));
        assertEquals("TAG confirmada no facial para Maria Souza:\n0BADCAFE", screen.message());
        assertTrue(screen.shows("Cadastradas: 0BADCAFE"));
    }
}
