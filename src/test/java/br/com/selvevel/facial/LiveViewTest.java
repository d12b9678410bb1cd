/*
 * Drives the live-view screen against the test device through DeviceTest's screen and device
 * fields. open registers the device's video and records every MediaPlayer Robolectric creates, so
 * each test can inspect the newest player's data source and state. It then opens the app already
 * linked to the device. openLive must run before the live assertions, because the preview only
 * starts once its texture has a surface. The audio check test goes through settings instead and
 * reads the probe result from the dialog.
 */
package br.com.selvevel.facial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 19, 20 and 22: live image, sound, and the RTSP audio check. */
public class LiveViewTest extends DeviceTest {
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void open() {
        device.registerVideo();
        // Players are appended in creation order, so the last entry is the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openWithDevice();
    }

    /** Acionamento; then the surface appears, as the host's window gives the TextureView one. */
    private void openLive() {
        screen.tap("Acionamento");
        // Robolectric attaches no surface to a TextureView. The test therefore gives the first
        // child a SurfaceTexture and calls the listener itself with a 640×360 size.
        RtspPreview preview = Screen.first(screen.activity.getWindow().getDecorView(), RtspPreview.class);
        SurfaceTexture surface = new SurfaceTexture(0);
        ((TextureView) preview.getChildAt(0)).setSurfaceTexture(surface);
        preview.onSurfaceTextureAvailable(surface, 640, 360);
        untilLive();
    }

    /** The first frame comes 40 ms into the stream, so the clock moves while waiting. */
    private void untilLive() {
        screen.until("the live image", () -> {
            // Each poll advances the main looper clock by 10 ms, so the 40 ms first frame arrives
            // after about four polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return screen.texts().contains("\nImagem ao vivo\n");
        });
    }

    private DataSource source() { return shadowOf(players.get(players.size() - 1)).getDataSource(); }

    @Test
    public void liveImageSwitchesStreamsReconnectsAndStops() {
        openLive();
        assertTrue(screen.shows("HD • fluxo principal"));
        // The main stream, index 0, plays first. Tapping HD switches to the extra stream, index 1,
        // and the label changes to SD.
        assertEquals(DataSource.toDataSource(device.streamUrl(0)), source());
        screen.tap("HD");
        untilLive();
        assertTrue(screen.shows("SD • fluxo extra"));
        assertEquals(DataSource.toDataSource(device.streamUrl(1)), source());
        int before = players.size();
        screen.tap("Reconectar");
        untilLive();
        // Reconnecting creates exactly one new player rather than reusing the old one.
        assertEquals(before + 1, players.size());
        screen.tap("‹ Voltar");
        MediaPlayer last = players.get(players.size() - 1);
        // Leaving the screen must release the current player, which drives it to the END state.
        screen.until("the release", () -> shadowOf(last).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void soundPlaysTheL16StreamUntilTurnedOff() {
        AtomicInteger bytes = new AtomicInteger();
        // Counts the PCM bytes written to any AudioTrack. At L16/8000/1 (two bytes per sample,
        // 8000 samples per second), 3200 bytes are a fifth of a second of sound.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
        openLive();
        screen.until("sound to be offered", () -> screen.described("Ativar áudio do facial").isEnabled());
        screen.tapDescribed("Ativar áudio do facial");
        screen.until("the samples", () -> bytes.get() > 3200);
        screen.until("the button", () -> tryDescribed("Desativar áudio do facial"));
        // One SETUP and one PLAY mean the audio session was opened once. Turning sound off must
        // then send exactly one TEARDOWN.
        assertEquals(1, device.count("RTSP SETUP"));
        assertEquals(1, device.count("RTSP PLAY"));
        screen.tapDescribed("Desativar áudio do facial");
        screen.until("the teardown", () -> device.count("RTSP TEARDOWN") == 1);
        assertTrue(tryDescribed("Ativar áudio do facial"));
    }

    /**
     * screen.described fails with an AssertionError when no view has the description. This method
     * turns that presence into a boolean that until can poll.
     */
    private boolean tryDescribed(String description) {
        try {
            screen.described(description);
            return true;
        } catch (AssertionError absent) {
            return false;
        }
    }

    @Test
    public void audioCheckShowsTheAnnouncedTracksOrTheRefusal() {
        screen.settings();
        screen.tap("Dispositivos");
        screen.tap("Portaria");
        screen.tap("Verificar áudio RTSP");
        screen.until("the probe", () -> screen.message().startsWith("Vídeo anunciado"));
        // The probe reports whether video is announced and lists each audio track with its format
        // and direction.
        assertTrue(screen.message().startsWith("Vídeo anunciado: sim\n\nFaixa de áudio 1: L16/8000/1\nDireção: sendonly"));
        screen.press(AlertDialog.BUTTON_POSITIVE);
        // With a wrong password in the form, the same check ends in a refusal dialog citing RTSP
        // 401, so the check uses the password typed into the field.
        screen.type("Senha do equipamento", "errada");
        screen.tap("Verificar áudio RTSP");
        screen.until("the refusal", () -> "Confira o resultado".equals(screen.title()));
        assertTrue(screen.message().startsWith("O facial recusou a autenticação deste diagnóstico (RTSP 401)."));
    }
}
