package com.pellavo.mobile.sdk.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

/** A burst heard by the microphone decoded into 48 bits, and a frame emitted. */
@RunWith(RobolectricTestRunner.class)
public class UltrasoundJobsTest {
    static final String OP4 = "010000010000000000000001000000000000001001110101";
    static final String WUL4 = "001000000111011101110101011011000011010001011111";

    private UltrasoundManager manager;

    @After
    public void tearDown() {
        if (manager != null) {
            manager.stopListening();
        }
        ShadowAudioRecord.clearSource();
    }

    private List<String> listen(int source, short[] pcm, long millis) throws InterruptedException {
        SoundSupport.hear(pcm);
        final List<String> decoded = new ArrayList<String>();
        manager = new UltrasoundManager();
        manager.addListener(new DecodeListener() {
            @Override
            public void onDecoded(DecodeEvent e) {
                synchronized (decoded) {
                    decoded.add(e.getData().toString());
                    decoded.notifyAll();
                }
            }
        });
        manager.startListening(source);
        assertTrue(manager.isListening());
        synchronized (decoded) {
            long end = System.currentTimeMillis() + millis;
            while (decoded.isEmpty() && System.currentTimeMillis() < end) {
                decoded.wait(100);
            }
        }
        return decoded;
    }

    @Test
    public void emittedFrameIsTheChirpBurstAndDecodesBackToItsBits() throws Exception {
        short[] pcm = SoundSupport.emit(WUL4);
        // header 256 + gap 128, 96 symbols of 128 + 128, tail 10240
        assertEquals(256 + 128 + 96 * 256 + 10240, pcm.length);
        List<String> decoded = listen(-1, pcm, 20000);
        assertEquals(1, decoded.size());
        assertEquals(WUL4, decoded.get(0));
    }

    @Test
    public void productFrameFromTheMicrophoneGivesItsFortyEightBits() throws Exception {
        List<String> decoded = listen(1, SoundSupport.emit(OP4), 20000);
        assertEquals(OP4, decoded.get(0));
        assertEquals(OP4.substring(40), Crc12.compute(decoded.get(0).substring(0, 40)));
    }

    @Test
    public void silenceAndTheRadioBandDecodeNothing() throws Exception {
        assertTrue(listen(-1, new short[44100], 3000).isEmpty());
        manager.stopListening();
        // the generator always uses the 17.5-18.5 kHz band; the radio receiver listens near 10.8 kHz
        assertTrue(listen(0, SoundSupport.emit(OP4), 3000).isEmpty());
    }
}
