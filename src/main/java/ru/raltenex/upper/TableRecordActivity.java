/*
 * Lists the device's own best results. onCreate opens the same local database as MainActivity,
 * reads the top rows by points and adds a table row per record with its date text and points. It
 * then closes the cursor and its helper. All of this runs synchronously in onCreate, so the table
 * is filled before the first draw.
 */
package ru.raltenex.upper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ru.raltenex.uppercut.R;

public class TableRecordActivity extends AppCompatActivity {


    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mSqLiteDatabase;
    AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_table);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        mDatabaseHelper = new DatabaseHelper(this, "upper.db", null, 1);
        mSqLiteDatabase = mDatabaseHelper.getWritableDatabase();

        // Returns at most 20 rows, highest point_qty first; rows with equal points come back in no
        // guaranteed order.
        String query = "SELECT " + DatabaseHelper.DATE_RECORD + ", "
                + DatabaseHelper.POINT_QTY + " FROM records" +
                " ORDER BY " + DatabaseHelper.POINT_QTY + " DESC " + " LIMIT 20 ";
        Cursor cursor = mSqLiteDatabase.rawQuery(query, null);

        while (cursor.moveToNext()) {
            // Columns are looked up by name, matching the two names selected above.
            addRowToGrafik(cursor.getString(cursor.getColumnIndex(DatabaseHelper.DATE_RECORD)), cursor.getInt( cursor.getColumnIndex(DatabaseHelper.POINT_QTY)));
        }
        cursor.close();
        // Closes only this activity's helper; MainActivity opens its own and keeps it until
        // onDestroy.
        mDatabaseHelper.close();
    }

    /**
     * Appends one inflated row_record row per call, in cursor order.
     */
    public void addRowToGrafik(String dateRecord, Integer pointQty) {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.record_table);
        TableRow tr = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_record, null);
        TextView tv = (TextView) tr.findViewById(R.id.date_record);
        tv.setText(dateRecord);
        TextView tv1 = (TextView) tr.findViewById(R.id.point_qty);
        tv1.setText(pointQty.toString());
        tableLayout.addView(tr );
    }
}
