/*
 * Runs Robolectric tests of MainActivity, its tutorial and help text, punch scoring, the local
 * results table, the share and rate actions, and the public static helpers. The static helpers are
 * shared with LeaderboardTest. They seed the local "records" table, launch the activity with an
 * accelerometer present, and feed sensor events that make or miss a punch. They also poll for
 * asynchronous results while draining the main looper, and open the next started activity. launch
 * must come before accelerate or punch, and the fab is clicked before each punch so that the
 * sensor events are measured.
 */
package ru.raltenex.upper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.parse.Parse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import ru.raltenex.uppercut.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Parse keeps its state in statics, and every test's Application initializes it again. */
    @After
    public void resetParse() throws Exception {
        // destroy is not public, so reflection is needed, and invoke(null) calls it as a static
        // method.
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    static SharedPreferences settings() {
        // This uses the same preferences file as MainActivity, so tests read and write exactly
        // what the activity persists.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    static void addRecord(int points) {
        ContentValues values = new ContentValues();
        // The fixed date is the text the results table must show.
        values.put(DatabaseHelper.DATE_RECORD, "01-02-26 10:00");
        values.put(DatabaseHelper.POINT_QTY, points);
        // The row goes straight into the table, so no punch is needed to set a local best.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("records", null, values);
    }

    static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager starts with no sensors, so the accelerometer is added before
        // setup() runs the activity's lifecycle, when the activity looks it up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return controller.setup().get();
    }

    static void accelerate(MainActivity activity, float z) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Only the z axis is set. The event reaches whatever listeners the activity registered.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, z}).build());
    }

    /** A dip of -18 m/s² after the filter, then a swing back: score 540. */
    static void punch(MainActivity activity) {
        accelerate(activity, -20);
        accelerate(activity, 0);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop polls up to 200 times at 50 ms each, about 10 s. Idling the main looper runs
        // callbacks posted by background work so the condition can become true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout this fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    static <T> T started(Class<T> expected) {
        // This consumes the next started intent, so each intent can be checked only once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The raw Class cast lets buildActivity take a generic type, and the intent is passed so
        // the new activity sees the extras it was started with.
        return (T) Robolectric.buildActivity((Class) expected, next).setup().get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsTutorialUntilItsOkIsPressed() {
        MainActivity activity = launch();
        Dialog tutor = ShadowDialog.getLatestDialog();
        assertTrue(tutor.isShowing());
        // The ad banner is expected to be visible behind the tutorial.
        assertTrue(activity.findViewById(R.id.adView).isShown());
        tutor.findViewById(R.id.buttonOkTutor).performClick();
        assertFalse(tutor.isShowing());

        launch();
        // A second launch opens no new dialog, because the earlier OK press has been remembered.
        assertEquals(tutor, ShadowDialog.getLatestDialog());

        shadowOf(activity).clickMenuItem(R.id.action_help);
        // The help menu item shows the tutorial again as a new dialog.
        assertNotSame(tutor, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void punchShowsAndStoresScoreAndNoPunchAsksAgain() throws Exception {
        MainActivity activity = launch();
        TextView result = activity.findViewById(R.id.textViewResult);
        TextView help = activity.findViewById(R.id.textViewHelp);
        activity.findViewById(R.id.fab).performClick();
        // Clicking the fab resets the shown result to "0000" and prompts for a punch.
        assertEquals("0000", result.getText().toString());
        assertEquals(activity.getString(R.string.stringMakeUpper), help.getText().toString());
        punch(activity);
        // The score appears asynchronously, so the test polls for it before checking that it was
        // stored.
        waitFor(() -> result.getText().toString().equals("540"));
        assertEquals(540, Utils.maxPointQty(new DatabaseHelper(activity)));
        assertEquals(activity.getString(R.string.stringPushButton), help.getText().toString());

        activity.findViewById(R.id.fab).performClick();
        // After 5.1 s with no punch, a flat reading is expected to bring the "again" toast and the
        // push-button prompt back.
        Thread.sleep(5100);
        accelerate(activity, 0);
        assertEquals(activity.getString(R.string.stringAgain), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.stringPushButton), help.getText().toString());
    }

    @Test
    public void weakDipGivesNoScore() {
        MainActivity activity = launch();
        activity.findViewById(R.id.fab).performClick();
        // A dip to -12 is weaker than the -20 in punch, and is expected to score nothing.
        accelerate(activity, -12);
        accelerate(activity, 0);
        // Draining the looper lets any posted save run before the table is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Utils.maxPointQty(new DatabaseHelper(activity)));
    }

    @Test
    public void helpTextHidesAfterFourthPressOnNextLaunchToo() {
        MainActivity activity = launch();
        View fab = activity.findViewById(R.id.fab);
        // The help text stays visible through three presses and hides on the fourth.
        for (int i = 0; i < 3; i++) fab.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewHelp).getVisibility());
        fab.performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewHelp).getVisibility());
        // A fresh launch keeps it hidden, so the press count must persist across launches.
        assertEquals(View.INVISIBLE, launch().findViewById(R.id.textViewHelp).getVisibility());
    }

    @Test
    public void myResultsListsTwentyBestHighestFirstAndBackReturns() {
        // These records have scores of 10, 20, up to 250.
        for (int i = 1; i <= 25; i++) addRecord(i * 10);
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_myresult);
        TableRecordActivity records = started(TableRecordActivity.class);
        TableLayout table = records.findViewById(R.id.record_table);
        // Only the best 20 of the 25 are listed, highest first, so row 0 holds 250 and row 19
        // holds 250 − 19·10 = 60.
        assertEquals(20, table.getChildCount());
        assertEquals("250", text(table.getChildAt(0), R.id.point_qty));
        assertEquals("01-02-26 10:00", text(table.getChildAt(0), R.id.date_record));
        assertEquals("60", text(table.getChildAt(19), R.id.point_qty));

        // The toolbar's ImageButton is its navigation button, and clicking it is expected to
        // finish the activity.
        for (View child : records.findViewById(R.id.toolbar).getTouchables()) {
            if (child instanceof ImageButton) child.performClick();
        }
        assertTrue(records.isFinishing());
    }

    @Test
    public void shareCarriesBestScoreAndRateOpensMarket() {
        addRecord(456);
        addRecord(123);
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with the best score, 456, not the later and lower 123.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                activity.getString(R.string.stringMyRecord) + " 456 " + activity.getString(R.string.stringPoint)));

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=ru.raltenex.uppercut", rate.getDataString());
    }

    @Test
    public void publicCalls() {
        // round(2.345, 2) is expected to give 2.35, and a negative number of places throws.
        assertEquals(2.35, MainActivity.round(2.345, 2), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> MainActivity.round(1, -1));
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // An empty table gives a best of 0.
        assertEquals(0, Utils.maxPointQty(helper));
        addRecord(77);
        assertEquals(77, Utils.maxPointQty(helper));
        // An upgrade is expected to empty the records table, so the best falls back to 0.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertEquals(0, Utils.maxPointQty(helper));
    }
}
