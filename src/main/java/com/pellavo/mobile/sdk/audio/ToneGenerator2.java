/*
 * Synthesizes a frequency-sweep signal into a 16-bit PCM byte buffer and plays it once through
 * AudioTrack. generate must run before play, because play sizes and fills the track from
 * sampleCount and buffer. The signal is a rising preamble sweep, a silent gap, then for each '0'
 * or '1' a faded sweep in that bit's band followed by silence, and finally a silent tail. The
 * phase angle keeps accumulating across segments instead of restarting. When playback reaches the
 * last sample, the callback releases the track, clears playing and calls listener.startRecording,
 * so listener must be set first.
 */
package com.pellavo.mobile.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ToneGenerator2 {

    private final int sampleRate = 44100;
    /**
     * Two bytes per sample, so it holds all 300000 entries of samples after conversion.
     */
    private final byte[] buffer = new byte[600 * 1000];
    private final double[] samples = new double[300 * 1000];

    // playing sound
    public int playing = 0;
    /**
     * Count of samples written by the latest generate; play uses it for the byte length and the
     * end marker.
     */
    private  int sampleCount;

    public Thread thread;
    /**
     * Must be non-null before playback ends, because onMarkerReached calls startRecording on it.
     */
    public UltrasoundReceiver listener;

    public ToneGenerator2() {
    }

    /**
     * Genera la señal: un preamble con barrido de frecuencia y un barrido por cada bit,
     * con fase continua, convertida a PCM de 16 bit.
     */
    public void generate(char signal[], int bufferSize) {

        // Config de las frecuencias
        double freqA = UltrasoundConfig.freqTone1;
        double freqB = UltrasoundConfig.freqTone2;
        double freqC = UltrasoundConfig.freqTone3;
        double freqD = UltrasoundConfig.freqTone4;
        int windowA = UltrasoundConfig.windowA;
        int windowB = UltrasoundConfig.windowB;
        int hopSize = UltrasoundConfig.hopSizeConfig;
        // Frequency steps every second sample, so windowA samples make windowA/2 steps and reach
        // freqD. For example, freqC 18000, freqD 19000 and windowA 1000 give 2 Hz per step.
        double sweepRateA = (freqD - freqC) * 2 / windowA;
        double sweepRateB = (freqB - freqA) * 2 / windowB;
        double freqCycleA = 2 * Math.PI * freqC / 44100.0;
        double freqCycleB = 2 * Math.PI * freqA / 44100.0;

        // Variables preamble
        int hop;
        double freqStart = UltrasoundConfig.freqTone5;
        double freqEnd = UltrasoundConfig.freqTone6;
        int signalPreamble = UltrasoundConfig.binCountConfig;
        // Same rule for the preamble: binCountConfig samples, stepping every two samples from
        // freqTone5 toward freqTone6.
        double sweepRate = (freqEnd - freqStart) * 2 / signalPreamble;
        double freqCurrent = freqStart;
        double angle = 0;
        // Length in samples of the linear fade-in and fade-out applied to each bit window.
        float minThreshold = UltrasoundConfig.minPeakCount;
        boolean flag = true;

        // Variables envio
        sampleCount = 0;
        hop = 0;

        // Construye el preamble
        int i0 = 0;
        hop = 0;
        for(i0 = 0; i0 < signalPreamble; i0++) {
            hop++;
            samples[sampleCount] = 1 * Math.sin(angle);
            sampleCount++;
            angle += 2 * Math.PI * freqCurrent / sampleRate;
            if(hop >= 2) {
                hop = 0;
                freqCurrent += sweepRate;
            }
        }

        // Gap tras el preamble
        int i2 = 0;
        for(i2 = 0; i2 < hopSize; i2++) {
            samples[sampleCount] = 0;
            sampleCount++;
        }

        int i = 0;
        int j = 0;
        // One iteration per signal char; chars other than '0' and '1' add no samples but still
        // count toward bufferSize.
        while(flag) {

            // Enviar bit 0
            if(signal[j] == '0') {
                // Each '0' sweeps upward from freqC at sweepRateA, while angle continues from the
                // previous segment.
                double frequency = freqC;
                for(i = 0; i < windowA; i++) {
                    samples[sampleCount] = 1 * Math.sin(angle);
                    // minThreshold is a float, so the ratio is fractional: with 100, sample 0 is
                    // silenced and sample 50 is halved. The fade-out mirrors this, so sample
                    // windowA-1 is scaled by 1/100.
                    if(i < minThreshold) samples[sampleCount] = samples[sampleCount] * (double)(i / minThreshold);
                    if(i > (windowA - minThreshold)) samples[sampleCount] = samples[sampleCount] * (double)((windowA - i) / minThreshold);
                    sampleCount++;
                    angle += 2 * Math.PI * frequency / 44100.0;
                    hop++;
                    if(hop >= 2) {
                        hop = 0;
                        frequency += sweepRateA;
                    }
                }
                //Gap
                for(i = 0; i < hopSize; i++) {
                    samples[sampleCount] = 0;
                    sampleCount++;
                }
            }

            // Enviar bit 1
            if(signal[j] == '1') {
                double frequency = freqA;
                for(i = 0; i < windowB; i++) {
                    samples[sampleCount] = 1 * Math.sin(angle);
                    if(i < minThreshold) samples[sampleCount] = samples[sampleCount] * (double)(i / minThreshold);
                    if(i > (windowB - minThreshold)) samples[sampleCount] = samples[sampleCount] * (double)((windowB - i) / minThreshold);
                    sampleCount++;
                    angle += 2 * Math.PI * frequency / 44100.0;
                    hop++;
                    if(hop >= 2) {
                        hop = 0;
                        frequency += sweepRateB;
                    }
                }
                //Gap
                for(i = 0; i < hopSize; i++) {
                    samples[sampleCount] = 0;
                    sampleCount++;
                }
            }

            // Fin del bucle
            j++;
            // Stops after bufferSize chars, so bufferSize must not exceed signal.length.
            if(j >= bufferSize) {
                flag = false;
            }
            // Also stops once fewer than windowB free slots remain in samples.
            if(sampleCount >= (samples.length - windowB)) {
                flag = false;
            }
        }

        // Finish
        for(i = 0; i < 10240; i++) {
            samples[sampleCount] = 0;
            sampleCount++;
        }


        // Convertir a 16 bit PCM
        int idx = 0;
        for (i = 0; i < sampleCount; ++i) {
            // Scales [-1, 1] to the short range, so 0.5 becomes 16383 after truncation, and stores
            // the low byte first.
            final short val = (short) ((samples[i] * Short.MAX_VALUE));
            buffer[idx++] = (byte) (val & 0x00ff);
            buffer[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    /**
     * Reproduce la señal generada y avisa al receptor al terminar.
     */
    public void play() {

        playing = 1;

        // MODE_STATIC needs the whole clip written before play; the declared size is sampleCount*4
        // bytes, twice the sampleCount*2 bytes actually written.
        final AudioTrack track
                = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                sampleCount * 4, AudioTrack.MODE_STATIC);

        track.write(buffer, 0, sampleCount * 2);

        track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }

            @Override
            public void onMarkerReached(AudioTrack track) {
                track.stop();
                track.release();
                playing = 0;
                // The track is stopped and released before the receiver starts recording, so
                // recording begins only after the signal has finished.
                listener.startRecording();
            }
        });

        // The marker on the last frame makes onMarkerReached fire when playback reaches the end of
        // the clip.
        track.setNotificationMarkerPosition(sampleCount - 1);
        track.play();
    }
}
