/*
 * Stand-in for the host's audio output. Under Robolectric, AudioTrack takes byte and ByteBuffer
 * writes but has no implementation for the 16-bit sample arrays that L16Playback writes. This
 * shadow hands those samples on as PCM bytes to Robolectric's own AudioTrack shadow, whose data
 * listeners then receive them. robolectric.properties registers it.
 */
package br.com.selvevel.facial.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] samples, int offset, int count, int format, boolean blocking) {
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) samples[offset + i];
            bytes[2 * i + 1] = (byte) (samples[offset + i] >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
        return written < 0 ? written : written / 2;
    }
}
