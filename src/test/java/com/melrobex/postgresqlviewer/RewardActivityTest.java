/*
 * Checks the reward flow end to end: a tap on the earn button in RewardActivity stores a reward
 * time about a day ahead and shows a notice. The test then checks that MainActivity and
 * RowActivity, built afterwards, both hide their ad views. The reward time lives in Common, so the
 * later screens read it without any extra setup.
 */
package com.melrobex.postgresqlviewer;

import static com.melrobex.postgresqlviewer.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {
    @Test
    public void aWatchedAdHidesTheBannersForADay() throws Exception {
        RewardActivity activity = Robolectric.buildActivity(RewardActivity.class).setup().get();
        TextView info = activity.findViewById(R.id.info);
        // The notice stays hidden until a reward has been earned.
        assertEquals(View.GONE, info.getVisibility());
        activity.findViewById(R.id.earn).performClick();
        // The reward is granted through the main looper, so the test runs it until the notice
        // appears.
        idleUntil(() -> info.getVisibility() == View.VISIBLE);
        // until is the number of seconds from now to the stored reward time, which is in epoch
        // seconds.
        long until = Common.getRewardTime(activity) - Instant.now().getEpochSecond();
        // 24 * 60 * 60 is 86400, so until must fall in (86340, 86400]; the 60 seconds of slack
        // cover the time between the grant and this line.
        assertTrue(until > 24 * 60 * 60 - 60 && until <= 24 * 60 * 60);
        assertTrue(info.getText().toString().startsWith("Ads are hidden until"));
        // The reward also flags the screens for rebuilding.
        assertTrue(Common.reloadActivity);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        // RowActivity takes its columns and values from BigBundle, so empty lists are put there
        // before it is built.
        BigBundle.putStringArrayListExtra("row_columns", new java.util.ArrayList<>());
        BigBundle.putStringArrayListExtra("row_rows", new java.util.ArrayList<>());
        RowActivity row = Robolectric.buildActivity(RowActivity.class, new android.content.Intent().putExtra("title", "row")).setup().get();
        assertEquals(View.GONE, row.findViewById(R.id.adView).getVisibility());
    }
}
