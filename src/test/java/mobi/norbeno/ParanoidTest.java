/*
 * Robolectric tests that boot the app from its manifest and drive it with GPS fixes. They check
 * the activity's text boxes, toggle icon, sounds and vibration, and also call Points, Point,
 * Locator and SoundManager directly. launch clears Locator's static instance, registers both raw
 * sounds with the media shadow and records every player created, then builds a resumed activity.
 * Tests then call fix, which posts a location a set distance north of the bridge and advances the
 * main looper one second.
 */
package mobi.norbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.util.DataSource;

/**
 * The app as Android joins it: Paranoid as the application, MainActivity as the launcher, GPS fixes
 * through the LocationManager to Locator and Updater.
 */
@RunWith(RobolectricTestRunner.class)
public class ParanoidTest {
    /** Gazela bridge in serbia.json, limit 60 km/h. */
    private static final double LAT = 44.8010;

    private static final double LON = 20.4450;

    /** Degrees of latitude in a metre, for Point.R. */
    private static final double METRE = 180 / (Math.PI * Point.R);

    /**
     * Info box text while tracking with no point shown; pausing replaces "Running..." with
     * "Paused.".
     */
    private static final String DEFAULT_INFO = "Speed Paranoid\nSerbia\nRunning...";

    /**
     * Filled in creation order by the create listener, so its size counts how many sounds have
     * started in a test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    private MainActivity activity;

    /**
     * Shadow of the activity's LocationManager: fix simulates locations through it, and
     * gpsRequests reads the requests still registered on it.
     */
    private ShadowLocationManager gps;

    @Before
    public void launch() throws Exception {
        // Each test is a new process: Locator must take this application's LocationManager.
        field(Locator.class, "locator").set(null, null);
        // Each raw sound gets a 5000 ms duration with no preparation delay; the data source key
        // must equal the one the app's player is given, or the shadow cannot find the media info.
        for (int sound : new int[] {R.raw.alarm, R.raw.warning}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://mobi.norbeno/" + sound),
                    new MediaInfo(5000, 0));
        }
        // Set before the activity is built, so players created during startup are recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken after the activity is set up, so this is the LocationManager that Locator
        // registered with once its static field was cleared.
        gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void startsFromManifestAndTracks() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Paranoid);
        assertEquals(6, Paranoid.getInstance().getPoints().getPoints().size());
        assertEquals(DEFAULT_INFO, text(R.id.infoBox));
        assertEquals("...", text(R.id.speedBox));
        assertEquals(R.drawable.pause, toggleImage());
        // One GPS request is live from startup, at a 750 ms interval.
        assertEquals(750, gpsRequests().get(0).getIntervalMillis());
    }

    @Test
    public void toggleImagePausesAndResumes() {
        // The first click removes the GPS request and shows the play icon; the second re-registers
        // exactly one request.
        activity.findViewById(R.id.toggle_image).performClick();
        assertTrue(gpsRequests().isEmpty());
        assertEquals(R.drawable.play, toggleImage());
        assertEquals("Speed Paranoid\nSerbia\nPaused.", text(R.id.infoBox));
        assertEquals("...", text(R.id.speedBox));

        activity.findViewById(R.id.toggle_image).performClick();
        assertEquals(1, gpsRequests().size());
        assertEquals(R.drawable.pause, toggleImage());
        assertEquals(DEFAULT_INFO, text(R.id.infoBox));
    }

    @Test
    public void showsSpeedInKmh() {
        // 10 m/s × 3.6 = 36 km/h, shown without decimals; 5 km away the bridge is not shown.
        fix(5000, 10);
        assertEquals("36", text(R.id.speedBox));
        assertEquals(DEFAULT_INFO, text(R.id.infoBox));
    }

    @Test
    public void showsNearestPointInRangeWhichGrowsWhileApproaching() {
        // At 10 m/s, 278 m is outside the distance at which the bridge is shown and 222 m is
        // inside it. No sound plays, because 36 km/h is under the 60 km/h limit.
        fix(278, 10);
        assertEquals(DEFAULT_INFO, text(R.id.infoBox));
        fix(222, 10);
        assertEquals("Gazela bridge, Belgrade\nMax speed: 60 km/h\nDistance: 222 m", text(R.id.infoBox));
        assertTrue(players.isEmpty());
    }

    @Test
    public void alarmSoundsAndVibratesOncePerSound() {
        // 20 m/s = 72 km/h, over 60, at 56 m: the alarm plays and the phone vibrates for 500 ms.
        // The next fix still over the limit creates no new player.
        fix(56, 20);
        assertEquals(1, players.size());
        assertEquals(R.raw.alarm, players.get(0).getSourceResId());
        assertEquals(500, shadowOf(vibrator()).getMilliseconds());

        fix(50, 20);
        assertEquals(1, players.size());

        // After five more seconds, the duration registered in launch, a fix at 25 m/s (90 km/h)
        // starts a second alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fix(150, 25);
        assertEquals(2, players.size());
        assertEquals(R.raw.alarm, players.get(1).getSourceResId());
    }

    @Test
    public void warningSoundsWithoutVibration() {
        // 12 m/s is 43.2 km/h, under the limit, yet at 89 m it gives the warning sound and no
        // vibration.
        fix(89, 12);
        assertEquals(1, players.size());
        assertEquals(R.raw.warning, players.get(0).getSourceResId());
        assertEquals(0, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void fixWithoutSpeedRestoresDefaults() {
        // At 150 m the bridge is shown; a following fix with no speed clears both boxes back to
        // their defaults.
        fix(150, 10);
        fix(150, -1);
        assertEquals("...", text(R.id.speedBox));
        assertEquals(DEFAULT_INFO, text(R.id.infoBox));
    }

    @Test
    public void exitStopsTrackingAndFinishes() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Exit", menu.getItem(0).getTitle().toString());
        // Selecting Exit stops tracking and finishes the activity; a freshly built activity starts
        // tracking again with one request.
        activity.onOptionsItemSelected(menu.getItem(0));
        assertTrue(gpsRequests().isEmpty());
        assertEquals("Speed Paranoid\nSerbia\nPaused.", text(R.id.infoBox));
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(DEFAULT_INFO, text(R.id.infoBox));
        assertEquals(1, gpsRequests().size());
    }

    @Test
    public void pointsReadAndWriteJson() throws Exception {
        // toString writes JSON that getInstance parses back, so a round trip gives the same
        // string.
        Points points = new Points("Test").add(new Point("A", 44.5, 20.5, 50)).add(new Point("B", 45, 21, 80));
        Points back = Points.getInstance(points.toString());
        assertEquals("Test", back.getName());
        assertEquals(80, back.getPoints().get(1).getMaxSpeed());
        assertEquals(points.toString(), back.toString());

        // Read from a UTF-8 stream so that non-ASCII names survive; a Point's toString is its
        // name.
        String json = "{\"name\": \"Čačak\", \"points\": [{\"name\": \"Ž\", \"lat\": 43.9, \"lon\": 20.3, \"maxSpeed\": 40}]}";
        Points read = Points.getInstance(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        assertEquals("Čačak", read.getName());
        assertEquals("Ž", read.getPoints().get(0).toString());
    }

    @Test
    public void distanceIsInMetres() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(44.81);
        location.setLongitude(20.4);
        // The two places differ only by 0.01 degrees of latitude, which must measure 1112 m to
        // within 1 m; a null location gives NaN, not an exception.
        assertEquals(1112, new Point("P", 44.8, 20.4, 50).getDistance(location), 1);
        assertTrue(Double.isNaN(new Point("P", 44.8, 20.4, 50).getDistance(null)));
    }

    @Test
    public void locatorControlsUpdates() {
        Locator locator = Locator.getInstance();
        // Arguments are the interval in ms and the minimum distance in metres. While tracking is
        // paused the new values register nothing and are used when tracking resumes.
        locator.setPrecision(2000, 10);
        assertEquals(2000, gpsRequests().get(0).getIntervalMillis());
        assertEquals(10, gpsRequests().get(0).getMinUpdateDistanceMeters(), 0);

        locator.toggle();
        locator.setPrecision(3000, 0);
        assertTrue(gpsRequests().isEmpty());
        locator.toggle();
        assertEquals(3000, gpsRequests().get(0).getIntervalMillis());

        fix(500, 10);
        assertEquals(LAT + 500 * METRE, locator.getLastKnownLocation().getLatitude(), 1e-9);
    }

    @Test
    public void soundManagerPlaysAtMusicVolume() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 6 out of the stream maximum gives the share expected as each playback's left
        // volume. Loop 0 plays once and -1 repeats without end.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        float share = 6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SoundManager sounds = new SoundManager();
        sounds.initSounds(activity);
        sounds.addSound(1, R.raw.alarm);
        sounds.playSound(1);
        sounds.playLoopedSound(1);
        // The SoundPool is private to SoundManager, so it is read by reflection to reach its
        // shadow.
        SoundPool pool = (SoundPool) field(SoundManager.class, "mSoundPool").get(sounds);
        List<Playback> plays = shadowOf(pool).getResourcePlaybacks(R.raw.alarm);
        assertEquals(2, plays.size());
        assertEquals(share, plays.get(0).leftVolume, 1e-6);
        assertEquals(0, plays.get(0).loop);
        assertEquals(-1, plays.get(1).loop);
    }

    /** A GPS fix metres north of Gazela bridge, speed in m/s (negative: none), then a second on. */
    private void fix(double metres, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // METRE turns metres into degrees of latitude, so the fix lies due north of the bridge at
        // the given distance.
        location.setLatitude(LAT + metres * METRE);
        location.setLongitude(LON);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A negative speed leaves the location without a speed, so hasSpeed() reports false.
        if (speed >= 0) {
            location.setSpeed(speed);
        }
        gps.simulateLocation(location);
        // Running the looper for one second delivers what the fix posted and moves the clock on,
        // so fixes in a row are one second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<LocationRequest> gpsRequests() {
        // Empty while tracking is stopped.
        return gps.getLocationRequests(LocationManager.GPS_PROVIDER);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int toggleImage() {
        // The resource the drawable came from tells the play and pause icons apart.
        return shadowOf(((ImageView) activity.findViewById(R.id.toggle_image)).getDrawable()).getCreatedFromResId();
    }

    private Vibrator vibrator() {
        return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * getDeclaredField finds private fields of that class only; static fields are then read or set
     * with a null target.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
