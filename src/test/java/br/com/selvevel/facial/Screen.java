package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.selvevel.facial.stubs.AndroidKeyStoreProvider;
import br.com.selvevel.facial.stubs.FacialDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity the way a user does: taps on texts, fields by their labels, dialogs. */
final class Screen {
    /** The resident photo the registration tests pick. */
    static final byte[] FACE = jpeg(480, 640, Color.rgb(30, 90, 160));
    final ActivityController<MainActivity> controller;
    MainActivity activity;

    private Screen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Screen open() {
        AndroidKeyStoreProvider.install();
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup());
        screen.idle();
        return screen;
    }

    /** The activity is destroyed and created again, as on a configuration change. */
    void recreate() {
        activity = controller.recreate().get();
        idle();
    }

    /** Runs what is due on the main thread, and the 90 ms tile delay. */
    void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what + ". Screen:\n" + texts()
                    + (latest() instanceof AlertDialog ? "Dialog: " + title() + "\n" + message() : ""));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    void untilShows(String text) { until("\"" + text + "\"", () -> shows(text)); }

    /** Waits for the running device task, shown by the progress bar, to end. */
    void untilIdle() {
        until("the task", () -> first(activity.getWindow().getDecorView(), ProgressBar.class).getVisibility() == View.GONE);
    }

    // ----- Views -----

    private static void collect(View view, List<TextView> found) {
        if (!view.isShown()) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    List<TextView> shown() {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    String texts() {
        StringBuilder out = new StringBuilder();
        for (TextView view : shown()) out.append(view.getText()).append('\n');
        return out.toString();
    }

    boolean shows(String text) { return texts().contains(text); }

    /** The first shown text, not a field's, that is or starts with this one. */
    TextView find(String text) {
        for (TextView view : shown()) if (!(view instanceof EditText) && view.getText().toString().equals(text)) return view;
        for (TextView view : shown()) if (!(view instanceof EditText) && view.getText().toString().startsWith(text)) return view;
        throw new AssertionError("No \"" + text + "\" on screen:\n" + texts());
    }

    void tap(String text) {
        View view = find(text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The view placed right after a label, as the form builds its fields and spinners. */
    @SuppressWarnings("unchecked")
    <T extends View> T after(String label) {
        TextView caption = find(label);
        ViewGroup parent = (ViewGroup) caption.getParent();
        return (T) parent.getChildAt(parent.indexOfChild(caption) + 1);
    }

    EditText field(String label) { return after(label); }

    void type(String label, String value) { field(label).setText(value); }

    private static View described(View view, String description) {
        if (!view.isShown()) return null;
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    /** The shown view with this content description, such as an icon button. */
    @SuppressWarnings("unchecked")
    <T extends View> T described(String description) {
        View found = described(activity.getWindow().getDecorView(), description);
        if (found == null) throw new AssertionError("Nothing described as " + description);
        return (T) found;
    }

    void tapDescribed(String description) {
        described(description).performClick();
        idle();
    }

    /** The first view of this type under root, shown or not. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The photo of the form or editor shown. */
    ImageView photo() {
        View visit = described(activity.getWindow().getDecorView(), "Foto da visita, tocar para adicionar");
        return visit != null ? (ImageView) visit : described("Foto, tocar para alterar");
    }

    // ----- Photos -----

    /** A JPEG of a two-colour picture, as a camera or gallery gives one. */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawCircle(width / 2f, height / 3f, Math.min(width, height) / 5f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Taps the photo on the form shown, picks Galeria and hands the picture back as a document picker does. */
    void pickFromGallery(byte[] picture) {
        handBack(picture);
        until("the photo", () -> !shows("Preparando foto…"));
    }

    /** The gallery path up to the picker's answer, before the app has prepared the photo. */
    void handBack(byte[] picture) {
        photo().performClick();
        idle();
        choose("Galeria");
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + picture.length);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Taps the photo, picks Câmera and writes the picture through the given URI, as a camera app does. */
    void takeWithCamera(byte[] picture) throws Exception {
        photo().performClick();
        idle();
        choose("Câmera");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://br.com.selvevel.facial.photos/camera.jpg", output.toString());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(picture);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        until("the photo", () -> !shows("Preparando foto…"));
    }

    /** The size of the picture the form or editor shows. */
    String shownSize() {
        Bitmap bitmap = ((BitmapDrawable) photo().getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    // ----- Dialogs -----

    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }

    String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }

    void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    void choose(String item) {
        ShadowAlertDialog shadow = shadowOf(dialog());
        CharSequence[] items = shadow.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(item)) {
                shadow.clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + item);
    }

    static Dialog latest() { return ShadowDialog.getLatestDialog(); }

    /** Taps a button shown inside a dialog that has its own layout. */
    void tapIn(Dialog dialog, String text) {
        List<TextView> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        for (TextView view : found) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No " + text + " in the dialog");
    }

    // ----- Common paths -----

    /** ⚙, then the settings code; returns the code's field. */
    EditText settings(String value) {
        tap("⚙");
        EditText code = (EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
        code.setText(value);
        press(AlertDialog.BUTTON_POSITIVE);
        return code;
    }

    void settings() { settings("0000"); }

    /** Settings → Dispositivos → add the stand-in by its DDNS name, and back home. */
    void addDevice(FacialDevice device, String name) {
        settings();
        tap("Dispositivos");
        tap("＋ Adicionar dispositivo");
        type("Nome do equipamento", name);
        ((Spinner) after("Tipo de endereço")).setSelection(1);
        type("Endereço IP ou domínio DDNS", FacialDevice.HOST);
        type("Porta de acesso", String.valueOf(device.httpPort()));
        type("Porta RTSP (vídeo ao vivo)", String.valueOf(device.rtspPort()));
        type("Usuário do equipamento", device.user);
        type("Senha do equipamento", device.password);
        tap("Salvar equipamento");
        press(AlertDialog.BUTTON_POSITIVE);
        tap("‹ Voltar");
    }

    /** Consultar → Consultar moradores → search the name → open the first result. */
    void openResident(String name) {
        tap("Consultar");
        tap("Consultar moradores");
        type("Nome", name);
        tap("Consultar");
        untilShows("morador(es)");
        tap(name);
        until("the resident", () -> shows("TAGs cadastradas") || shows("Nenhuma TAG cadastrada."));
    }

    void fillRegistration(String name, String apartment, String tag) {
        tap("Cadastrar");
        type("Nome", name);
        type("Apartamento *", apartment);
        type("Celular", "(11) 91234-5678");
        ((EditText) ((ViewGroup) after("TAG (opcional)")).getChildAt(0)).setText(tag);
        pickFromGallery(FACE);
    }

    /** Salvar → the device list → Cadastrar; returns the result text. */
    String send() {
        tap("Salvar");
        assertEquals("Cadastrar em quais equipamentos?", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Confirmar cadastro", title());
        press(AlertDialog.BUTTON_POSITIVE);
        until("the result", () -> title().equals("Cadastros confirmados")
                || title().equals("Confira cada equipamento"));
        String result = message();
        press(AlertDialog.BUTTON_POSITIVE);
        return result;
    }

    void register(String name, String apartment, String tag) {
        fillRegistration(name, apartment, tag);
        assertTrue(send().contains("Cadastro confirmado."));
        tap("‹ Voltar");
    }
}
