/*
 * Application object that owns the app-wide state. That state is the speed-limit points loaded
 * from an asset at startup, the Handler that Updater posts to, and a state machine of init,
 * running, paused and finished. setState drives Locator and refreshes MainActivity's text,
 * toggleState swaps between running and paused, and onCreateActivity starts tracking from init or
 * finished. It also plays warning and alarm sounds one at a time. It keeps the previous
 * nearest-point distance so Updater can tell whether the device is approaching.
 */
package mobi.norbeno;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Vibrator;

import java.io.IOException;
import java.io.InputStream;

public class Paranoid extends Application {

    public static final int STATE_INIT = 0;

    public static final int STATE_RUNNING = 1;

    public static final int STATE_PAUSED = 2;

    public static final int STATE_FINISHED = 3;

    /**
     * Pointer to the application
     */
    private static Paranoid application = null;

    private Points points = null;

    private Handler handler;

    private boolean playing = false;

    private int state = STATE_INIT;

    private SharedPreferences preferences;

    private Double lastDistance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Paranoid.application = this;
        // Created on the thread that runs Application.onCreate, the main thread, so posted Updater
        // runs may touch views.
        handler = new Handler();
        preferences = getSharedPreferences("Paranoid", Context.MODE_PRIVATE);
        try {
            InputStream in = getApplicationContext().getAssets().open("serbia.json");
            // If the asset cannot be read, the exception is only printed and points stays null.
            this.points = Points.getInstance(in);
            in.close();
            System.out.println(points);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public static Paranoid getInstance() {
        return Paranoid.application;
    }

    public Handler getHandler() {
        return handler;
    }

    public Points getPoints() {
        return points;
    }

    void warn() {
        play(R.raw.warning, 0);
    }

    public void alert() {
        play(R.raw.alarm, 500);
    }

    public void play(int resourceId, long vibrate) {
        // While a sound is still playing, further calls are dropped rather than queued; the
        // completion listener releases the player and clears the flag.
        if (!playing) {
            playing = true;
            if (vibrate > 0) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(vibrate);
            }
            MediaPlayer player = MediaPlayer.create(this, resourceId);
            player.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                    Paranoid.this.playing = false;
                }
            });
            player.start();
        }
    }

    public void setState(int state) {
        // Only RUNNING, PAUSED and FINISHED are acted on; any other value, INIT included, leaves
        // state and GPS unchanged.
        if (state == STATE_RUNNING) {
            Locator.getInstance().setRunning(true);
            this.state = state;
        } else if (state == STATE_PAUSED) {
            Locator.getInstance().setRunning(false);
            // Paused and finished both write to MainActivity's views, so the activity must have
            // been created first.
            MainActivity.getInstance().setDefaultSpeedText();
            this.state = state;
        } else if (state == STATE_FINISHED) {
            Locator.getInstance().setRunning(false);
            this.state = state;
            MainActivity.getInstance().setDefaultSpeedText();
            MainActivity.getInstance().setDefaultInfoText();
        }
    }

    /**
     * Switches between running and paused.
     */
    void toggleState() {
        if (state == STATE_PAUSED) {
            setState(STATE_RUNNING);
        } else if (state == STATE_RUNNING) {
            setState(STATE_PAUSED);
        }
    }

    /**
     * Starts tracking unless already running or paused.
     */
    void onCreateActivity() {
        if ((state == STATE_INIT) || (state == STATE_FINISHED)) {
            setState(STATE_RUNNING);
        }
    }

    public int getState() {
        return state;
    }

    public Double getLastDistance() {
        return lastDistance;
    }

    public Double setLastDistance(Double distance) {
        Double last = lastDistance;
        this.lastDistance = distance;
        return last;
    }
}
