/*
 * The start. Robolectric is the app's host here: this creates MainActivity through it, with the
 * keystore stand-in installed and the stand-in device running, prints the address and credentials
 * to enter for that device, prints the texts the screen shows, and saves a screenshot to
 * target/acme-facial-home.png. Run it with the README's start command.
 */
package br.com.selvevel.facial.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.selvevel.facial.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class StartApp {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        try (FacialDevice device = FacialDevice.start("admin", "facial2026")) {
            System.out.println("Facial (stand-in): tipo DDNS, endereço " + FacialDevice.HOST + ", porta "
                    + device.httpPort() + ", porta RTSP " + device.rtspPort() + ", usuário " + device.user
                    + ", senha " + device.password);
            device.registerVideo();
            android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            StringBuilder texts = new StringBuilder();
            collect(root, texts);
            System.out.print(texts);
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File png = new File("target", "acme-facial-home.png");
            try (OutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) texts.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
