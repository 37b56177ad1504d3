/*
 * Shows a questionnaire on first launch and otherwise goes straight to MainActivity. The dialog
 * cannot be cancelled, so it ends only by submit or skip; either way an analytics event is logged,
 * the first-launch flag is cleared and the main screen opens. The flag is written only in those
 * callbacks, so a launch left unfinished shows the questionnaire again.
 */
package com.dalsatra.duluxcanada;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalsatra.duluxcanada.ui.QuestionnaireDialog;
import com.dalsatra.duluxcanada.util.AnalyticsEvents;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install counts as a first launch.
        Boolean firstLaunch = preferences.getBoolean("first_launch", true);
        if (firstLaunch) {
            QuestionnaireDialog questionnaireDialog = new QuestionnaireDialog();
            questionnaireDialog.setCancelable(false);
            questionnaireDialog.setListener(new QuestionnaireDialog.QuestionnaireListener() {
                @Override
                public void onSubmitted(androidx.fragment.app.DialogFragment dialog, String usagePattern, String age, String gender) {
                    AnalyticsEvents.logQuestionnaireFinished(analytics, usagePattern, age, gender);

                    // Logs the three answers as they were submitted.
                    Log.d("SplashActivity", "Found " + usagePattern + ", " + age + ", " + gender);
                    preferences.edit().putBoolean("first_launch", false).apply();
                    openMainActivity();
                }

                @Override
                public void onSkipped(androidx.fragment.app.DialogFragment dialog) {
                    AnalyticsEvents.logQuestionnaireDeclined(analytics);

                    // Skipping clears the flag too, so a declined questionnaire is not asked
                    // again.
                    preferences.edit().putBoolean("first_launch", false).apply();
                    openMainActivity();
                }
            });

            questionnaireDialog.show(
                    this.getSupportFragmentManager(),
                    "questionnaire_dialog");
        } else {
            openMainActivity();
        }
    }

    private void openMainActivity() {
        // Start the main activity
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(i);
        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }
}
