package com.pellavo.mobile.sdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.pellavo.mobile.sdk.service.util.DeviceInfo;

/**
 * Reads 2048-sample mono frames, mixes them down around centerFreq and follows the frequency
 * offset over time. This drives the search for a header ramp, then the reading of 96 bits, then a
 * countdown of frames.
 */
public class UltrasoundReceiver {

    private static int[] sampleRates = {8000, 11025, 22050, 44100};

    int initState; //Indica si esta parado o corriendo
    int channelConfig;
    int sampleRate;
    int encoding; // PCM 16BIT
    int audioSource;
    public AudioRecord recorder;
    int recordState; //Indica si esta grabando o no el reproductor
    final int recordBufferSize = 8192;
    final int frameSize = 2048; //Tamaño del frame
    int frameStart;
    int lastIndex = -1;
    public int bitCount;
    public char[] bitChars = new char[256];
    int consecutiveHits;

    public double[] lowEnergies;
    public double[] highEnergies;
    short[] pcmBuffer;
    double[] signal;

    double phase;
    double[] firCoeffs = {1.1231523129898093E-3, 1.1228260229845851E-2, -5.8335307414239174E-2, 9.0702947845805020E-2, -5.8335307414239174E-2, 1.1228260224984585E-2, 1.1231523129898093E-3};
    /**
     * This is the filter order; firLength+1 = 7 taps are used, one per coefficient.
     */
    final int firLength = 6;
    double[] prevInput = new double[frameSize];
    double[] filtered = new double[frameSize];
    double[] real = new double[frameSize];
    double[] imag = new double[frameSize];
    double[] prevReal = new double[frameSize];
    double[] prevImag = new double[frameSize];
    double[] filteredReal = new double[frameSize];
    double[] filteredImag = new double[frameSize];
    double[] phaseDiff = new double[frameSize];
    double[] prevPhaseDiff = new double[frameSize];
    double[] smoothed = new double[frameSize];
    double[] prevSmoothed = new double[frameSize];
    double[] power = new double[frameSize];
    double[] prevPower = new double[frameSize];
    double angularStep;
    int[] matchCounts = new int[frameSize];
    int[] prevMatchCounts = new int[frameSize];
    double[] lowpassCoeffs = {5.0024965555067530E-5, 2.2709494170177453E-4, 6.9392391356281330E-4, 1.7000604528131236E-3, 3.5824107785740675E-3, 6.7319580988803680E-3, 1.1527188389255432E-2, 1.8239853836729165E-2, 2.6930484646901936E-2, 3.7359930068795720E-2, 4.8945710939661730E-2, 6.0785753884986500E-2, 7.1757512068017930E-2, 8.0680944302117840E-2, 8.6514924338530220E-2, 8.8544448747832680E-2, 8.6514924338530220E-2, 8.0680944302117840E-2, 7.1757512068017930E-2, 6.0785753884986500E-2, 4.8945710939661730E-2, 3.7359930068795720E-2, 2.6930484646901936E-2, 1.8239853836729165E-2, 1.1527188389255432E-2, 6.7319580988803680E-3, 3.5824107785740675E-3, 1.7000604528131236E-3, 6.9392391356281330E-4, 2.2709494170177453E-4, 5.0024965555067530E-5};
    /**
     * Order again: 31 taps are used, one per coefficient.
     */
    final int lowpassLength = 30;
    //State= 1: Buscar sonido
    //State= 0: Buscar bits
    //State> 1: Espera tras una deteccion
    double toleranceA = 0.03;
    double toleranceB = 0.02;
    double toleranceC = 0.03;
    final int binCount = UltrasoundConfig.binCountConfig;;
    final int bitWindow = UltrasoundConfig.windowB;//Tamaño de la ventana para bits
    final int signalWindow = UltrasoundConfig.windowA;
    final int hopSize = UltrasoundConfig.hopSizeConfig;
    double centerFreq;
    double startFreq0;
    double endFreq0;
    double startFreq1;
    double endFreq1;
    double startFreq2;
    double endFreq2;
    float energyA;
    float energyB;
    float level;
    int state;
    int zeroCount;
    double[] targetFreqsA = new double[binCount];
    double[] targetFreqsB = new double[bitWindow];
    double[] targetFreqsC = new double[signalWindow];

    public UltrasoundReceiver() {
        DeviceInfo.logIfEnabled("Listener US", "Constructor vacio");
        initState = 0;
        recordState = 0;
        state = 1;
        lowEnergies = new double[256];
        highEnergies = new double[256];
    }

    public UltrasoundReceiver(int deviceMode) {
        DeviceInfo.logIfEnabled("Listener US", "Constructor con parametro");
        initState = 0;
        recordState = 0;
        state = 1;
        lowEnergies = new double[256];
        highEnergies = new double[256];

        // Mode 0 uses the band around 10850 Hz; 1, 2 and any other value use the band around 17850
        // Hz. angularStep is the center's phase advance per sample, e.g. 2π·17850/44100 ≈ 2.543
        // rad.
        switch (deviceMode) {
            case 0:
            	DeviceInfo.logIfEnabled("Listener US", "Caso Radio");
                startFreq0 = UltrasoundConfig.freqTone12;
                endFreq0 = UltrasoundConfig.freqTone13;
                startFreq1 = UltrasoundConfig.freqTone8;
                endFreq1 = UltrasoundConfig.freqTone9;
                startFreq2 = UltrasoundConfig.freqTone10;
                endFreq2 = UltrasoundConfig.freqTone11;
                centerFreq = UltrasoundConfig.freqTone14;
                //Calculando freq angular= 2.*PI.*freq/Fs
                angularStep = 2. * Math.PI * centerFreq / 44100.0;
                break;
            case 1:
            case 2:
            	DeviceInfo.logIfEnabled("Listener US", "Caso TV y otros");
                startFreq0 = UltrasoundConfig.freqTone5;
                endFreq0 = UltrasoundConfig.freqTone6;
                startFreq1 = UltrasoundConfig.freqTone1;
                endFreq1 = UltrasoundConfig.freqTone2;
                startFreq2 = UltrasoundConfig.freqTone3;
                endFreq2 = UltrasoundConfig.freqTone4;
                centerFreq = UltrasoundConfig.freqTone7;
                //Calculando freq angular= 2.*PI.*freq/Fs
                angularStep = 2. * Math.PI * centerFreq / 44100.0;
                break;
            default:
            	DeviceInfo.logIfEnabled("Listener US", "Caso default");
                startFreq0 = UltrasoundConfig.freqTone5;
                endFreq0 = UltrasoundConfig.freqTone6;
                startFreq1 = UltrasoundConfig.freqTone1;
                endFreq1 = UltrasoundConfig.freqTone2;
                startFreq2 = UltrasoundConfig.freqTone3;
                endFreq2 = UltrasoundConfig.freqTone4;
                centerFreq = UltrasoundConfig.freqTone7;
                angularStep = 2. * Math.PI * centerFreq / 44100.0;
                break;
        }
    }

    public void configure() {
        // initState makes this one-shot, so the AudioRecord is built and the frequencies are
        // rescaled only once.
        if (initState == 0) {
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
            encoding = AudioFormat.ENCODING_PCM_16BIT;
            // This must match the 44100.0 used for angularStep. recordBufferSize is in bytes: 8192
            // bytes hold 4096 samples, two frames.
            sampleRate = 44100;
            audioSource = 3;
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, recordBufferSize);
            pcmBuffer = new short[frameSize];
            signal = new double[frameSize];
            rescaleFrequencies();
            //seteo los valores por defecto
            energyA = 0;
            energyB = 0;
            zeroCount = 0;
            for (int i = 0; i < binCount; i++) {
                // Linear ramp with both ends included: entry 0 is the start and entry n-1 the end,
                // so for 128 entries the step is (end-start)/127.
                targetFreqsA[i] = startFreq0 + ((endFreq0 - startFreq0) * i) / (binCount - 1);
            }
            for (int i = 0; i < bitWindow; i++) {
                targetFreqsB[i] = startFreq1 + ((endFreq1 - startFreq1) * i) / (bitWindow - 1);
            }
            for (int i = 0; i < signalWindow; i++) {
                targetFreqsC[i] = startFreq2 + ((endFreq2 - startFreq2) * i) / (signalWindow - 1);
            }
            initState = 1;
        }
    }

    public void startRecording() {
        // The recordState guard makes repeated calls no-ops; the priority applies to the calling
        // thread.
        if (recordState == 0) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            recorder.startRecording();
            recordState = 1;
        }
    }

    public void stopRecording() {
        if (recordState == 1) {
            recorder.stop();
            recordState = 0;
        }
    }

    public float readFrame() {
        level = 0;
        //Leo el buffer de audio
        recorder.read(pcmBuffer, 0, frameSize);
        //trae las muestras
        normalizeSamples();
        // 1 only when at least one bit was recorded in this frame, otherwise 0.
        level = processFrame(signal, frameSize);
        return level;
    }

    void normalizeSamples() {
        for (int i = 0; i < frameSize; i++) {
            // Scales 16-bit PCM into [-1, 1).
            signal[i] = (pcmBuffer[i] / 32768.0);
        }
    }

    public void resetBuffers() {
        for (int i = 0; i < frameSize; i++) {
            prevSmoothed[i] = 0;
            prevPower[i] = 0;
            prevMatchCounts[i] = 0;
            prevPhaseDiff[i] = 0;
            prevReal[i] = 0;
            prevImag[i] = 0;
            prevInput[i] = 0;
            smoothed[i] = 0;
            power[i] = 0;
            matchCounts[i] = 0;
            phaseDiff[i] = 0;
            real[i] = 0;
            imag[i] = 0;
        }
        //Limpio el buffer  de audio
        recorder.read(pcmBuffer, 0, frameSize);
    }

    int processFrame(double[] buf, int frameSize) {
        int i, j;
        int posicion = 0, signalFound = 0;
        double[] signal = buf;

        // Keeps bitCount a valid index into the 256-entry bit arrays before anything is written.
        if (bitCount > 100 || bitCount < 0) {
            bitCount = 0;
        }

        // The filters below accumulate with +=, so these buffers must be cleared every frame.
        for (i = 0; i < frameSize; i++) {
            filtered[i] = 0.0;
            //Mezcla a la frecuencia central
            real[i] = 0.0;
            imag[i] = 0.0;
            //Filtro
            filteredReal[i] = 0.0;
            filteredImag[i] = 0.0;
        }

        // The first firLength outputs need earlier input. For i=0, taps 0..5 use
        // prevInput[2042..2047] and tap 6 uses signal[0].
        for (i = 0; i < firLength; i++) {
            for (j = 0; j < firLength - i; j++) {
                filtered[i] += prevInput[frameSize - firLength + i + j] * firCoeffs[j];
            }
            for (j = 0; j <= i; j++) {
                filtered[i] += signal[j] * firCoeffs[firLength - i + j];
            }
        }

        // Steady state: output i uses signal[i-6..i].
        for (i = firLength; i < frameSize; i++) {
            for (j = 0; j <= firLength; j++) {
                filtered[i] += signal[i - firLength + j] * firCoeffs[j];
            }
        }

        //Compute mixed signal (in real and imaginary parts)
        int f;
        // phase is a field and keeps running between frames, so the oscillator stays continuous
        // across frame boundaries.
        for (f = 0; f < frameSize; f++) {
            real[f] = filtered[f] * Math.cos(phase);
            imag[f] = -filtered[f] * Math.sin(phase);
            phase = phase + angularStep;
        }

        //Apply lowpass Filter (30th order) for real & imaginary
        for (i = 0; i < lowpassLength; i++) {
            for (j = 0; j < lowpassLength - i; j++) {
                filteredReal[i] += prevReal[frameSize - lowpassLength + i + j] * lowpassCoeffs[j];
                filteredImag[i] += prevImag[frameSize - lowpassLength + i + j] * lowpassCoeffs[j];
            }
            for (j = 0; j <= i; j++) {
                filteredReal[i] += real[j] * lowpassCoeffs[lowpassLength - i + j];
                filteredImag[i] += imag[j] * lowpassCoeffs[lowpassLength - i + j];
            }
        }

        for (i = lowpassLength; i < frameSize; i++) {
            for (j = 0; j <= lowpassLength; j++) {
                filteredReal[i] += real[i - lowpassLength + j] * lowpassCoeffs[j];
                filteredImag[i] += imag[i - lowpassLength + j] * lowpassCoeffs[j];
            }
        }

        //Phase detect
        matchCounts[0] = -1;
        smoothed[0] = 0;
        for (i = 1; i < frameSize; i++) {
            power[i] = filteredReal[i] * filteredReal[i] + filteredImag[i] * filteredImag[i];
            //Diferencia de fase
            phaseDiff[i] = (filteredImag[i] * filteredReal[i - 1] - filteredImag[i - 1] * filteredReal[i]) / (filteredReal[i] * filteredReal[i] + filteredImag[i] * filteredImag[i]);
            smoothed[i] = 0;
            matchCounts[i] = -1;
        }

        //Filtro promedio de 10 muestras sobre la diferencia de fase
        for (i = 0; i < 10; i++) {
            for (j = 0; j < 10 - i; j++) {
                smoothed[i] += prevPhaseDiff[frameSize - 10 + i + j * 1];
            }
            for (j = 0; j <= i; j++) {
                smoothed[i] += phaseDiff[j * 1];
            }
            smoothed[i] /= 10;
        }
        for (i = 10; i < frameSize; i++) {
            for (j = 0; j <= 10; j++) {
                smoothed[i] += phaseDiff[i - 10 + j * 1];
            }
            smoothed[i] /= 10;
        }

        //Correlacion con la rampa de frecuencias de cabecera, cada 3 muestras
        if (state == 1) {
            // Each scored position i is the last sample of a binCount-long window, compared with
            // targetFreqsA on every second sample (128 checks for 256). Positions below binCount-1
            // reach back into prevSmoothed.
            for (i = 0; i < binCount - 1; i = i + 3) {
                int count = 0;
                for (j = 0; j < binCount - 1 - i; j = j + 2) {
                    if ((prevSmoothed[frameSize - binCount + 1 + i + j] > (targetFreqsA[j] - toleranceB))
                            && (prevSmoothed[frameSize - binCount + 1 + i + j] < (targetFreqsA[j] + toleranceB))) {
                        count++;
                    }
                }
                for (j = 0; j <= i; j = j + 2) {
                    if ((smoothed[j] > targetFreqsA[binCount - 1 - i + j] - toleranceB)
                            && (smoothed[j] < targetFreqsA[binCount - 1 - i + j] + toleranceB)) {
                        count++;
                    }
                }
                matchCounts[i] = count;
            }

            for (i = binCount - 1; i < frameSize; i = i + 3) {
                int count = 0;
                for (j = 0; j <= binCount - 1; j = j + 2) {
                    if ((smoothed[i - binCount + 1 + j] > (targetFreqsA[j] - toleranceB))
                            && (smoothed[i - binCount + 1 + j] < (targetFreqsA[j] + toleranceB))) {
                        count++;
                    }
                }
                matchCounts[i] = count;
            }

            // With binCount 256 this is 256*200/1024 = 50 of the 128 checks.
            int threshold = binCount * 200 / 1024;
            boolean bucle = true;
            // consecutiveHits is a field, so a run can continue from the previous frame. A header
            // is taken when a run of more than 10 scored hits ends.
            for (i = 0; i < frameSize && bucle == true; i++) {
                if (matchCounts[i] >= threshold) {
                    consecutiveHits++;
                }
                if (matchCounts[i] < threshold && matchCounts[i] != -1) {
                    if (consecutiveHits > 10) {
                        //donde cae el maximo de la deteccion del audio
                        float maxValue = 0;
                        // Hits lie three samples apart, so the run spans consecutiveHits*3
                        // samples; negative j reads prevMatchCounts. posicion becomes the
                        // best-matching window end, negative if it lies in the previous frame.
                        for (j = i - (consecutiveHits * 3); j < i; j++) {
                            if (j < 0) {
                                if (prevMatchCounts[frameSize + j] > maxValue) {
                                    maxValue = prevMatchCounts[frameSize + j];
                                    posicion = j;
                                }
                            }
                            if (j >= 0) {
                                if (matchCounts[j] > maxValue) {
                                    maxValue = matchCounts[j];
                                    posicion = j;
                                }
                            }
                        }
                        // Switching to 0 here lets the bit reader below start in this same frame.
                        state = 0;
                        bitCount = 0;
                        bucle = false;
                    }
                    consecutiveHits = 0;
                }
            }
            // Bits start hopSize samples after the header's best-matching end. This is written on
            // every search frame but only used once state is 0.
            frameStart = hopSize + posicion;
        }

        if (state == 0) {
            // Each bit is a bitWindow window followed by a hopSize gap. With 128 and 128 that is
            // one bit every 256 samples, so 96 bits span 24576 samples, twelve frames.
            while (frameStart < (frameSize - bitWindow)) {
                double avg = 0.0;
                energyA = 0.0f;
                energyB = 0.0f;
                // A negative start begins the window in the previous frame: -frameStart samples
                // come from the prev* arrays and the rest from this frame.
                if (frameStart < 0) {
                    for (i = 0; i < (-frameStart); i++) {
                        if ((prevSmoothed[frameStart + frameSize + i] > (targetFreqsB[i] - toleranceC)) && (prevSmoothed[frameStart + frameSize + i] < targetFreqsB[i] + toleranceC)) {
                            energyA += prevPower[frameStart + frameSize + i];
                        }

                        if ((prevSmoothed[frameStart + frameSize + i] > (targetFreqsC[i] - toleranceA)) && (prevSmoothed[frameStart + frameSize + i] < targetFreqsC[i] + toleranceA)) {
                            energyB += prevPower[frameStart + frameSize + i];
                        }
                        avg += prevSmoothed[frameStart + frameSize + i];
                    }
                    for (i = 0; i < (bitWindow + frameStart); i++) {
                        if ((smoothed[i] > (targetFreqsB[i - frameStart] - toleranceC)) && (smoothed[i] < (targetFreqsB[i - frameStart] + toleranceC))) {
                            energyA += power[i];
                        }
                        if (smoothed[i] > (targetFreqsC[i - frameStart] - toleranceA) && (smoothed[i] < (targetFreqsC[i - frameStart] + toleranceA))) {
                            energyB += power[i];
                        }
                        avg += smoothed[i];
                    }
                }

                if (frameStart >= 0 && frameStart < (frameSize - bitWindow)) {
                    for (i = 0; i < bitWindow; i++) {
                        if ((smoothed[frameStart + i] > targetFreqsB[i] - toleranceC) && (smoothed[frameStart + i] < targetFreqsB[i] + toleranceC)) {
                            energyA += power[frameStart + i];
                        }
                        if ((smoothed[frameStart + i] > targetFreqsC[i] - toleranceA) && (smoothed[frameStart + i] < targetFreqsC[i] + toleranceA)) {
                            energyB += power[frameStart + i];
                        }
                        avg += smoothed[frameStart + i];
                    }
                }

                // '1' when more power falls on the targetFreqsB ramp than on targetFreqsC. energyB
                // goes to lowEnergies and energyA to highEnergies, and both are kept for decoding.
                if (energyA > energyB && frameStart < (frameSize - bitWindow)) {
                    lowEnergies[bitCount] = energyB; //Low
                    highEnergies[bitCount] = energyA; //High
                    bitChars[bitCount] = '1';
                    bitCount++;
                    signalFound = 1;
                }
                if (energyA <= energyB && frameStart < (frameSize - bitWindow)) {
                    lowEnergies[bitCount] = energyB; //Low
                    highEnergies[bitCount] = energyA; //High
                    bitChars[bitCount] = '0';
                    bitCount++;
                    signalFound = 1;
                }
                // Moving frameStart past the frame ends the loop once 96 bits are in.
                if (bitCount >= 96) {
                    frameStart = 2 * frameSize;
                }
                frameStart += bitWindow + hopSize;
            }
            // A window that did not fit before the frame end carries over as a negative start. For
            // example, 1920 becomes -128, and the next frame reads all 128 samples from the prev*
            // copies.
            frameStart = frameStart - frameSize;
            if (bitCount >= 96) {
                // 20 starts a pause. With the decrement below, 18 frames are skipped (states 19 to
                // 2), about 0.84 s at 2048 samples and 44100 Hz, before the header search resumes.
                // bitCount stays 96 until the next header.
                state = 20;
            }
        }

        // This must stay last: the filters, the averaging, the header search and the bit windows
        // of the next frame all read the tail of these copies.
        for (i = 0; i < frameSize; i++) {
            prevInput[i] = buf[i];
            prevReal[i] = real[i];
            prevImag[i] = imag[i];
            prevMatchCounts[i] = matchCounts[i];
            prevSmoothed[i] = smoothed[i];
            prevPhaseDiff[i] = phaseDiff[i];
            prevPower[i] = power[i];
        }
        if (state > 1) {
            state--;  // Delay
        }
        return signalFound;
    }

    /**
     * Puts the tone edges in the same units as smoothed: offset from centerFreq divided by 7100.
     * Example: 18100 Hz with center 17850 gives 250/7100 ≈ 0.0352. This is not idempotent, so it
     * must run exactly once and before the ramps are built, which configure() ensures.
     */
    void rescaleFrequencies() {
        startFreq0 = (startFreq0 - centerFreq) / 7100.0;
        endFreq0 = (endFreq0 - centerFreq) / 7100.0;
        startFreq2 = (startFreq2 - centerFreq) / 7100.0;
        endFreq2 = (endFreq2 - centerFreq) / 7100.0;
        startFreq1 = (startFreq1 - centerFreq) / 7100.0;
        endFreq1 = (endFreq1 - centerFreq) / 7100.0;
    }
}
