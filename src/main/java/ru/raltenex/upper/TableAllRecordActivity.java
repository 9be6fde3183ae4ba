/*
 * Shows the online leaderboard. onCreate sets up an ad banner and a toolbar whose back arrow calls
 * onBackPressed. It then queries GameScore objects ordered by score from highest down, and the
 * callback adds one row per object with its 1-based rank, player name and score. When the query
 * reports an error, no rows are added.
 */
package ru.raltenex.upper;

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
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import ru.raltenex.uppercut.R;

public class TableAllRecordActivity extends AppCompatActivity {

    AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_table);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ParseQuery<ParseObject> query = ParseQuery.getQuery("GameScore").orderByDescending("score");

        System.out.println("ready!");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> scoreList, ParseException e) {
                System.out.println("scoreList " + scoreList);
                if (e == null) {

                    // Rank follows list order, so the first object, with the highest score, gets
                    // 1, and equal scores still get consecutive ranks.
                    for (int i = 0; i < scoreList.size(); i++) {
                        System.out.println("playerName " + scoreList.get(i).get("playerName"));
                        // The name is read as a String and the score as an Integer, matching the
                        // values MainActivity puts into these fields.
                        addRowToGrafik(String.valueOf(i + 1), (String) scoreList.get(i).get("playerName"), (Integer) scoreList.get(i).get("score"));
                    }
                }
            }
        });
    }

    /**
     * Inflates one row without a parent and appends it to record_table, so rows appear in call
     * order.
     */
    public void addRowToGrafik(String position, String userName, Integer pointQty) {
        TableLayout tableLayout = (TableLayout) findViewById(R.id.record_table);
        TableRow tr = (TableRow) LayoutInflater.from(this).inflate(R.layout.row_record_all, null);
        TextView tv = (TextView) tr.findViewById(R.id.position);
        tv.setText(position);
        TextView tv1 = (TextView) tr.findViewById(R.id.user_name);
        tv1.setText(userName);
        TextView tv2 = (TextView) tr.findViewById(R.id.point_qty);
        tv2.setText(pointQty.toString());
        tableLayout.addView(tr );
    }
}
