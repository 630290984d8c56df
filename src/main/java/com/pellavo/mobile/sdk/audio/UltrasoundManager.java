package com.pellavo.mobile.sdk.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UltrasoundManager {

    public final String tag = "UltraSound Manager";
    private boolean listening;
    private boolean busy;
    private Thread listenerThread = null;
    private List<DecodeListener> listeners = new ArrayList<DecodeListener>();
    private UltrasoundReceiver receiver;
    private ToneGenerator2 toneGenerator;
    private int sourceId;
    final BitModulator decoder = new BitModulator();
    private Runnable decodeTask;

    public UltrasoundManager() {
        sourceId = -1;
    }

    /**
     * Inicio el receiver para escuchar los ultrasounds
     *
     * @param asourceId Valor para saber cual es el recurso tipo TV o Radio y
     *                  saber las frecuencias a decodificar
     */
    public void startListening(int asourceId) {
        Log.e(tag, "######  :: Start Listening ultrasouds  ######");
        sourceId = asourceId;
        // Each call builds a new receiver for the given source. An exception from startThread,
        // such as the IllegalStateException AudioRecord throws when it cannot start, leaves
        // listening false.
        receiver = new UltrasoundReceiver(sourceId);
        toneGenerator = new ToneGenerator2();
        try {
            startThread();
            listening = true;
        } catch (Exception ex) {
            listening = false;
            Log.e("Error", "Error inesperado iniciando los ultrasounds");
        }
    }

    /**
     * Paro el receiver de escuchar los ultrasounds
     */
    public void stopListening() {
        Log.d(tag, "######  :: Stop  listening ultrasounds ######");
        if (listenerThread != null) {
            listenerThread.interrupt();
            listenerThread = null;
        }
        receiver.stopRecording();
        listening = false;
    }

    /**
     * Muestra si el receiver esta prendido o apagado
     */
    public boolean isListening() {
        return listening;
    }

    //Metodo para iniciar el ultrasound receiver en segundo plano
    private synchronized void startThread() throws IllegalStateException {
        Log.e(tag, "Entra en startThead");
        receiver.configure(); //Inicio configuracion del ultrasound
        toneGenerator.listener = receiver;
        // The worker calls this again; recordState makes that second call a no-op.
        receiver.startRecording(); //set record activo

        //Inicio el ultrasound decoder
        if (listenerThread == null || listenerThread.isInterrupted()) {
            // While the tone generator plays, no frames are read. running ends the loop after
            // 600000 ms, ten minutes, without a frame that yielded bits.
            listenerThread = new Thread(new Runnable() {
                boolean running = true;

                @Override
                public void run() {
                    listening = true;
                    receiver.startRecording(); //set record activo
                    long timeOut = System.currentTimeMillis();
                    while (!Thread.currentThread().isInterrupted() && running) {
                        if (!isBusy()) {
                            float energy = receiver.readFrame();
                            running = System.currentTimeMillis() - timeOut < 600000;
                            if (energy == 1.0f) {
                                timeOut = System.currentTimeMillis();
                                decodeTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Decodes only a complete 96-bit message. It runs
                                        // synchronously, so listeners are called on this worker
                                        // thread and reading waits for them.
                                        if (receiver.bitCount == 96) {
                                            StringBuffer stream = new StringBuffer();
                                            double enA[] = receiver.lowEnergies;
                                            double enB[] = receiver.highEnergies;
                                            BitBuffer bits = new BitBuffer();
                                            bits = decoder.decode(enA, enB, 96);
                                            // Only the first 48 decoded positions are delivered.
                                            if (bits.getPosition() >= 48) {
                                                for (int kk = 0; kk < 48; kk++) {
                                                    stream.append(bits.getBits()[kk]);
                                                }
                                                Log.i(tag, "Enviando notificacion de UltraSound Encontrado");
                                                notifyListeners(stream);
                                            }
                                        }
                                    }
                                };
                                decodeTask.run();
                            } // if (energy==1.0f)
                        }
                    } // while
                    // Only the timeout clears the field here; after an interrupt, stopListening
                    // has already cleared it.
                    if (!running) { //Interrumpio por el contador de tiempo
                        listenerThread = null;
                    }
                } //Cierre run
            });
            listenerThread.setName("LISTENER_ULTRASOUND");
            listenerThread.start();
        }

    }

    /**
     * Inicio el generador de tono para codificar el mensaje
     * y reproducirlo
     *
     * @param bits   Arreglo de bits del codigo
     * @param length Tamaño del codigo
     */
    public void decodeBuffer(final char[] bits, final int length) {
        receiver.stopRecording();
        // playing is set before the thread starts, so the listener loop stops reading at once.
        // resetBuffers then clears the filter history left from earlier audio.
        toneGenerator.playing = 1;
        receiver.resetBuffers();
        toneGenerator.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                BitBuffer buffer = new BitBuffer();
                buffer = decoder.encode(bits, length);
                toneGenerator.generate(buffer.getBits(), buffer.getPosition());
                toneGenerator.play();
            } //Cierre run 

        } //Cierre clase anonima
        ); //Cierra metodo

        toneGenerator.thread.start();
    }

    /**
     * Indica si el generador de tono esta reproduciendo
     */
    public boolean isBusy() {
        if (toneGenerator.playing == 1) {
            busy = true;
        } else {
            busy = false;
        }
        return busy;
    }

    //Agrego el listener de la clase donde se llame
    public synchronized void addListener(DecodeListener aListener) {
        this.listeners.add(aListener);
    }

    //Metodo de notificacion al listener
    protected void notifyListeners(StringBuffer stream) {
        DecodeEvent dataEvent = new DecodeEvent(this, stream);
        List<DecodeListener> targets;
        synchronized (this) {
            // The copy is taken under the lock, so listeners may be added during delivery and the
            // callbacks run without holding it.
            targets = (List<DecodeListener>) ((ArrayList<DecodeListener>) this.listeners).clone();
        }
        // walk through the listener list and pass the event to each listener
        for (DecodeListener target : targets) {
            target.onDecoded(dataEvent);
        }
    }

}
