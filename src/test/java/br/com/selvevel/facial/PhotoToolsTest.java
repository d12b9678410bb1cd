/*
 * Tests PhotoTools.prepare on files written to a temporary folder. prepare reads a JPEG, applies
 * its EXIF orientation, scales the long side down to 800 and refuses a short side under 200. It
 * returns JPEG bytes within 150,000. Results are checked by decoding the returned bytes, and
 * refusals by the message of the IOException prepare throws. noise and firstTry build pictures
 * that compress badly, so the byte limit is reached.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PhotoTools: EXIF orientation, downscaling, the 200 px floor and the 150,000-byte JPEG limit. */
@RunWith(RobolectricTestRunner.class)
public class PhotoToolsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File file(byte[] content) throws IOException {
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) { out.write(content); }
        return file;
    }

    private static Bitmap decode(byte[] jpeg) { return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length); }

    /**
     * Returns the refusal message, and fails the test if prepare succeeds.
     */
    private static String refusal(File file) {
        try {
            PhotoTools.prepare(file);
        } catch (IOException expected) {
            return expected.getMessage();
        }
        throw new AssertionError("prepared");
    }

    @Test
    public void exifOrientationTurnsThePicture() throws Exception {
        File photo = file(Screen.jpeg(480, 640, Color.BLUE));
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // A 90-degree tag on a 480×640 picture must come out 640×480.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap turned = decode(PhotoTools.prepare(photo));
        assertEquals(640, turned.getWidth());
        assertEquals(480, turned.getHeight());

        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
        exif.saveAttributes();
        Bitmap upsideDown = decode(PhotoTools.prepare(photo));
        assertEquals(480, upsideDown.getWidth());
        // The probes sit at about a third and two thirds of the 640-pixel height. After a half
        // turn the red must be at the lower probe and not at the upper one.
        assertTrue(Color.red(upsideDown.getPixel(240, 427)) > 200);
        assertTrue(Color.red(upsideDown.getPixel(240, 213)) < 100);
    }

    @Test
    public void largePicturesComeDownTo800AndSmallOnesStay() throws Exception {
        // 2000×1000 keeps its 2:1 shape at 800×400, and 3400×1700 also ends at a width of 800.
        // 200×300 is neither enlarged nor shrunk.
        Bitmap wide = decode(PhotoTools.prepare(file(Screen.jpeg(2000, 1000, Color.GREEN))));
        assertEquals(800, wide.getWidth());
        assertEquals(400, wide.getHeight());
        Bitmap huge = decode(PhotoTools.prepare(file(Screen.jpeg(3400, 1700, Color.GREEN))));
        assertEquals(800, huge.getWidth());
        Bitmap small = decode(PhotoTools.prepare(file(Screen.jpeg(200, 300, Color.GREEN))));
        assertEquals(200, small.getWidth());
    }

    @Test
    public void sidesUnder200AfterScalingAreRefused() throws Exception {
        String message = "Foto pequena demais. Use uma imagem com pelo menos 200 pixels em cada lado.";
        // 1500×300 scales to 800×160, so its short side drops below 200 only after scaling and is
        // refused.
        assertEquals(message, refusal(file(Screen.jpeg(1500, 300, Color.GREEN))));
        assertEquals(message, refusal(file(Screen.jpeg(199, 600, Color.GREEN))));
        assertEquals("A imagem selecionada não pôde ser lida.", refusal(file(new byte[]{1, 2, 3})));
    }

    /**
     * Each pixel gets an independent random colour from a fixed seed, and the picture is saved at
     * quality 100. It is the same on every run and compresses poorly.
     */
    private static byte[] noise(int size, long seed) {
        Random random = new Random(seed);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[size * size];
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** The size the first try, at quality 90, gives for the picture as PhotoTools draws it. */
    private static int firstTry(byte[] jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies to RGB_565 before compressing at quality 90, matching the first attempt described
        // above.
        decode(jpeg).copy(Bitmap.Config.RGB_565, false).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.size();
    }

    @Test
    public void busyPicturesLoseQualityUntilTheyFitOrAreRefused() throws Exception {
        byte[] busy = noise(500, 1);
        // The 500-pixel noise is too large at quality 90, so prepare must lower quality until it
        // fits while keeping the width at 500.
        assertTrue(firstTry(busy) > 150_000);
        byte[] fitted = PhotoTools.prepare(file(busy));
        assertTrue(fitted.length <= 150_000);
        assertEquals(500, decode(fitted).getWidth());
        // 800-pixel noise does not fit at any quality prepare tries and is refused.
        assertEquals("A foto não coube no limite. Escolha uma foto com fundo simples.", refusal(file(noise(800, 2))));
    }
}
