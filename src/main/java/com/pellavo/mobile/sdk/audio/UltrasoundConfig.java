package com.pellavo.mobile.sdk.audio;

public class UltrasoundConfig {

	/**
	 * Sizes are in samples at 44100 Hz; the receiver copies them when it is constructed.
	 */
	static int windowA = 128;
	static int windowB = 128; // Bit windows
    static int hopSizeConfig = 128;
    static int binCountConfig = 256;
    static int minPeakCount = 5;
    
    /**
     * Tones 1 to 7 in Hz serve modes 1 and 2; tones 8 to 14 serve mode 0.
     */
    static double freqTone1 = 18100;
    static double freqTone2 = 18200;
    static double freqTone3 = 17600;
    static double freqTone4 = 17700;
    static double freqTone5 = 17500;
    static double freqTone6 = 18500;
    static double freqTone7 = 17850;

    static double freqTone8 = 11100.0;
    static double freqTone9 = 11200.0;
    static double freqTone10 = 10600.0;
    static double freqTone11 = 10700.0;
    static double freqTone12 = 10500.0;
    static double freqTone13 = 11500.0;
    static double freqTone14 = 10850.0;
    
}
