/*
 * Turns a sharp movement of the phone along its z axis into a score. A press on the round button
 * arms a measurement. onSensorChanged then filters accelerometer readings and keeps the most
 * negative z motion below -12. Once z motion turns positive, it converts that peak to points,
 * counts them up on screen and stores them in the records table. Shared preferences hold the
 * player name, the remote GameScore object id, the press count and the tutorial flag.
 */
package ru.raltenex.upper;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.raltenex.uppercut.R;

public class MainActivity extends AppCompatActivity implements SensorEventListener{

    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_USERNAME = "userName";
    public static final String APP_PREFERENCES_OBJECTID = "objectId";
    public static final String APP_PREFERENCES_COUNTPRESSBUTTON = "countPress";
    public static final String APP_PREFERENCES_ISSHOWTUTOR = "isShowTutor";
    private static final String APP_PACKAGE_NAME = "ru.raltenex.uppercut";

    private SharedPreferences mSettings;
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mSqLiteDatabase;
    private AdView mAdView;

    private SensorManager mgr;
    private Sensor accelerometer;
    /**
     * Set by a button press and cleared by the 5 s timeout or after a score is recorded; sensor
     * events are ignored while it is false.
     */
    Boolean ready = false;
    /**
     * Becomes true once a peak has been recorded and z motion turns positive; the check further
     * down in the same event then records the score.
     */
    Boolean showResult = false;
    double MIN = 0.02;
    double MAX = 0.2;
    /**
     * Filter state kept across presses, updated only while a measurement is armed, and starting
     * from zeros on first launch.
     */
    private float[] gravity = new float[3];
    private float[] motion = new float[3];
    /**
     * Zero means no peak yet; otherwise it holds the most negative z motion below -12 since the
     * last press.
     */
    private float maxMotionZ = 0.0f;
    private Integer result = 0;
    private TextView textResult;
    /**
     * Scales by 10^places and rounds half up, e.g. round(3.14159, 2) gives 314.159, then 314, then
     * 3.14; a negative count throws, and places of 19 or more cast 10^places to Long.MAX_VALUE.
     */
    public static double round (double value, int places)
    {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
    private double ratio;
    private Date dateStart;
    private double bonus = 1;
    private TextView textViewHelp;
    // The counter of the count-up being shown; a press clears it, so an older count stops writing.
    private volatile Integer[] counting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // An absent tutorial key means the help dialog was never confirmed; its OK button writes
        // the key, and only its presence is checked.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        if(!mSettings.contains(APP_PREFERENCES_ISSHOWTUTOR)) {
            showDialogHelp();
        }

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Same file name and version as the DatabaseHelper constants; the first writable open
        // creates the records table, and the helper is closed in onDestroy.
        mDatabaseHelper = new DatabaseHelper(this, "upper.db", null, 1);
        mSqLiteDatabase = mDatabaseHelper.getWritableDatabase();

        final Animation animRotate = AnimationUtils.loadAnimation(this,
                R.anim.anim_rotate
        );
        mgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        textResult = (TextView) findViewById(R.id.textViewResult);
        textViewHelp = (TextView) findViewById(R.id.textViewHelp);
        // Help text hides once the button has been pressed more than three times, checked here at
        // launch and again in the click handler.
        if (mSettings.getInt(APP_PREFERENCES_COUNTPRESSBUTTON, 0) > 3) {
            textViewHelp.setVisibility(View.INVISIBLE);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageButton button = (ImageButton) findViewById(R.id.fab);
        button.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v) {
                // Each press restarts the 5 s timer, clears the previous peak and detaches any
                // running count-up, so a fresh measurement starts from 0000.
                dateStart = new Date();
                maxMotionZ = 0.0f;
                ready = true;
                showResult = false;
                counting = null;
                textResult.setText("0000");
                textViewHelp.setText(getResources().getString(R.string.stringMakeUpper));
                v.startAnimation(animRotate);

                SharedPreferences.Editor editor = mSettings.edit();
                editor.putInt(APP_PREFERENCES_COUNTPRESSBUTTON, mSettings.getInt(APP_PREFERENCES_COUNTPRESSBUTTON, 0) + 1);
                editor.apply();
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // read below sees the new count; on the fourth press it is 4 and the help text
                // hides.
                mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                if (mSettings.getInt(APP_PREFERENCES_COUNTPRESSBUTTON, 0) > 3) {
                    textViewHelp.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_myresult) {
            Intent intent = new Intent(MainActivity.this, TableRecordActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_hiscore) {
            if (!mSettings.contains(APP_PREFERENCES_USERNAME)) {
                showDialogName(true);
            } else {
                Intent intent = new Intent(MainActivity.this, TableAllRecordActivity.class);
                startActivity(intent);
            }
            return true;
        } else if (id == R.id.action_share) {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.stringMyRecord) + " " + String.valueOf(Utils.maxPointQty(mDatabaseHelper)) + " " +
                    getResources().getString(R.string.stringPoint) + "\n" +
                    "https://play.google.com/store/apps/details?id=ru.raltenex.uppercut");
            startActivity(Intent.createChooser(share, "share"));
            return true;
        } else if (id == R.id.action_editName) {
            showDialogName(false);
            return true;
        } else if (id == R.id.action_rate) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + APP_PACKAGE_NAME)));
            return true;
        } else if (id == R.id.action_help) {
            showDialogHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * With no Handler given, sensor events arrive on the main thread, which lets onSensorChanged
     * touch views directly; events flow only between onResume and onPause.
     */
    @Override protected void onResume() {

        mgr.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        super.onResume();

    }
    @Override protected void onPause() {

        mgr.unregisterListener(this, accelerometer);
        super.onPause();
    }

    @Override protected void onStop() {

        mgr.unregisterListener(this, accelerometer);
        super.onStop();
    }

    @Override protected void onDestroy() {

        mDatabaseHelper.close();
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (ready) {
            Date currentDate = new Date();
            if (dateStart != null) {
                // Counts whole seconds by integer division, so this matches any event 5000 to 5999
                // ms after the press, e.g. 5400 ms gives 5. The rest of this event still runs, but
                // the ready checks below keep it from scoring.
                if (((currentDate.getTime() - dateStart.getTime()) / 1000) == 5) {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.stringAgain), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    ready = false;
                    showResult = false;
                    final ImageButton button = (ImageButton) findViewById(R.id.fab);
                    button.clearAnimation();
                    textViewHelp.setText(getResources().getString(R.string.stringPushButton));
                }
            }

            // low-pass filter separates gravity from the motion component
            for (int i = 0; i<3; i++) {
                // Each gravity estimate moves 10% toward the reading, e.g. previous 9.0 and
                // reading 10.0 give 9.1, leaving 0.9 as motion.
                gravity[i] = (float) (0.1 * event.values[i] + 0.9 * gravity[i]);
                motion[i] = event.values[i] - gravity[i];
            }

            // Share of standard gravity on the y axis, clamped below to -1..1 because the filtered
            // value can exceed standard gravity.
            ratio = gravity[1] / SensorManager.STANDARD_GRAVITY;

            if (ratio > 1) {
                ratio = 1;
            }
            if (ratio < -1) {
                ratio = -1;
            }
            // Starting from 0, only a reading below -12 is taken, and after that only lower ones,
            // so maxMotionZ tracks the deepest swing of this measurement.
            if(motion[2] < maxMotionZ && ready) {
                if (motion[2] < -12) {
                    maxMotionZ = motion[2];
                }
            }
            if (maxMotionZ != 0) {
                if (motion[2] > 0) {
                    showResult = true;
                }
            }

            if (ready && showResult) {
                final ImageButton button = (ImageButton) findViewById(R.id.fab);
                button.clearAnimation();
                // Scales the peak to points, e.g. maxMotionZ -15 gives 450; since any recorded
                // peak is below -12, a score is at least 360.
                result = Math.round(-maxMotionZ * 30);

                beautifulShowResult(result, bonus);

                ready = false;
                showResult = false;
                addDataToDB(result);
                textViewHelp.setText(getResources().getString(R.string.stringPushButton));
                bonus = 1;
            }
        }
    }

    /**
     * Counts the display up from 0 to result on a background thread, until the next press, with UI
     * updates posted to the main thread. Each step sleeps 2 ms, and the last 50 steps also sleep 50
     * minus the remaining count in ms, so the count slows near the end. With result 0 the text keeps
     * the "0000" set by the button.
     */
    private void beautifulShowResult(final Integer result, double bonus) {

        // Each call gets its own one-element array, and the loop and UI updates compare counting
        // to it by reference, so a newer count or a press stops this one; volatile makes that
        // change visible to the background thread.
        final Integer[] i = {0};
        counting = i;
        Thread t = new Thread() {
            public void run() {
                try {
                    while (i[0] < result && counting == i) {
                        sleep(2);
                        // For result 400, steps with i up to 350 sleep 2 ms only; from i 351 (49
                        // left) the extra sleep grows from 1 to 49 ms, adding about 1.2 s to the
                        // 0.8 s base.
                        if ((result - i[0]) < 50) {
                            sleep(50 - (result - i[0]));
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads i[0] when the main thread runs it, not when it was posted,
                                // so a step may show the value after the increment below.
                                if (counting == i) {
                                    textResult.setText(String.valueOf(i[0]));
                                }
                            }
                        });

                        i[0]++;
                    }
                    sleep(3000);
                } catch (InterruptedException e) {
                }
            }
        };
        t.start();
    }

    private void addDataToDB(Integer result) {
        // Stores the date as text: two-digit day, month and year, then hours and minutes. The
        // personal table orders by points, not by this text.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm");
        String currentDateAndTime = sdf.format(new Date());
        ContentValues newValues = new ContentValues();
        newValues.put(DatabaseHelper.DATE_RECORD, currentDateAndTime);
        newValues.put(DatabaseHelper.POINT_QTY, result);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mSqLiteDatabase.insert("records", null, newValues);

        if (mSettings.contains(APP_PREFERENCES_USERNAME)) {
            // The maximum already includes the row just inserted, so this holds only when the new
            // score ties or beats every earlier one, e.g. best 500 and result 520 uploads, result
            // 480 does not.
            if (result >= Utils.maxPointQty(mDatabaseHelper)) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("GameScore");

                // Retrieve the object by id
                query.getInBackground(mSettings.getString(APP_PREFERENCES_OBJECTID, ""), new GetCallback<ParseObject>() {
                    public void done(ParseObject gameScore, ParseException e) {
                        if (e == null) {
                            // Uploads the local best, which here equals this result;
                            // saveEventually keeps the save queued until it can reach the server.
                            gameScore.put("score", Utils.maxPointQty(mDatabaseHelper));
                            gameScore.put("playerName", mSettings.getString(APP_PREFERENCES_USERNAME, ""));
                            gameScore.put("cheatMode", false);
                            gameScore.saveEventually();
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks for a player name, stores it trimmed, and creates or updates the player's GameScore
     * object with the local best score.
     */
    public void showDialogName(Boolean viewHiScore){
        final Dialog d = new Dialog(this);
        d.setTitle(R.string.stringName);
        d.setContentView(R.layout.dialog);
        Button buttonOk = (Button) d.findViewById(R.id.buttonOk);
        final TextView tvName = (TextView) d.findViewById(R.id.tvName);
        new EditTextLocker(tvName).limitCharacters(12);
        if (mSettings.contains(APP_PREFERENCES_USERNAME)) {
            tvName.setText(mSettings.getString(APP_PREFERENCES_USERNAME, ""));
        }

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((TextView) d.findViewById(R.id.tvName)).getText().toString();
                // Blank names and names shorter than two characters, spaces aside, keep the dialog
                // open.
                if (name.trim().equals("")) {
                    return;
                }
                if (name.trim().length() < 2) return;
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString(APP_PREFERENCES_USERNAME, name.trim());
                editor.apply();
                d.dismiss();
                mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                // The first save creates a new object and stores its server id on success; later
                // saves fetch that object by id and update it, so new names and scores change the
                // same entry instead of adding one.
                if (!mSettings.contains(APP_PREFERENCES_OBJECTID)) {
                    final ParseObject gameScore = new ParseObject("GameScore");

                    // Set the parseobject data
                    gameScore.put("score", Utils.maxPointQty(mDatabaseHelper));
                    gameScore.put("playerName", mSettings.getString(APP_PREFERENCES_USERNAME, ""));
                    gameScore.put("cheatMode", false);

                    // Save the parseobject
                    gameScore.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                                String objectId = gameScore.getObjectId();
                                SharedPreferences.Editor editor = mSettings.edit();
                                editor.putString(APP_PREFERENCES_OBJECTID, objectId);
                                editor.apply();
                            }
                        }
                    });
                } else {
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("GameScore");
                    mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                    query.getInBackground(mSettings.getString(APP_PREFERENCES_OBJECTID, ""), new GetCallback<ParseObject>() {
                        public void done(ParseObject gameScore, ParseException e) {
                            if (e == null) {
                                gameScore.put("score", Utils.maxPointQty(mDatabaseHelper));
                                gameScore.put("playerName", mSettings.getString(APP_PREFERENCES_USERNAME, ""));
                                gameScore.put("cheatMode", false);
                                gameScore.saveEventually();
                            }
                        }
                    });
                }
                // Opens the leaderboard without waiting for the background save, so its query can
                // run before the new name or score reaches the server.
                if (viewHiScore) {
                    Intent intent = new Intent(MainActivity.this, TableAllRecordActivity.class);
                    startActivity(intent);
                }
            }
        });

        d.show();
    }

    /**
     * Shows the tutorial without a title; OK stores the flag that stops onCreate from showing it
     * at launch, while the Help menu item still opens it.
     */
    public void showDialogHelp(){
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_tutor);
        Button buttonOk = (Button) d.findViewById(R.id.buttonOkTutor);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString(APP_PREFERENCES_ISSHOWTUTOR, "true");
                editor.apply();
                d.dismiss();
            }
        });

        d.show();
    }
}
