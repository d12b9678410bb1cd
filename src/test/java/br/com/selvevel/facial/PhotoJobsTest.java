/*
 * Runs the photo paths of the registration, visit and edit forms through Screen. Gallery picks and
 * camera shots are fed as generated JPEGs, and sizes are read from the shown picture.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

/** Job 7: gallery and camera photos on the three forms, refusals, and Girar foto. */
public class PhotoJobsTest extends DeviceTest {

    @Before
    public void open() {
        screen = Screen.open();
    }

    @Test
    public void registrationTakesGalleryAndCameraPhotosAndTurnsThem() throws Exception {
        screen.tap("Cadastrar");
        screen.pickFromGallery(Screen.jpeg(480, 640, Color.BLUE));
        assertEquals("480x640", screen.shownSize());
        screen.takeWithCamera(Screen.jpeg(1000, 750, Color.RED));
        // A 1000×750 camera shot is scaled to a long side of 800, giving 800×600, and the cached
        // camera file is removed afterwards.
        assertEquals("800x600", screen.shownSize());
        assertFalse(new File(screen.activity.getCacheDir(), "camera.jpg").exists());
        screen.tap("Girar foto");
        // Girar foto turns the picture a quarter turn, swapping width and height.
        assertEquals("600x800", screen.shownSize());
    }

    @Test
    public void visitFormTakesBothAndRefusesWhatIsNoPhoto() throws Exception {
        screen.tap("Visita");
        screen.takeWithCamera(Screen.jpeg(640, 480, Color.RED));
        assertEquals("640x480", screen.shownSize());
        screen.pickFromGallery(Screen.jpeg(150, 400, Color.GREEN));
        // 150 pixels wide is below the 200-pixel floor, so the pick is refused and the earlier
        // 640×480 photo remains.
        assertEquals("Foto pequena demais. Use uma imagem com pelo menos 200 pixels em cada lado.", screen.message());
        assertTrue(screen.shows("A foto anterior foi mantida."));
        // Bytes that are not an image give the unreadable-image message.
        screen.pickFromGallery("não é uma foto".getBytes(StandardCharsets.UTF_8));
        assertEquals("A imagem selecionada não pôde ser lida.", screen.message());
        screen.pickFromGallery(Screen.jpeg(400, 500, Color.BLUE));
        assertEquals("400x500", screen.shownSize());
    }

    @Test
    public void editorInEditModeTakesBoth() throws Exception {
        screen.addDevice(device, "Portaria");
        // Editing needs a resident on the device, so one is registered and opened before Editar.
        client().register("1", "Maria Souza", Screen.FACE);
        screen.openResident("Maria Souza");
        screen.tap("Editar");
        screen.pickFromGallery(Screen.jpeg(600, 600, Color.GREEN));
        assertEquals("600x600", screen.shownSize());
        // A new photo in edit mode is held until Salvar is tapped.
        assertTrue(screen.shows("Nova foto selecionada. Toque em Salvar."));
        screen.takeWithCamera(Screen.jpeg(300, 400, Color.RED));
        assertEquals("300x400", screen.shownSize());
    }
}
