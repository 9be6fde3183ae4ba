/*
 * Exercises the online leaderboard through MainActivity against a live Parse server: checking and
 * storing the player name, creating and then updating the player's GameScore row, and listing
 * server rows in TableAllRecordActivity. It borrows the MainActivityTest helpers to seed local
 * records, launch the activity, feed a punch and poll for asynchronous results. The player's row
 * id reaches the test only through the shared preferences, so each test waits for it there before
 * reading the row from the server.
 */
package ru.raltenex.upper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.raltenex.upper.MainActivityTest.addRecord;
import static ru.raltenex.upper.MainActivityTest.launch;
import static ru.raltenex.upper.MainActivityTest.punch;
import static ru.raltenex.upper.MainActivityTest.settings;
import static ru.raltenex.upper.MainActivityTest.started;
import static ru.raltenex.upper.MainActivityTest.text;
import static ru.raltenex.upper.MainActivityTest.waitFor;

import android.app.Dialog;
import android.widget.TableLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.raltenex.uppercut.R;

/** Runs against the Parse Server that server/start.sh starts; its rows outlive a run. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    @After
    public void deleteOwnRowAndResetParse() throws Exception {
        // The id is null when a test never got as far as creating a row. The row is deleted before
        // Parse is torn down because delete() blocks on a server call and needs an initialized
        // SDK.
        if (objectId() != null) row(objectId()).delete();
        new MainActivityTest().resetParse();
    }

    private static ParseObject row(String objectId) {
        try {
            // This is a blocking fetch; a ParseException, such as a missing row, becomes an
            // AssertionError so it fails the test, and so the BooleanSupplier lambdas given to
            // waitFor can call it without a checked exception.
            return ParseQuery.getQuery("GameScore").get(objectId);
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    private static String objectId() {
        // This stays null until the activity has saved the new row's id, which is what the waitFor
        // calls poll.
        return settings().getString(MainActivity.APP_PREFERENCES_OBJECTID, null);
    }

    /** Types the name into the open name dialog and presses its OK. */
    private static Dialog enterName(String name) {
        // A rejected name leaves the same dialog open, so the next call types into it again.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.tvName)).setText(name);
        dialog.findViewById(R.id.buttonOk).performClick();
        return dialog;
    }

    @Test
    public void nameIsCheckedStoredAndCreatesThenUpdatesThePlayersRow() throws Exception {
        addRecord(777);
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_editName);
        // Blank and too-short names keep the dialog open, while the long name closes it and is
        // stored trimmed and shortened to "Ivan Drago".
        assertTrue(enterName("   ").isShowing());
        assertTrue(enterName(" a").isShowing());
        assertFalse(enterName(" Ivan Drago the Russian").isShowing());
        assertEquals("Ivan Drago", settings().getString(MainActivity.APP_PREFERENCES_USERNAME, null));
        // Row creation is asynchronous, so the test polls until its id appears.
        waitFor(() -> objectId() != null);
        String objectId = objectId();
        // The new row carries the local best of 777 seeded above.
        assertEquals(777, row(objectId).getInt("score"));
        assertEquals("Ivan Drago", row(objectId).getString("playerName"));

        shadowOf(activity).clickMenuItem(R.id.action_editName);
        // Reopening the dialog prefills it with the stored name.
        assertEquals("Ivan Drago", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvName));
        enterName("Apollo");
        waitFor(() -> "Apollo".equals(row(objectId).getString("playerName")));
        // Renaming updates the existing row rather than creating a second one.
        assertEquals(objectId, objectId());
    }

    @Test
    public void leaderboardAsksForNameFirstThenListsServerRowsHighestFirst() throws Exception {
        addRecord(100000);
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_hiscore);
        // With no name stored, the leaderboard is not opened, and the name dialog comes up
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        enterName("Board");
        waitFor(() -> objectId() != null);
        // After the name is entered and the row exists, the board opens by itself; started
        // consumes that intent.
        started(TableAllRecordActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_hiscore);
        TableAllRecordActivity board = started(TableAllRecordActivity.class);
        TableLayout table = board.findViewById(R.id.record_table);
        // The board is filled from a server query after the activity starts, so the test polls for
        // rows.
        waitFor(() -> table.getChildCount() > 0);
        boolean found = false;
        // The server keeps other runs' rows, so the loop checks only the 1-based positions, the
        // non-increasing scores and the presence of this test's row.
        for (int i = 0; i < table.getChildCount(); i++) {
            assertEquals(String.valueOf(i + 1), text(table.getChildAt(i), R.id.position));
            int score = Integer.parseInt(text(table.getChildAt(i), R.id.point_qty));
            if (i > 0) assertTrue(score <= Integer.parseInt(text(table.getChildAt(i - 1), R.id.point_qty)));
            found |= score == 100000 && text(table.getChildAt(i), R.id.user_name).equals("Board");
        }
        assertTrue(found);
    }

    @Test
    public void newLocalBestUpdatesThePlayersRow() throws Exception {
        addRecord(500);
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_editName);
        enterName("Rocky");
        waitFor(() -> objectId() != null);
        activity.findViewById(R.id.fab).performClick();
        punch(activity);
        // The punch scores 540, which beats the local best of 500, so the row's score must rise to
        // 540.
        waitFor(() -> row(objectId()).getInt("score") == 540);
    }
}
