/*
 * Lets a user watch a rewarded ad to earn a day of reward time, and shows when the current reward
 * expires. Tapping the earn chip calls loadRewardedAd and starts RewardTask. Under a
 * non-cancelable progress dialog, the task polls once a second until the load callback has set
 * mRewardedAd or mAdError, or the activity is finishing. Back on the main thread it shows the ad
 * or reports the error, and the earned-reward callback stores the new expiry through Common and
 * refreshes info.
 */
package com.melrobex.postgresqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.chip.Chip;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;

public class RewardActivity extends AppCompatActivity {
    /**
     * Set by the load callbacks and cleared by loadRewardedAd, with the ad also cleared after
     * dismissal; RewardTask polls these two fields to learn the load result.
     */
    RewardedAd mRewardedAd = null;
    String mAdError = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Common.applyScale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.applyFont(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        Common.applyKeepScreen(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Common.getString(getString(R.string.reward)));

        Chip chip = findViewById(R.id.earn);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRewardedAd();
                // The load call returns at once, so RewardTask waits for its callback in the
                // background.
                new RewardTask().execute();
            }
        });

        Common.applyFont(this, chip);
        info();
        Common.applyIM(this);
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item, including the Up arrow enabled in onCreate, closes the activity.
        finish();
        return true;
    }

    void loadRewardedAd() {
        // Resetting both fields first keeps a previous ad or error from ending the new wait early.
        mRewardedAd = null;
        mAdError = null;

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getResources().getString(R.string.reward_ad_unit_id), adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mRewardedAd = null;
                mAdError = loadAdError.getMessage();
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
            }
        });
    }

    void showRewardedAd() {
        // Called only from onPostExecute, after polling left mRewardedAd non-null.
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Common.toast(RewardActivity.this, adError.getMessage());
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Clearing after dismissal means the same ad is not shown twice; the next chip tap
                // loads a new one.
                mRewardedAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {

            }
        });

        mRewardedAd.show(this, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                Instant instant = Instant.now();
                // Expiry is now plus 24 * 60 * 60 = 86,400 seconds, kept in epoch seconds.
                long until = instant.getEpochSecond() + (24 * 60 * 60);
                Common.setRewardTime(RewardActivity.this, until);
                info();

                Common.reloadActivity = true;
            }
        });
    }

    void info() {
        TextView info = findViewById(R.id.info);
        // Hides the expiry line for premium users and when the stored reward time is 0; otherwise
        // it formats the time with medium date and time styles in the first configured locale.
        if (Billing.premiumPurchased) {
            info.setVisibility(TextView.GONE);
            return;
        }

        long until = Common.getRewardTime(this);

        if (until == 0) {
            info.setVisibility(TextView.GONE);
            return;
        }

        info.setVisibility(TextView.VISIBLE);
        // until is in seconds, so it is multiplied by 1000 for Date; an until of 90 becomes 90,000
        // milliseconds.
        info.setText(String.format("%s %s", getString(R.string.reward_expiration), DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getResources().getConfiguration().getLocales().get(0)).format(new Date(until * 1000))));
    }

    public class RewardTask extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = null;
        StringBuffer errorMessage = new StringBuffer();

        @Override
        protected void onPreExecute() {
            // Locks rotation while the dialog is up, so the activity is not recreated during the
            // wait; onPostExecute unlocks it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            progressDialog = new ProgressDialog(RewardActivity.this, R.style.MyTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // wait until the ad has loaded, failed, or the activity is closing
                while (mRewardedAd == null) {
                    // Sleeping before checking means even an already loaded ad waits at least one
                    // second.
                    Thread.sleep(1000);

                    if (mAdError != null) {
                        // The load error message becomes the exception message, which the catch
                        // copies into errorMessage.
                        throw new Exception(mAdError);
                    }

                    if (RewardActivity.this.isFinishing()) {
                        throw new Exception(getString(R.string.activity_is_finishing));
                    }
                }
            } catch (Exception ex) {
                errorMessage.append(ex.getMessage());
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            // If the activity is finishing, nothing else is touched, and the dialog and
            // orientation are left as they are.
            if (RewardActivity.this.isFinishing()) {
                return;
            }

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // An empty errorMessage means the loop ended because mRewardedAd was set.
            if (errorMessage.length() == 0) {
                showRewardedAd();
            } else {
                // For this exact error text, when the consent SDK reports that privacy options are
                // required, Common.applyPrivacyOptions is called instead of showing a toast.
                if (errorMessage.toString().equals("No fill.")) {
                    ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(RewardActivity.this);
                    if (consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                        Common.applyPrivacyOptions(RewardActivity.this);
                    } else {
                        Common.toast(RewardActivity.this, errorMessage.toString());
                    }
                } else {
                    Common.toast(RewardActivity.this, errorMessage.toString());
                }
            }
        }
    }
}
