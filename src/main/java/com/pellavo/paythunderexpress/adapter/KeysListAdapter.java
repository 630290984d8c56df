/*
 * Backs a list of keys, each shown with its name and its code, where the code is used as the URL
 * of a sound file. Tapping a row turns the code into a .wav file name inside the ultrasound
 * directory and then either plays the file already stored there or downloads it on a background
 * thread and plays it on the UI thread once the download finishes. playSound shows a dialog that
 * cannot be cancelled while a MediaPlayer plays the file, and the dialog's close button stops and
 * releases the player. The busy flag is cleared when a dialog opens and set again when it closes.
 */
package com.pellavo.paythunderexpress.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pellavo.paythunderexpress.ApplicationManager;
import com.pellavo.paythunderexpress.MyKeysActivity;
import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.model.KeysModel;
import com.pellavo.paythunderexpress.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class KeysListAdapter extends BaseAdapter {
    public final String className = KeysListAdapter.class.getName();
    /**
     * Set to false by playSound and back to true by the dialog's close button.
     */
    public boolean busy = false;
    private String storageDir;
    private ArrayList<KeysModel> keys;
    /**
     * Static, so every instance shares one context and each new adapter replaces it with its own
     * activity.
     */
    private static Context context;
    private KeyViewHolder holder;
    private LayoutInflater inflater = null;

    public KeysListAdapter(MyKeysActivity activity, ArrayList<KeysModel> keys) {
        this.keys = keys;
        this.context = activity;
        this.storageDir = context.getExternalFilesDir(null).getAbsolutePath();
        inflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setBusy(boolean _busy) {
        busy = _busy;
    }

    public class KeyViewHolder {
        TextView name;
        TextView code;
    }

    public int getCount() {
        return keys.size();
    }

    public Object getItem(int position) {
        return keys.get(position);
    }

    public long getItemId(int position) {
        return position;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ApplicationManager appMan = (ApplicationManager) (context.getApplicationContext());
        LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
        // A new row and holder are made on every call; convertView is not reused.
        holder = new KeyViewHolder();
        View vi = mInflater.inflate(R.layout.item_keys, null);
        holder.name = (TextView) vi.findViewById(R.id.nom_keys);
        holder.code = (TextView) vi.findViewById(R.id.code);


        if (keys.get(position) != null) {
            if (keys.get(position).getNom_key() != null) {
                holder.name.setText(keys.get(position).getNom_key());
                holder.name.setTextColor(Color.parseColor("#FF8F8F8F"));
            }
            // Unlike the name, the code keeps the layout's own text color.
            if (keys.get(position).getCode() != null) {
                holder.code.setText(keys.get(position).getCode());

            }

        }

        vi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The local sound file is named after the part of the code that follows its last '='
                String filename = keys.get(position).getCode().substring(keys.get(position).getCode().lastIndexOf("=") + 1) + ".wav";
                File file = null;

                try {
                    File mkdir = new File(AppUtils.getUltrasoundDir(context));
                    // mkdir creates only the last directory level, so this relies on the parent
                    // directory already existing.
                    if (!mkdir.exists()) {
                        new File(AppUtils.getUltrasoundDir(context)).mkdir();
                    }
                    file = new File(AppUtils.getUltrasoundDir(context) + "/" + filename);
                    // Canonical paths catch names such as "../x.wav" taken from the code, and the
                    // tap does nothing when the file would land outside the directory.
                    if (!isInsideDir(new File(AppUtils.getUltrasoundDir(context)), file)) {
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // A file that is already present is played without downloading it again.
                if (soundExists(file)) {
                    playSound(file);
                } else {
                    Log.e("URL_SOUND", keys.get(position).getCode());
                    downloadSound(keys.get(position).getCode(), file);
                }
            }
        });


        return vi;
    }

    private void downloadSound(final String url, final File file) {

        // Network access runs on a separate thread, and the result is handed back to the UI thread
        // before any dialog is shown.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                {
                    try {
                        URL urlx = new URL(url);
                        URLConnection cnx = urlx.openConnection();
                        cnx.connect();

                        int lenghtOfFile = cnx.getContentLength();

                        InputStream input = new BufferedInputStream(urlx.openStream());
                        OutputStream output = new FileOutputStream(file);

                        // Copies the body in chunks of 1024 bytes until read returns -1 at end of
                        // stream.
                        byte data[] = new byte[1024];

                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;

                            output.write(data, 0, count);
                        }
                        output.flush();

                        // closing streams
                        output.close();
                        input.close();

                        // The dialog can only be shown from the UI thread
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playSound(file);
                            }
                        });
                    } catch (Exception e) {
                        // Any failure deletes the partly written file, so a later tap downloads it
                        // again instead of finding it and trying to play it.
                        file.delete();
                    }
                }
            }
        });

        thread.start();
    }

    private void playSound(File file) {
        // Cleared as soon as the dialog opens; only the close button sets it again.
        setBusy(false);
        final MediaPlayer reproductor = new MediaPlayer();

        final android.support.v7.app.AlertDialog.Builder builder;
        final android.support.v7.app.AlertDialog dialog;
        builder = new android.support.v7.app.AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.key_sound, null);
        builder.setView(layout);
        // With cancelling turned off, back and outside taps do not dismiss the dialog, so the
        // close button is the only way to stop and release the player.
        builder.setCancelable(false);
        dialog = builder.create();

        Button close = (Button) layout.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops and then releases the player, after which it cannot be used again; each
                // tap on a key builds a new player.
                dialog.dismiss();
                setBusy(true);
                reproductor.stop();
                reproductor.release();

            }
        });


        dialog.getWindow().setBackgroundDrawableResource(R.drawable.background);
        dialog.show();

        try {
            reproductor.setDataSource(file.getPath());
            // prepare() runs synchronously, so a file that cannot be read throws IOException here
            // and only the stack trace is printed while the dialog stays open.
            reproductor.prepare();
            reproductor.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.e("URL-SOUND", "PREPARADO PARA REPRODUCIR");
                    mp.start();
                }
            });

            // Calling start() again on completion restarts the sound, so it keeps repeating until
            // the dialog is closed.
            reproductor.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.e("URL-SOUND", "SE HA TERMINADO DE REPRODUCIR");
                    mp.start();
                }
            });

            // Returning false marks the error as unhandled, which under MediaPlayer's contract
            // also triggers the completion listener.
            reproductor.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("URL-SOUND", "ERROR AL INTENTAR REPRODUCIR");
                    return false;
                }
            });


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean soundExists(File file) {
        return file.exists();
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling directory that shares the prefix from
            // matching, for example "/d/snd2/x.wav" does not start with "/d/snd/".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If a canonical path cannot be resolved the file is treated as outside, so the tap is
            // dropped.
            return false;
        }
    }
}
