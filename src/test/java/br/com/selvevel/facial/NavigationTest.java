/*
 * Tests how the main activity routes outside links, the back button and recreation, opening it
 * without a device except where a test adds one. Back is checked in three states. During a running
 * tag read it cancels the read, while a photo is being prepared it asks the user to wait, and on
 * the plain form it goes home before finishing the activity. The recreation test fills forms,
 * recreates the activity through Screen, and checks that drafts, the chosen photo and a pending
 * camera target come back.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 23 and 24: WhatsApp, the back button's order, and drafts across recreation. */
public class NavigationTest extends DeviceTest {

    @Before
    public void open() {
        screen = Screen.open();
    }

    @Test
    public void whatsAppOpensTheContactLink() {
        screen.tap("WhatsApp");
        // The tap must start a view intent at the contact link instead of handling it inside the
        // app.
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://wa.me/5500000000000", started.getDataString());
    }

    @Test
    public void backCancelsAReadThenWaitsForATaskThenGoesHome() {
        screen.addDevice(device, "Portaria");
        screen.tap("Cadastrar");
        screen.tap("Ler TAG no facial");
        screen.press(AlertDialog.BUTTON_POSITIVE);
        // Waits until the device has received the capture command, so back cancels a read that is
        // really running.
        screen.until("the read", () -> device.count("captureCmd") == 1);
        screen.activity.onBackPressed();
        // Cancelling keeps the earlier tag code and leaves the form open.
        screen.until("the cancel", () -> "Leitura cancelada. Código anterior mantido.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.shows("Novo morador"));

        // While a handed-back photo is being prepared, back is refused with a wait toast and the
        // form stays.
        screen.handBack(Screen.FACE);
        screen.activity.onBackPressed();
        assertEquals("Aguarde a conclusão da operação.", ShadowToast.getTextOfLatestToast());
        screen.until("the photo", () -> !screen.shows("Preparando foto…"));
        assertTrue(screen.shows("Novo morador"));

        // From the form, back returns to the home screen without finishing; only back on home
        // finishes the activity.
        screen.activity.onBackPressed();
        screen.idle();
        assertTrue(screen.shows("CONDOMÍNIO"));
        assertFalse(screen.activity.isFinishing());
        screen.activity.onBackPressed();
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void draftsPhotosAndThePhotoTargetSurviveRecreation() throws Exception {
        screen.tap("Cadastrar");
        screen.type("Nome", "Maria Souza");
        screen.type("Apartamento *", "101");
        ((EditText) ((ViewGroup) screen.after("TAG (opcional)")).getChildAt(0)).setText("A1B2C3D4");
        screen.pickFromGallery(Screen.jpeg(480, 640, Color.BLUE));
        screen.recreate();
        assertEquals("Maria Souza", screen.field("Nome").getText().toString());
        assertEquals("101", screen.field("Apartamento *").getText().toString());
        assertEquals("A1B2C3D4", ((EditText) ((ViewGroup) screen.after("TAG (opcional)")).getChildAt(0)).getText().toString());
        // The gallery photo is restored at its own 480×640 size after recreation.
        assertEquals("480x640", screen.shownSize());

        screen.tap("‹ Voltar");
        screen.tap("Visita");
        screen.type("Nome *", "Carlos Visitante");
        screen.pickFromGallery(Screen.jpeg(640, 480, Color.RED));
        screen.photo().performClick();
        screen.choose("Câmera");
        // Writes the camera's output to the photo provider as a camera app would, then recreates
        // the activity before the result arrives.
        ShadowActivity.IntentForResult camera = shadowOf(screen.activity).getNextStartedActivityForResult();
        try (OutputStream out = screen.activity.getContentResolver().openOutputStream(
                Uri.parse("content://br.com.selvevel.facial.photos/camera.jpg"))) {
            out.write(Screen.jpeg(500, 500, Color.GREEN));
        }
        screen.recreate();
        assertEquals("Carlos Visitante", screen.field("Nome *").getText().toString());
        // Until the result is delivered, the gallery photo stays shown.
        assertEquals("640x480", screen.shownSize());
        // Delivering RESULT_OK after recreation still reaches the visit form, which then shows the
        // 500×500 camera photo.
        shadowOf(screen.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        screen.until("the photo", () -> !screen.shows("Preparando foto…"));
        assertEquals("500x500", screen.shownSize());
        assertTrue(screen.shows("Carlos Visitante"));
    }
}
