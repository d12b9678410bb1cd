/*
 * Plays an RTSP stream of 16-bit PCM audio through an Android AudioTrack on a background daemon
 * thread. start launches the thread, which gives RtspL16Stream a sink: format builds and starts
 * the track once the rate and channel count are known, and samples writes each block into the
 * track and tells the listener once, after the first successful write. close can run on another
 * thread. It sets the volatile closed flag, closes the stream and silences the track, while the
 * worker's finally block is what releases the track. Errors reach listener.failed only if playback
 * has not been closed.
 */
package br.com.selvevel.facial;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.IOException;

/** Reproduz o áudio L16 de um fluxo RTSP como PCM. */
final class L16Playback implements AutoCloseable {
    /**
     * Both callbacks run on the playback thread, not on the thread that called start.
     */
    interface Listener {
        void receiving();
        void failed(String message);
    }

    private final RtspL16Stream stream = new RtspL16Stream();
    /**
     * Volatile so that close, on another thread, sees the track the worker created.
     */
    private volatile AudioTrack output;
    private volatile boolean closed;

    void start(String rtspUrl, Listener listener) {
        Thread thread = new Thread(() -> {
            try {
                stream.play(rtspUrl, new RtspL16Stream.Sink() {
                    // Used only on the worker thread, so receiving fires at most once per start.
                    boolean announced;
                    @Override public void format(int rate, int channels) throws Exception {
                        if (closed) return;
                        // Any channel count other than 1 is treated as stereo.
                        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO :
                                AudioFormat.CHANNEL_OUT_STEREO;
                        int min = AudioTrack.getMinBufferSize(rate, channelMask,
                                AudioFormat.ENCODING_PCM_16BIT);
                        if (min <= 0) throw new IOException();
                        // The buffer is at least the platform minimum and at least about 200 ms of
                        // audio: rate * channels * 2 bytes per second divided by 5, so 8000 Hz
                        // mono gives 3200 bytes.
                        AudioTrack track = new AudioTrack.Builder()
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
                                .setAudioFormat(new AudioFormat.Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .setSampleRate(rate).setChannelMask(channelMask).build())
                                .setTransferMode(AudioTrack.MODE_STREAM)
                                .setBufferSizeInBytes(
                                        Math.max(min, rate * channels * 2 / 5)).build();
                        // Published before the state check so the finally block can release the
                        // track even if it failed to initialize, and close can silence it.
                        output = track;
                        // If close ran while the track was being built, play is skipped; the
                        // finally block releases the track when the worker ends.
                        if (closed) return;
                        if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IOException();
                        track.play();
                    }

                    @Override public void samples(short[] samples) throws Exception {
                        AudioTrack track = output;
                        if (closed || track == null) return;
                        // A blocking write can return fewer samples than requested, so offset
                        // advances by the count written; zero or a negative error code ends
                        // playback with an IOException, and setting closed stops the loop between
                        // writes.
                        for (int offset = 0; !closed && offset < samples.length;) {
                            int wrote = track.write(samples, offset, samples.length - offset,
                                    AudioTrack.WRITE_BLOCKING);
                            if (wrote <= 0) throw new IOException();
                            offset += wrote;
                        }
                        if (!closed && !announced) {
                            announced = true;
                            listener.receiving();
                        }
                    }
                });
            } catch (Exception e) {
                // Failures after close are not reported; an exception without a message gets a
                // generic Portuguese text.
                if (!closed) listener.failed(e.getMessage() == null ?
                        "Não foi possível reproduzir o áudio L16." : e.getMessage());
            } finally {
                // Clears the shared field before releasing, so a later close finds no track to
                // touch.
                AudioTrack track = output; output = null;
                if (track != null) {
                    // Separate try blocks let release run even if pause or flush throws.
                    try { track.pause(); track.flush(); } catch (Exception ignored) {}
                    try { track.release(); } catch (Exception ignored) {}
                }
            }
        }, "ats-rtsp-l16");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only mutes, pauses and flushes the track; releasing it is left to the worker thread's
     * finally block.
     */
    @Override public void close() {
        closed = true;
        stream.close();
        AudioTrack track = output;
        if (track != null) {
            try { track.setVolume(0f); track.pause(); track.flush(); }
            catch (Exception ignored) {}
        }
    }
}
