/*
 * Counts app launches in the "apprater" shared preferences and shows a rating dialog on the third
 * and fifth launch, until the user picks an option that sets the do-not-show flag. appLaunched
 * increments and stores the counter, then passes its editor to showRateDialog so the dialog's
 * choices can persist that flag. The last rating dialog is kept in a static field so
 * checkIfPopupIsOnScreen can tell callers whether a popup is visible.
 */
package it.calrenex.rep.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import it.calrenex.rep.R;
import it.calrenex.rep.model.remoteConfig.RemoteConfig;
import it.calrenex.rep.persistence.PreferencesManager;
import it.calrenex.rep.ui.widget.RatingDialog;

public class AppRater {
    public final static String APPRATER_KEY = "apprater";
    public final static String DONTSHOWAGAIN_KEY = "rater_dontshowagain";
    public final static String LAUNCHCOUNT_KEY = "rater_launch_count";
    public final static String DATEFIRSTLAUNCH_KEY = "rater_date_firstlaunch";
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    private final static int LAUNCHES_UNTIL_PROMPT2 = 5;
    private final static int DAYS_UNTIL_PROMPT = 0;

    /**
     * Positions in R.array.review_options: the first opens the store, the second the feedback
     * email, the third only closes the dialog, so the user is asked again at the next threshold.
     */
    private final static int REVIEWNOW_KEY = 0;
    private final static int REVIEWFEEDBACK_KEY = 1;
    private final static int REVIEWLATER_KEY = 2;

    private static RatingDialog ratingDialog;
    private static AlertDialog updateDialog;


    /**
     * Returns true only when it shows the dialog. Example: a stored count of 2 becomes 3, which
     * matches, so the dialog appears; counts 4 and 6 onward return false. Once the flag is set no
     * counting happens, so the stored count stops where it was.
     */
    public static boolean appLaunched(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APPRATER_KEY, 0);
        if (prefs.getBoolean(DONTSHOWAGAIN_KEY, false)) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launchCount = prefs.getLong(LAUNCHCOUNT_KEY, 0) + 1;
        editor.putLong(LAUNCHCOUNT_KEY, launchCount);
        editor.apply();

        if (launchCount == LAUNCHES_UNTIL_PROMPT || launchCount == LAUNCHES_UNTIL_PROMPT2) {
            showRateDialog(context, editor);
            return true;
        }

        return false;
    }

    /**
     * Reads without incrementing; gives 0 before the first appLaunched call.
     */
    public static Long getLaunchesCount(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APPRATER_KEY, 0);
        return prefs.getLong(LAUNCHCOUNT_KEY, 0);
    }

    /**
     * A null editor still shows the dialog, but then no choice records the do-not-show flag.
     * Exceptions while building or showing the dialog are caught here so a failing prompt does not
     * reach the caller.
     */
    public static void showRateDialog(final Context mContext,
                                      final SharedPreferences.Editor editor) {

        try {


            ratingDialog = new RatingDialog(mContext);
            ratingDialog.show();
            ratingDialog.setItems(R.array.review_options,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case REVIEWNOW_KEY:

                                    if (editor != null) {
                                        editor.putBoolean(DONTSHOWAGAIN_KEY, true);
                                        // commit writes synchronously, and also re-saves the
                                        // launch count already put on this editor by appLaunched.
                                        editor.commit();
                                    }

                                    Intent intentMarket = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + mContext.getApplicationContext().getPackageName()));
                                    // Ignored when no app handles the store link; the flag is
                                    // already saved, so the prompt stays off anyway.
                                    try {
                                        mContext.startActivity(intentMarket);
                                    } catch (ActivityNotFoundException e) {

                                    }

                                    break;
                                case REVIEWFEEDBACK_KEY:

                                    if (editor != null) {
                                        editor.putBoolean(DONTSHOWAGAIN_KEY, true);
                                        editor.commit();
                                    }
                                    RemoteConfig config = PreferencesManager.Companion.getRemoteConfig(mContext);
                                    // A mail app is opened only when remote config holds a
                                    // feedback address; otherwise this choice just closes the
                                    // dialog with the flag set.
                                    if(!TextUtils.isEmpty(config.getConfig().getFeedbackEmail())) {

                                        String url = "mailto:" + config.getConfig().getFeedbackEmail();
                                        try {

                                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                        } catch (Exception e) {

                                        }
                                    }
                                    break;
                            }
                            // Runs for every choice, including the third, which does nothing else.
                            dialog.dismiss();

                        }
                    });
        } catch (Exception ex) {

        }
    }


    /**
     * True if either held dialog exists and is showing; the references stay set after dismissal,
     * so isShowing does the real check.
     */
    public static boolean checkIfPopupIsOnScreen(){
        if(updateDialog != null && updateDialog.isShowing()){
            return true;
        }

        if(ratingDialog != null && ratingDialog.isShowing()){
            return true;
        }

        return false;
    }
}
