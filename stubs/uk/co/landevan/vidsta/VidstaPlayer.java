/* Stand-in for the Vidsta video player view (only its callbacks package is in the project's tree):
 * a FrameLayout around an android.widget.VideoView. setVideoSource() loads a video, start() and
 * pause() drive it, and the listeners registered are called: on start, on pause, when playback
 * completes, when the video is prepared (with its duration), and on a player error (what, extra).
 * No project code calls it yet besides the callback interfaces' parameter type. */
package uk.co.landevan.vidsta;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import uk.co.landevan.vidsta.callbacks.PlayerCallbacks;

public class VidstaPlayer extends FrameLayout {
    private final VideoView videoView;
    private Uri videoSource;
    private boolean prepared = false;
    private boolean playing = false;

    private PlayerCallbacks.PlayerEventListener onStarted;
    private PlayerCallbacks.PlayerActionListener onPaused;
    private PlayerCallbacks.PlayerNotifier onFinished;
    private PlayerCallbacks.PlayerIntCallback onPrepared;
    private PlayerCallbacks.TwoIntCallback onError;

    public VidstaPlayer(Context context) {
        this(context, null);
    }

    public VidstaPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VidstaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (onPrepared != null) {
                    onPrepared.onEvent(VidstaPlayer.this, videoView.getDuration());
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                playing = false;
                if (onFinished != null) {
                    onFinished.onEvent(VidstaPlayer.this);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                playing = false;
                if (onError != null) {
                    onError.onEvent(what, extra);
                }
                return true;
            }
        });
    }

    public void setVideoSource(String path) {
        setVideoSource(Uri.parse(path));
    }

    public void setVideoSource(Uri uri) {
        videoSource = uri;
        prepared = false;
        playing = false;
        videoView.setVideoURI(uri);
    }

    public Uri getVideoSource() {
        return videoSource;
    }

    public void start() {
        if (videoSource == null) {
            throw new IllegalStateException("No video source set");
        }
        videoView.start();
        playing = true;
        if (onStarted != null) {
            onStarted.onEvent(this);
        }
    }

    public void pause() {
        if (!playing) {
            return;
        }
        videoView.pause();
        playing = false;
        if (onPaused != null) {
            onPaused.onEvent(this);
        }
    }

    public void stop() {
        videoView.stopPlayback();
        playing = false;
        prepared = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void seekTo(int millis) {
        videoView.seekTo(millis);
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    public VideoView getVideoView() {
        return videoView;
    }

    public void setOnVideoStartedListener(PlayerCallbacks.PlayerEventListener listener) {
        onStarted = listener;
    }

    public void setOnVideoPausedListener(PlayerCallbacks.PlayerActionListener listener) {
        onPaused = listener;
    }

    public void setOnVideoFinishedListener(PlayerCallbacks.PlayerNotifier listener) {
        onFinished = listener;
    }

    public void setOnVideoPreparedListener(PlayerCallbacks.PlayerIntCallback listener) {
        onPrepared = listener;
    }

    public void setOnVideoErrorListener(PlayerCallbacks.TwoIntCallback listener) {
        onError = listener;
    }
}
