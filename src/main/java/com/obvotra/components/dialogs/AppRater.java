/*
 * Counts app launches in the default shared preferences and decides when to show a rating dialog
 * built on AppCustomDialog. incrementLaunchCount runs once per launch; rateIfDue reads the count
 * and a stored first-launch time and, when the prompt is due, creates the dialog. The dialog holds
 * a text, a five-star bar and three buttons. The right one is revealed once a star is picked and
 * opens feedback for 1–3 stars or the store page for 4–5. The center one only closes, and the left
 * one stores a dont_show_again flag that stops the time-based prompt.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import com.obvotra.components.R;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.MenuUtils;

public class AppRater {

    /**
     * Default values that rateIfDue replaces; createRateDialog puts appTitle into the title and
     * text, and openStore appends appName to the market url prefix.
     */
    private String appTitle = "TEST_TITLE";
    private String appName = "TEST_NAME";
    /**
     * Whole stars chosen in the bar, 0 until the user rates. It picks the right button's label and
     * whether a click opens feedback (0–3) or the store (4–5).
     */
    private int ratingValue;

    public static void incrementLaunchCount(Context mContext) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        final SharedPreferences.Editor editor = prefs.edit();

        // A missing key reads as 0, so the first launch stores 1.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        AppUtils.logDebug("apprate", "launch count " + launch_count);
        editor.putLong("launch_count", launch_count);

        editor.apply();
    }

    public void rateIfDue(final Activity a, String app_title, String app_name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());

        appTitle = app_title;
        this.appName = app_name;

        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("launch_count", 0);

        // Exactly the 100th launch, or the force flag, shows the dialog before the dont_show_again
        // check, so it appears even after the user declined; this path returns without applying
        // the editor.
        if (launch_count == 100 || AppConfig.forceRateDialog) {
            AppCustomDialog app_rater = createRateDialog(a, editor);
            app_rater.show();
            return;
        }

        if (prefs.getBoolean("dont_show_again", false))
            return;

        // The first call stores the current time as the first launch; the value is only written by
        // the apply at the end of this method.
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Shows the dialog once at least 20 launches are counted and 5 days have passed since the
        // first launch: 5*24*60*60*1000 = 432,000,000 ms, which still fits in an int before it is
        // added to the long.
        if (launch_count >= 20 && System.currentTimeMillis() >= date_firstLaunch + (5 * 24 * 60 * 60 * 1000)) {
            AppCustomDialog app_rater = createRateDialog(a, editor);
            app_rater.show();
        }
        editor.apply();
    }

    public AppCustomDialog createRateDialog(final Activity a, final SharedPreferences.Editor editor) {

        String title = a.getString(R.string.rate_verb) + " " + appTitle + "!";

        // main container
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams container = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(container);
        content.setGravity(Gravity.CENTER);

        TextView tv = new TextView(a);

        tv.setText(a.getString(R.string.rate1) + " " + appTitle + " " + a.getString(R.string.rate2));
        tv.setLines(4);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setMaxWidth(10000);
        tv.setPadding(4, 0, 4, 10);
        content.addView(tv);

        //the buttons
        final String r_text;
        // ratingValue starts at 0, so a fresh dialog gets the feedback label; the star listener
        // relabels the button later.
        if (ratingValue <= 3) {
            r_text = a.getString(R.string.send_issues_and_suggestions);
        } else {
            r_text = a.getString(R.string.send_stars_to_google_play);
        }

        String r2_text = a.getString(R.string.remind_later);
        String r3_text = a.getString(R.string.no_thanks);

        AppCustomDialog builder = new AppCustomDialog(a, title, content, r_text, r2_text, r3_text, LinearLayout.VERTICAL, null, 0);

        // The bar is added after the dialog is built; the content container is already in the
        // dialog's body, so the stars still appear below the text.
        RatingBar stars = createStarsBar(a, builder);
        content.addView(stars);

        final AppCustomDialog dialog = builder;

        if (dialog != null) {
            dialog.dismiss();
        }

        wireDialogActions(a, dialog, editor);
        return dialog;
    }

    private RatingBar createStarsBar(final Activity a, final AppCustomDialog dialog) {
        LayoutInflater infalInflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = infalInflater.inflate(R.layout.rate_stars, null);

        RatingBar stars = null;

        if (view != null) {
            stars = view.findViewById(R.id.app_rate_stars);
            stars.setProgress(0);
            stars.setNumStars(5);
            stars.setMax(5);
            stars.setStepSize(1);
            stars.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    AppUtils.logDebug("AppRater", "Rating " + rating);
                    // Each rating change updates the button: 0 hides it, 1–3 shows the feedback
                    // label and 4–5 the store label, matching the branch the click handler takes.
                    setRatingValue(rating);

                    if (rating == 0) {
                        dialog.rightButton.setVisibility(View.GONE);
                    } else if (rating <= 3) {
                        dialog.rightButton.setVisibility(View.VISIBLE);
                        dialog.rightButton.setText(a.getString(R.string.send_issues_and_suggestions));
                    } else {
                        dialog.rightButton.setVisibility(View.VISIBLE);
                        dialog.rightButton.setText(a.getString(R.string.send_stars_to_google_play));
                    }
                }
            });
        }
        return stars;
    }

    /**
     * Right button: marks don't-show-again, then opens feedback or the store depending on
     * ratingValue at click time, then dismisses. Center button: only dismisses, so the prompt can
     * come back. Left button: marks don't-show-again and dismisses.
     */
    private void wireDialogActions(final Activity a, final AppCustomDialog dialog, final SharedPreferences.Editor editor) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                markDontShowAgain(editor);
                if (ratingValue <= 3) {
                    AppUtils.logDebug("AppRater", "Opening critics and suggestions");
                    MenuUtils.sendFeedback(a, a.getString(R.string.feedback), a.getString(R.string.app_name), a.getString(R.string.send_feedback));
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    AppUtils.logDebug("AppRater", "Opening market");
                    openStore(a);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        };

        Runnable r2 = new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        Runnable r3 = new Runnable() {
            @Override
            public void run() {
                markDontShowAgain(editor);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        dialog.setRightAction(r);
        // setRightAction made the button visible, so it is hidden again here until a star is
        // chosen.
        if (ratingValue == 0) {
            dialog.rightButton.setVisibility(View.GONE);
        }
        dialog.setCenterAction(r2);
        dialog.setLeftAction(r3);
    }

    protected void setRatingValue(float stars) {
    	// The cast truncates toward zero; with step size 1 the bar reports whole values, so 4.0
    	// becomes 4.
    	ratingValue = (int) stars;
    }

    protected void openStore(final Activity a) {
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.marketUrlPrefix + appName));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        a.startActivity(i);
    }

    protected void markDontShowAgain(final SharedPreferences.Editor editor) {
        if (editor != null) {
            editor.putBoolean("dont_show_again", true);
            // commit writes synchronously, so the flag is stored before the feedback or store
            // activity starts.
            editor.commit();
        }
    }
}
