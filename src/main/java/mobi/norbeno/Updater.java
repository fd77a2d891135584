/*
 * Carries one location fix onto the handler's thread. There it shows the speed in km/h, finds the
 * nearest speed-limit point, and sets the info text and any sound from that point's distance and
 * limit. Locator calls update, and run does the work once the Handler executes it.
 */
package mobi.norbeno;

import android.location.Location;
import android.widget.TextView;

public class Updater implements Runnable {
    private Location location;

    private Updater(Location location) {
        this.location = location;
    }

    @Override
    public void run() {
        TextView speedBox = (TextView) MainActivity.getInstance().findViewById(R.id.speedBox);
        if ((location != null) && (location.hasSpeed())) {
            // Location speed is in metres per second, and times 3.6 gives km/h, so 10 m/s shows as
            // 36.
            float speed = 3.6f * location.getSpeed();
            speedBox.setText(String.valueOf((int) speed));

            // Find the nearest point
            Point point = null;
            // With an empty list, distance stays at Double.MAX_VALUE, so no later branch reads the
            // null point.
            double distance = Double.MAX_VALUE;
            for (Point p : Paranoid.getInstance().getPoints().getPoints()) {
                double d = p.getDistance(location);
                if (((point == null) || (d < distance))) {
                    point = p;
                    distance = d;
                }
            }

            Double lastDistance = Paranoid.getInstance().setLastDistance(distance);
            boolean approaching = ((lastDistance != null) && (distance < lastDistance));
            // When the distance shrank since the last fix, every radius grows by half; for
            // example, 200 m becomes 300 m.
            float dilatation = approaching ? 1.5f : 1.0f;

            if (distance < 200 * dilatation) {
                TextView infoBox = (TextView) MainActivity.getInstance().findViewById(R.id.infoBox);
                infoBox.setText(point + "\nMax speed: " + point.getMaxSpeed() + " km/h\nDistance: "
                        + Math.round(distance) + " m");
            } else {
                MainActivity.getInstance().setDefaultInfoText();
            }

            // The first matching branch wins, and tighter radii allow smaller margins. Take a 50
            // km/h limit with no approach: 56 km/h alarms at 60 m but only warns at 90 m. The
            // warning needs just over 25 km/h within 100 m.
            if ((distance < 70 * dilatation) && (speed > (point.getMaxSpeed() + 5))) {
                Paranoid.getInstance().alert();
            } else if ((distance < 120 * dilatation) && (speed > (point.getMaxSpeed() + 10))) {
                Paranoid.getInstance().alert();
            } else if ((distance < 200 * dilatation) && (speed > (point.getMaxSpeed() + 20))) {
                Paranoid.getInstance().alert();
            } else if ((distance < 100 * dilatation) && (speed > (point.getMaxSpeed() / 2))) {
                Paranoid.getInstance().warn();
            }
        } else {
            MainActivity.getInstance().setDefaultSpeedText();
            MainActivity.getInstance().setDefaultInfoText();
        }
    }

    public static void update(Location location) {
        Updater updater = new Updater(location);
        Paranoid.getInstance().getHandler().post(updater);
    }
}
