/*
 * Shows a live stream from a URL in a TextureView, driving a MediaPlayer on its own HandlerThread
 * and sending status text and audio state back through the Status and AudioState callbacks on the
 * main looper. start, stop, the progress timer and the TextureView listener run on the main thread
 * and own wanted, url and the surface bookkeeping. Player creation, player callbacks, release and
 * audio switching run on the media thread. A shared generation counter ties the two together:
 * every start, stop, timeout or surface loss increments it, and every posted task or player
 * callback compares its captured session against it and does nothing once it is stale. Audio
 * starts muted; toggleAudio either unmutes the player's own audio track or, when none is listed,
 * plays the stream through L16Playback.
 */
package br.com.selvevel.facial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicLong;

final class RtspPreview extends FrameLayout
        implements TextureView.SurfaceTextureListener {

    /**
     * Receives user-facing status text; report, markEnded and the progress timer deliver it on the
     * main looper, while start calls it directly.
     */
    interface Status {
        void text(String value);
    }

    /**
     * Receives the pair (audio available, audio enabled); publishAudio posts it from the media
     * thread and resetUiAudio calls it directly with false, false.
     */
    interface AudioState {
        void changed(boolean available, boolean enabled);
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The player is created on this thread's looper, so MediaPlayer delivers its prepared, info,
     * error, completion and size callbacks here too, next to every other task that touches player,
     * surface and audio state.
     */
    private final HandlerThread mediaThread =
            new HandlerThread("ats-rtsp-player");
    private final Handler media;
    private final Status status;
    private final AudioState audioState;
    private final TextureView texture;
    private final AudioManager audioManager;
    /**
     * Session token shared by both threads; each listener and posted task captures the value
     * current when it was made and compares it again before acting.
     */
    private final AtomicLong generation = new AtomicLong();
    private String url;
    private boolean wanted = false;
    private MediaPlayer player;
    private Surface surface;
    private L16Playback l16Playback;
    private AudioFocusRequest audioFocus;
    private int videoWidth;
    private int videoHeight;
    private long started;
    private boolean closed = false;
    /**
     * Session that has already been given a Surface by prepare, or -1; it stops start and
     * onSurfaceTextureAvailable from building two players for one session.
     */
    private long activeSurfaceGeneration = -1;
    /**
     * Session whose progress timer is already running, so a later onSurfaceTextureAvailable does
     * not schedule a second one.
     */
    private long progressGeneration = -1;
    /**
     * Session the current player was built for, written on the media thread and checked by
     * current().
     */
    private long sessionId;
    /**
     * Incremented by every muteAudio and startL16, so L16Playback callbacks from an earlier
     * request no longer match and are dropped.
     */
    private long audioRequest;
    /**
     * Volatile because the media thread writes these two flags while hasAudio, isAudioEnabled and
     * resetUiAudio use them on the main thread.
     */
    private volatile boolean audioAvailable = false;
    private volatile boolean audioEnabled = false;
    private boolean prepared = false;
    private boolean rendering = false;
    /**
     * Index into getTrackInfo of the first audio track, or -1 when none is listed, which sends
     * toggleAudio to L16Playback.
     */
    private int audioTrack = -1;

    RtspPreview(Context context, Status status, AudioState audioState) {
        super(context);
        this.status = status;
        this.audioState = audioState;
        this.audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The thread must be started before its looper can back the media handler.
        mediaThread.start();
        media = new Handler(mediaThread.getLooper());
        // Black shows through while the texture is kept at alpha 0 until the first frame renders.
        setBackgroundColor(Color.BLACK);
        texture = new TextureView(context);
        texture.setSurfaceTextureListener(this);
        addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    boolean hasAudio() {
        return audioAvailable;
    }

    boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Posts to the main thread and rechecks the session there, since another start or stop can run
     * between the post and its execution.
     */
    private void report(long session, String value) {
        ui.post(() -> {
            if (session == generation.get() && !closed) status.text(value);
        });
    }

    private void audioNotice(long session, String value) {
        ui.post(() -> {
            if (session == generation.get() && !closed) {
                Toast.makeText(getContext(), value, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the volatile flags at post time so the listener sees the state as it was when
     * published, not as it is when the task finally runs.
     */
    private void publishAudio(long session) {
        boolean available = audioAvailable;
        boolean enabled = audioEnabled;
        ui.post(() -> {
            if (session == generation.get() && !closed) {
                audioState.changed(available, enabled);
            }
        });
    }

    private void resetUiAudio() {
        audioAvailable = false;
        audioEnabled = false;
        audioState.changed(false, false);
    }

    /**
     * Calling again with the same address while still wanted does nothing; a different address, or
     * the same one after stop, timeout or failure has cleared wanted, starts a new session.
     */
    void start(String address) {
        if (closed) return;
        if (wanted && address.equals(url)) return;
        wanted = true;
        url = address;
        activeSurfaceGeneration = -1;
        // The generation moves before releasePlayer is posted, so callbacks from the old player
        // already fail current() when they arrive.
        long session = generation.incrementAndGet();
        started = SystemClock.elapsedRealtime();
        texture.setAlpha(0f);
        setKeepScreenOn(false);
        resetUiAudio();
        status.text("Conectando imagem ao vivo…");
        // Tasks on the media handler run in order, so this release finishes before the player task
        // that prepare posts next.
        media.post(this::releasePlayer);
        progressGeneration = session;
        scheduleProgress(session);
        // When the texture is not ready yet, onSurfaceTextureAvailable calls prepare once it is.
        if (texture.isAvailable()) prepare(session);
    }

    void stop() {
        wanted = false;
        url = null;
        activeSurfaceGeneration = -1;
        generation.incrementAndGet();
        texture.setAlpha(0f);
        setKeepScreenOn(false);
        resetUiAudio();
        // After close the media thread may already have quit, so nothing is posted to it.
        if (!closed) media.post(this::releasePlayer);
    }

    /**
     * Ticks once a second on the main thread and stops by itself as soon as the first frame has
     * raised alpha, the session changes or the stream is no longer wanted.
     */
    private void scheduleProgress(long session) {
        ui.postDelayed(() -> {
            if (closed || !wanted ||
                    generation.get() != session ||
                    texture.getAlpha() > 0f) return;
            // Integer division truncates: 24 999 ms elapsed shows 24 s, and the first tick that
            // reaches 25 000 ms gives up.
            long seconds =
                    (SystemClock.elapsedRealtime() - started) / 1000L;
            if (seconds >= 25L) {
                // Bumping the generation makes any player still preparing for this session ignore
                // its callbacks before it is released.
                generation.incrementAndGet();
                wanted = false;
                activeSurfaceGeneration = -1;
                resetUiAudio();
                media.post(this::releasePlayer);
                status.text("Sem imagem em 25 s. Tente Vídeo leve " +
                        "ou confira a porta RTSP e a rede.");
            } else {
                status.text("Conectando imagem ao vivo… " + seconds + " s");
                scheduleProgress(session);
            }
        }, 1000L);
    }

    /**
     * Runs on the main thread; the guards drop stale sessions, a texture without a surface, and a
     * second call for a session that already has its Surface.
     */
    private void prepare(long session) {
        if (closed || !wanted || session != generation.get() ||
                !texture.isAvailable() ||
                activeSurfaceGeneration == session) return;
        activeSurfaceGeneration = session;
        String source = url;
        // The Surface is created here from the SurfaceTexture and handed to the media thread,
        // which keeps it in surface and releases it in releasePlayer.
        Surface output =
                new Surface(texture.getSurfaceTexture());
        media.post(() -> {
            // The session may have ended while this task waited in the queue; the unused Surface
            // is released here because surface was never set to it.
            if (session != generation.get() || closed) {
                output.release();
                return;
            }
            releasePlayer();
            surface = output;
            sessionId = session;
            try {
                // player is assigned before any listener is installed, so current() accepts events
                // from this instance only.
                MediaPlayer created = new MediaPlayer();
                player = created;
                created.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(
                                        AudioAttributes.CONTENT_TYPE_MOVIE)
                                .build());
                // Playback starts silent; only toggleAudio raises the volume.
                created.setVolume(0f, 0f);
                created.setSurface(surface);
                created.setOnPreparedListener(mediaPlayer -> {
                    if (!current(session, mediaPlayer)) return;
                    try {
                        // The flag must be set before inspectAudio, which copies it into
                        // audioAvailable.
                        prepared = true;
                        inspectAudio(session);
                        updateSize(session, mediaPlayer.getVideoWidth(),
                                mediaPlayer.getVideoHeight());
                        mediaPlayer.start();
                    } catch (Exception e) {
                        fail(session);
                    }
                });
                created.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
                    if (current(session, mediaPlayer)) {
                        updateSize(session, width, height);
                    }
                });
                created.setOnInfoListener((mediaPlayer, what, extra) -> {
                    if (!current(session, mediaPlayer)) return true;
                    // Only the first rendered frame reveals the texture and keeps the screen on;
                    // other info codes pass through untouched.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        rendering = true;
                        inspectAudio(session);
                        ui.post(() -> {
                            if (session == generation.get() && !closed) {
                                texture.setAlpha(1f);
                                setKeepScreenOn(true);
                            }
                        });
                        report(session, "Imagem ao vivo");
                    }
                    return false;
                });
                created.setOnErrorListener((mediaPlayer, what, extra) -> {
                    if (current(session, mediaPlayer)) fail(session);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener for it.
                    return true;
                });
                created.setOnCompletionListener(mediaPlayer -> {
                    if (current(session, mediaPlayer)) {
                        releasePlayer();
                        markEnded(session,
                                "Vídeo encerrado. Toque em Reconectar imagem.");
                    }
                });
                created.setDataSource(source);
                // setDataSource runs synchronously, so the session is checked again before the
                // asynchronous prepare is started.
                if (!current(session, created)) {
                    releasePlayer();
                    return;
                }
                created.prepareAsync();
            } catch (Exception e) {
                fail(session);
            }
        });
    }

    /**
     * A callback counts only if its session is still the live one, the current player was built
     * for it, it comes from that same player object, and the view is open.
     */
    private boolean current(long session, MediaPlayer mediaPlayer) {
        return session == generation.get() &&
                sessionId == session &&
                mediaPlayer == player &&
                !closed;
    }

    /**
     * Sizes are kept on the media thread so onSurfaceTextureSizeChanged can reapply them; the
     * matrix itself is set on the main thread.
     */
    private void updateSize(long session, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        ui.post(() -> {
            if (session == generation.get() && !closed) {
                transform(width, height);
            }
        });
    }

    /**
     * Checks only the generation, so it also runs when player creation threw before any listener
     * was installed.
     */
    private void fail(long session) {
        if (session != generation.get()) return;
        releasePlayer();
        markEnded(session,
                "Imagem indisponível. Confira RTSP, credenciais " +
                "e H.264. Você também pode tentar Vídeo leve.");
    }

    /**
     * Clearing wanted here lets a later start with the same address reconnect instead of being
     * ignored as a repeat.
     */
    private void markEnded(long session, String message) {
        ui.post(() -> {
            if (session == generation.get() && !closed) {
                wanted = false;
                activeSurfaceGeneration = -1;
                texture.setAlpha(0f);
                setKeepScreenOn(false);
                resetUiAudio();
                status.text(message);
            }
        });
    }

    /**
     * Mutes first, while player is still set, so audio focus and L16Playback are released;
     * listeners are cleared before release so no late event reaches this object, and with no
     * player or surface held it only resets flags and publishes them.
     */
    private void releasePlayer() {
        muteAudio();
        prepared = false;
        rendering = false;
        audioAvailable = false;
        audioTrack = -1;
        // Published under the newest generation, so only the session now current hears that audio
        // is gone.
        publishAudio(generation.get());
        if (player != null) {
            try {
                player.setOnPreparedListener(null);
                player.setOnInfoListener(null);
                player.setOnErrorListener(null);
                player.setOnCompletionListener(null);
                player.setOnVideoSizeChangedListener(null);
                player.setSurface(null);
                player.release();
            } catch (Exception ignored) {
                // Release failures are ignored; the player is dropped anyway.
            }
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Audio counts as available whenever the player is prepared, even with no audio track listed,
     * because toggleAudio then uses L16Playback; it runs again at the first frame to refresh
     * audioTrack.
     */
    private void inspectAudio(long session) {
        audioTrack = -1;
        try {
            MediaPlayer.TrackInfo[] tracks =
                    player.getTrackInfo();
            if (tracks != null) {
                for (int i = 0; i < tracks.length; i++) {
                    if (tracks[i].getTrackType() ==
                            MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        audioTrack = i;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            // Without track info, audio falls back to the L16 stream.
        }
        audioAvailable = prepared;
        publishAudio(session);
    }

    /**
     * Incrementing audioRequest first voids any L16Playback callback already queued; the volume is
     * set only on a prepared player.
     */
    private void muteAudio() {
        audioRequest++;
        if (l16Playback != null) {
            l16Playback.close();
            l16Playback = null;
        }
        audioEnabled = false;
        if (player != null && prepared) {
            try {
                player.setVolume(0f, 0f);
            } catch (Exception ignored) {
                // Muting is best effort.
            }
        }
        if (audioFocus != null) {
            audioManager.abandonAudioFocusRequest(audioFocus);
            audioFocus = null;
        }
    }

    /**
     * The session is captured on the calling thread and all work runs on the media thread; a call
     * before prepare, or while no audio is available, does nothing.
     */
    void toggleAudio() {
        long session = generation.get();
        media.post(() -> {
            if (session != generation.get() || closed || player == null ||
                    !prepared || !audioAvailable) return;
            if (audioEnabled) {
                muteAudio();
                publishAudio(session);
                return;
            }
            AudioFocusRequest request =
                    new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(
                                    new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(
                                                    AudioAttributes.CONTENT_TYPE_MOVIE)
                                            .build())
                            .setOnAudioFocusChangeListener(focus -> {
                                // Focus-loss codes are negative, so any loss, transient or
                                // permanent, turns sound off.
                                if (session == generation.get() && focus < 0) {
                                    muteAudio();
                                    publishAudio(session);
                                }
                            }, media)
                            .build();
            // If focus is refused, audio stays off and only a toast is shown.
            if (audioManager.requestAudioFocus(request) !=
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioNotice(session, "Som indisponível no momento. Tente novamente.");
                return;
            }
            audioFocus = request;
            try {
                if (audioTrack >= 0) {
                    try {
                        if (player.getSelectedTrack(
                                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) !=
                                audioTrack) {
                            player.selectTrack(audioTrack);
                        }
                    } catch (Exception ignored) {
                        // Keep the currently selected track if selection fails.
                    }
                }
                // The enabled state is published before output starts; any exception below undoes
                // it through muteAudio.
                audioEnabled = true;
                publishAudio(session);
                // Without a listed track the player stays muted and the same URL is opened again
                // through L16Playback.
                if (audioTrack < 0) {
                    player.setVolume(0f, 0f);
                    startL16(session);
                } else {
                    player.setVolume(1f, 1f);
                    if (audioManager.getStreamVolume(
                            AudioManager.STREAM_MUSIC) == 0) {
                        audioNotice(session, "Aumente o volume de mídia do celular.");
                    }
                }
            } catch (Exception ignored) {
                muteAudio();
                publishAudio(session);
                audioNotice(session, "Não foi possível ativar o som.");
            }
        });
    }

    /**
     * The token taken here is compared in both callbacks, so a later muteAudio or startL16
     * silences this request's results; callbacks are moved onto the media thread where the audio
     * fields live.
     */
    private void startL16(long session) {
        long request = ++audioRequest;
        l16Playback = new L16Playback();
        l16Playback.start(url,
                new L16Playback.Listener() {
                    @Override
                    public void receiving() {
                        media.post(() -> {
                            if (session != generation.get() ||
                                    request != audioRequest ||
                                    closed || !audioEnabled) return;
                            if (audioManager.getStreamVolume(
                                    AudioManager.STREAM_MUSIC) == 0) {
                                audioNotice(session,
                                        "Aumente o volume de mídia do celular.");
                            }
                        });
                    }

                    @Override
                    public void failed(String reason) {
                        media.post(() -> {
                            if (session != generation.get() ||
                                    request != audioRequest ||
                                    closed || !audioEnabled) return;
                            muteAudio();
                            publishAudio(session);
                            audioNotice(session,
                                    "Não foi possível ativar o som. Tente novamente.");
                        });
                    }
                });
    }

    /**
     * Scales the texture around its centre so the video keeps its aspect ratio inside the view,
     * with bars on the spare sides. For 1920x1080 video in a 1080x1920 view, relative = 1.778 /
     * 0.5625 ≈ 3.16, so x stays 1 and y becomes about 0.316, leaving a 1080x607 picture centred
     * vertically. Zero sizes, before layout or before the video reports its size, are skipped.
     */
    private void transform(int width, int height) {
        if (width <= 0 || height <= 0 || texture.getWidth() <= 0 ||
                texture.getHeight() <= 0) return;
        float videoRatio = width / (float) height;
        float viewRatio = texture.getWidth() /
                (float) texture.getHeight();
        float relative = videoRatio / viewRatio;
        Matrix matrix = new Matrix();
        matrix.setScale(relative < 1f ? relative : 1f,
                relative > 1f ? 1f / relative : 1f,
                texture.getWidth() / 2f,
                texture.getHeight() / 2f);
        texture.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface,
            int width, int height) {
        // Also covers a surface recreated after onSurfaceTextureDestroyed: that bumped the
        // generation but left wanted set, so the new session gets a fresh timer and clock and
        // reconnects.
        if (wanted) {
            long session = generation.get();
            if (progressGeneration != session) {
                progressGeneration = session;
                started = SystemClock.elapsedRealtime();
                scheduleProgress(session);
            }
            prepare(session);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
            int width, int height) {
        long session = generation.get();
        // Posted so the stored video size is read on the media thread that writes it; updateSize
        // then reapplies the matrix for the new view size.
        media.post(() -> updateSize(session, videoWidth, videoHeight));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Invalidates the session so the player bound to this surface ignores its remaining
        // callbacks; returning true lets the TextureView release the SurfaceTexture itself.
        generation.incrementAndGet();
        activeSurfaceGeneration = -1;
        resetUiAudio();
        texture.setAlpha(0f);
        setKeepScreenOn(false);
        media.post(this::releasePlayer);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // stop runs while closed is still false, so its release is posted; the final task then
        // releases again and ends the thread, and quitSafely lets tasks already queued finish
        // first.
        stop();
        closed = true;
        media.post(() -> {
            releasePlayer();
            mediaThread.quitSafely();
        });
        // Drops pending main-thread posts, including the progress timer and any status or audio
        // update still queued.
        ui.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
