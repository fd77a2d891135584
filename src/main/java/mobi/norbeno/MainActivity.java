/*
 * Shows the single screen: a play/pause image, an info box, a speed box and an Exit menu entry.
 * Creating it starts tracking through Paranoid when tracking is idle. Tapping the image flips
 * Paranoid between running and paused, then redraws the image and info text. It keeps a static
 * reference to itself so that Paranoid and Updater can reach its views.
 */
package mobi.norbeno;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends Activity {
    private static final int MENU_SETTINGS = 7;

    private static final int MENU_EXIT = 9;

    /**
     * Set in onCreate and used by other classes to call findViewById, so it must be set before
     * location updates reach Updater or Paranoid pauses.
     */
    private static MainActivity activity;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        activity = this;
        setContentView(R.layout.relative);
        Paranoid.getInstance().onCreateActivity();
        ImageView toggleImage = (ImageView) getInstance().findViewById(R.id.toggle_image);
        toggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewParam) {
                Paranoid.getInstance().toggleState();
                updateImage();
                setDefaultInfoText();

            }
        });
        updateImage();
        setDefaultInfoText();
        setDefaultSpeedText();
    }

    private void updateImage() {
        ImageView toggleImage = (ImageView) getInstance().findViewById(R.id.toggle_image);
        // The image follows whether GPS updates are registered: pause while running, play while
        // paused.
        if (Locator.getInstance().isRunning()) {
            toggleImage.setImageResource(R.drawable.pause);
        } else {
            toggleImage.setImageResource(R.drawable.play);
        }

    }

    public static MainActivity getInstance() {
        return activity;
    }

    void setDefaultInfoText() {
        StringBuilder sb = new StringBuilder();
        sb.append("Speed Paranoid").append('\n');
        sb.append(Paranoid.getInstance().getPoints().getName()).append('\n');
        if (Paranoid.getInstance().getState() == Paranoid.STATE_RUNNING) {
            sb.append("Running...");
        } else {
            sb.append("Paused.");
        }
        TextView infoBox = (TextView) getInstance().findViewById(R.id.infoBox);
        infoBox.setText(sb.toString());
    }

    void setDefaultSpeedText() {
        TextView speedBox = (TextView) getInstance().findViewById(R.id.speedBox);
        speedBox.setText("...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_EXIT, 50, "Exit");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case MENU_EXIT:
            // FINISHED stops GPS updates before the activity closes, and a later onCreateActivity
            // restarts tracking from that state.
            Paranoid.getInstance().setState(Paranoid.STATE_FINISHED);
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
