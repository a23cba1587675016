/*
 * Acts as an entry point that applies the default preference values, then immediately starts
 * whichever planner was recorded as last used and finishes itself. The IPv4 planner is the default
 * when nothing has been recorded.
 */
package com.gardetor.ipaddrcalc;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class MainWrapperActivity extends AppCompatActivity {
    private TextView mTextMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain false, defaults are only written if they have not been applied before, so
        // values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        // Start whichever planner was used last
        if (getSharedPreferences("com.gardetor.ipaddrcalc.PREF_FILE_KEY", 0)
                .getString("ActivityPref", "com.gardetor.ipaddrcalc.IPFourPlannerActivity")
                .equals("com.gardetor.ipaddrcalc.IPFourPlannerActivity")) {
            callIPFourActivity("Let's design IPv4 address plan");
        } else {
            callIPSixActivity("IPv6");
        }
    }

    /**
     * @param msg message to pass to the display
     */
    public void callIPSixActivity(String msg) {
        Intent intent = new Intent(this, IPSixPlannerActivity.class);
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, msg);
        startActivity(intent);
        // Finishing removes this activity, so Back leaves the app instead of returning here.
        finish();
    }

    /**
     * Called from onCreate
     *
     * @param msg message to pass to the display
     */
    private void callIPFourActivity(String msg) {
        Intent intent = new Intent(this, IPFourPlannerActivity.class);
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, msg);
        // CLEAR_TOP finishes any activities above an existing IPv4 planner in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
