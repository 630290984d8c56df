package com.pellavo.mobile.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/** Sound for the tests: what the SDK's encoder plays, and a microphone that hears it. */
public class SoundSupport {

    /** The 16-bit PCM that ToneGenerator2 writes to the AudioTrack for a bit string. */
    public static short[] emit(String bits) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener capture = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                out.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(capture);
        try {
            BitBuffer symbols = new BitModulator().encode(bits.toCharArray(), bits.length());
            ToneGenerator2 generator = new ToneGenerator2();
            generator.generate(symbols.getBits(), symbols.getPosition());
            generator.play();
        } finally {
            ShadowAudioTrack.removeAudioDataListener(capture);
        }
        byte[] b = out.toByteArray();
        short[] pcm = new short[b.length / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        }
        return pcm;
    }

    /** The microphone hears one second of silence, then the samples, then silence. */
    public static void hear(final short[] pcm) {
        final short[] heard = new short[44100 + pcm.length];
        System.arraycopy(pcm, 0, heard, 44100, pcm.length);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int pos;

            @Override
            public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = pos < heard.length ? heard[pos] : 0;
                    pos++;
                }
                return size;
            }
        });
    }
}
