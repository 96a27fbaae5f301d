/*
 * Builds a dialog whose scrolling body is a vertical container holding a caller's content view
 * followed by an inflated row of up to three buttons, with an optional title and icon. The
 * constructors fill the fixed dialog layout and hide every button; the set*Action methods later
 * attach a click handler and reveal each one, so a button without an action stays hidden.
 * replaceContent swaps the body but keeps the button row. The progress helpers build a status view
 * from a SharedStyleEffect and either show a new dialog with it or refresh an open one.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.obvotra.components.R;
import com.obvotra.components.effects.SharedStyleEffect;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

public class AppCustomDialog extends Dialog {

    protected Button rightButton;
    protected Button centerButton;
    protected Button leftButton;

    protected View rootView;
    protected ImageView iconView;

    /**
     * Vertical container that is the only child of the scroll view; it holds the content view
     * first and the button row after it, and replaceContent rebuilds it in that order.
     */
    protected LinearLayout ll_content;
    /**
     * Inflated button row, kept so replaceContent can append it again; null if inflation gave
     * nothing. In the layout-choosing constructor it is only added to the body when that layout
     * contains an ll_buttons container.
     */
    protected View v_buttons;

    /**
     * Set only by the private constructor that newInstance and showProgressDialog use; dialogs
     * from the public constructors keep the default 0.
     */
    public int effectId;

    /**
     * Uses R.layout.app_custom_buttons as the button layout and passes every other argument
     * through unchanged.
     */
    public AppCustomDialog(Activity a, String title, @NonNull View content, String r_text, String r2_text, String r3_text, int buttonOrientation, String thumb_url, int ok_icon) {
        this(a, title, content, r_text, r2_text, r3_text, R.layout.app_custom_buttons, buttonOrientation, thumb_url, ok_icon);
    }

    public static AppCustomDialog newInstance(Activity a, int effid, String title, @NonNull View content, String r_text, String r2_text, String r3_text, String thumb_url) {
        return new AppCustomDialog(a, effid, title, content, r_text, r2_text, r3_text, thumb_url);
    }

    /**
     * Variant for effect and progress dialogs: it inflates the fixed alert_dialog_buttons layout,
     * applies no orientation or button sizing, and records the effect id.
     */
    private AppCustomDialog(Activity a, int effid, String title, @NonNull View content, String r_text, String r2_text, String r3_text, String thumb_url) {
        super(a);

        setOwnerActivity(a);

        Window w = getWindow();
        if (w != null) {
            // The no-title feature has to be requested before setContentView, because Android
            // rejects window feature requests once content has been added.
            w.requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.dialog);

        rootView = findViewById(R.id.root);
        iconView = findViewById(R.id.icon);

        this.effectId = effid;

        //title dialog
        AppUtils.logDebug("AppCustomDialog", "title: " + title);
        // A null or empty title collapses the whole title frame instead of showing a blank header.
        if (title == null || title.equals("")) {
            findViewById(R.id.titledialog_frame).setVisibility(View.GONE);
        } else {
            TextView title_dialog = findViewById(R.id.title_dialog);
            title_dialog.setText(title);
        }

        // thumb of icon
        loadThumb(thumb_url);

        ScrollView scroll = findViewById(R.id.scroll_content);
        // A ScrollView accepts only one direct child, so whatever the layout put there is cleared
        // before ll_content is added as the sole child.
        scroll.removeAllViews();

        ll_content = new LinearLayout(a);
        LinearLayout.LayoutParams ll_content_p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll_content_p.gravity = Gravity.CENTER;
        ll_content.setLayoutParams(ll_content_p);
        ll_content.setOrientation(LinearLayout.VERTICAL);
        ll_content.setGravity(Gravity.CENTER);

        ll_content.addView(content);

        LayoutInflater infalInflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout root's own layout_ attributes are not applied;
        // ll_content gives the row its params when it is added.
        v_buttons = infalInflater.inflate(R.layout.alert_dialog_buttons, null);
        if (v_buttons != null) {

            // Buttons stay hidden until an action is set
            rightButton = v_buttons.findViewById(R.id.button_right);
            if (rightButton != null) {
                rightButton.setText(r_text);
                rightButton.setVisibility(View.GONE);
            }

            centerButton = v_buttons.findViewById(R.id.button_center);
            if (centerButton != null) {
                centerButton.setText(r2_text);
                centerButton.setVisibility(View.GONE);
            }

            leftButton = v_buttons.findViewById(R.id.button_left);
            if (leftButton != null) {
                leftButton.setText(r3_text);
                leftButton.setVisibility(View.GONE);
            }

            ll_content.addView(v_buttons);
        }
        scroll.addView(ll_content);

    }

    /**
     * Main constructor: the caller picks the button layout and its orientation, which must be a
     * LinearLayout orientation constant.
     */
    public AppCustomDialog(Activity a, String title, @NonNull View content, String r_text, String r2_text, String r3_text, int button_layout, int buttonOrientation, String thumb_url, int ok_icon) {
        super(a);

        setOwnerActivity(a);

        Window w = getWindow();
        if (w != null) {
            w.requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.dialog);

        rootView = findViewById(R.id.root);
        iconView = findViewById(R.id.icon);

        //title dialog
        AppUtils.logDebug("AppCustomDialog", "title: " + title);
        if (title == null || title.equals("")) {
            findViewById(R.id.titledialog_frame).setVisibility(View.GONE);
        } else {
            TextView title_dialog = findViewById(R.id.title_dialog);
            title_dialog.setText(title);
        }

        // thumb of icon
        loadThumb(thumb_url);

        ScrollView scroll = findViewById(R.id.scroll_content);
        scroll.removeAllViews();

        ll_content = new LinearLayout(a);
        LinearLayout.LayoutParams ll_content_p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll_content_p.gravity = Gravity.CENTER;
        ll_content.setLayoutParams(ll_content_p);
        ll_content.setOrientation(LinearLayout.VERTICAL);
        ll_content.setGravity(Gravity.CENTER);

        ll_content.addView(content);

        LayoutInflater infalInflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v_buttons = infalInflater.inflate(button_layout, null);
        if (v_buttons != null) {

            LinearLayout ll_buttons = v_buttons.findViewById(R.id.ll_buttons);
            // The buttons are looked up and the row is attached only when the chosen layout
            // contains ll_buttons; otherwise all three button fields stay null and the set*Action
            // methods do nothing.
            if (ll_buttons != null) {
                LinearLayout.LayoutParams ll_buttons_p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll_buttons_p.gravity = Gravity.BOTTOM;
                ll_buttons.setGravity(Gravity.CENTER);
                ll_buttons.setOrientation(buttonOrientation);
                ll_buttons.setLayoutParams(ll_buttons_p);

                LinearLayout.LayoutParams params = null;
                // In a horizontal row every button gets a fixed 140 by 40 dp size, so three
                // buttons need 420 dp of width; a vertical row keeps the sizes from the layout
                // file.
                if (buttonOrientation == LinearLayout.HORIZONTAL) {
                    params = new LinearLayout.LayoutParams(AppUtils.dpToPx(a, 140), AppUtils.dpToPx(a, 40));
                }

                rightButton = v_buttons.findViewById(R.id.button_right);
                if (rightButton != null) {
                    rightButton.setText(r_text);
                    rightButton.setVisibility(View.GONE);
                    if (params != null) {
                        rightButton.setLayoutParams(params);
                    }
                }

                centerButton = v_buttons.findViewById(R.id.button_center);
                if (centerButton != null) {
                    centerButton.setText(r2_text);
                    centerButton.setVisibility(View.GONE);
                    if (params != null) {
                        centerButton.setLayoutParams(params);
                    }
                }

                leftButton = v_buttons.findViewById(R.id.button_left);
                if (leftButton != null) {
                    leftButton.setText(r3_text);
                    leftButton.setVisibility(View.GONE);
                    if (params != null) {
                        leftButton.setLayoutParams(params);
                    }
                }

                ll_content.addView(v_buttons);
            }
        }
        scroll.addView(ll_content);

    }

    /**
     * Replaces any earlier click handler and makes the button visible. A null runnable still shows
     * the button, but clicks then do nothing. The center and left variants below work the same
     * way.
     */
    public void setRightAction(final Runnable r1) {
        if (rightButton != null) {
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (r1 != null) {
                        r1.run();
                    }
                }
            });
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    public void setCenterAction(final Runnable r2) {
        if (centerButton != null) {
            centerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (r2 != null) {
                        r2.run();
                    }
                }
            });
            centerButton.setVisibility(View.VISIBLE);
        }
    }

    public void setLeftAction(final Runnable r3) {
        if (leftButton != null) {
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (r3 != null) {
                        r3.run();
                    }
                }
            });
            leftButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the body, then adds the new content first and the saved button row after it, so the
     * buttons stay below the content; the button views and their handlers are reused as they are.
     */
    public void replaceContent(String thumb_url, View content) {
        if (ll_content != null) {
            ll_content.removeAllViews();

            ll_content.addView(content);
            // Important, because the progress could have no buttons
            if (v_buttons != null) {
                ll_content.addView(v_buttons);
            }
        }
        // A null or empty url leaves the current icon unchanged, so a thumbnail from an earlier
        // call stays shown.
        loadThumb(thumb_url);

        // Refresh view rootview
        if (rootView != null) {
            rootView.invalidate();
        }
    }

    private void loadThumb(String thumb_url) {
        AppUtils.logDebug("AppCustomDialog", "thumb_url: " + thumb_url);
        if (thumb_url != null && !thumb_url.equals("") && iconView != null) {
            // A string that parses as an int is treated as a drawable resource id; any other
            // non-empty string is loaded as a URL, with no_thumb shown as the placeholder. Either
            // way the icon is made visible, while a null or empty value leaves the icon view
            // untouched.
            try {
                int icon = Integer.parseInt(thumb_url);
                GlideHelper.loadResourceThumb(getContext(), icon, iconView);
                iconView.setVisibility(View.VISIBLE);
            } catch (NumberFormatException e) {
                GlideHelper.loadUrlWithPlaceholder(getContext(), thumb_url, iconView, R.drawable.no_thumb);
                iconView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes an open dialog in place with the effect's current state; nothing changes when the
     * activity is null, because no view is built.
     */
    public void showProgress(Activity a, SharedStyleEffect lao) {
        View content = buildProgressView(a, lao);
        if (content != null) {
            replaceContent(lao.thumbnailUrl, content);
        }
    }

    private static View buildProgressView(Activity a, SharedStyleEffect lao) {
        View view;
        if (a != null) {
            view = a.getLayoutInflater().inflate(R.layout.progress_wheel, null);

            TextView message_view = view.findViewById(R.id.text);
            String message;
            // Picks the message: failed hides the spinner and shows failed_style, and progress 0
            // shows enqueued. Any other progress, for example 42, gives the processing text
            // followed by three spaces and "42%".
            if (lao.failed) {
                View progress = view.findViewById(R.id.wait_progress);
                progress.setVisibility(View.GONE);
                message = a.getResources().getString(R.string.failed_style);
            } else if (lao.progress == 0) {
                message = a.getResources().getString(R.string.enqueued);
            } else {
                message = a.getResources().getString(R.string.processing) + "   " + lao.progress + "%";
            }
            message_view.setText(message);

            // The getColor overload that takes a theme exists only from API 23 (M), so older
            // devices use the single-argument form.
            if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
                message_view.setTextColor(a.getResources().getColor(R.color.alert_dialog_title_color, null));
            } else {
                message_view.setTextColor(a.getResources().getColor(R.color.alert_dialog_title_color));
            }

            LinearLayout.LayoutParams content_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            view.setLayoutParams(content_params);
        } else {
            view = null;
        }
        return view;
    }

    /**
     * Creates and shows a white-styled progress dialog whose only button is an OK right button
     * that cancels it; the center and left buttons get null text and no action, so they stay
     * hidden. Returns null when the activity is null.
     */
    public static AppCustomDialog showProgressDialog(final Activity a, SharedStyleEffect lao) {
        AppCustomDialog b_;
        if (a != null) {
            View content = buildProgressView(a, lao);
            b_ = AppCustomDialog.newInstance(a, lao.effectId, lao.title, content, a.getResources().getString(R.string.ok2), null, null, lao.thumbnailUrl);
            b_.findViewById(R.id.titledialog_frame).setBackgroundResource(R.color.white);
            b_.findViewById(R.id.root).setBackgroundResource(R.color.white);
            final TextView dialog_title = b_.findViewById(R.id.title_dialog);
            dialog_title.setTextColor(Color.BLACK);
            // Shadow color 0 is fully transparent, which turns off the visible text shadow.
            dialog_title.setShadowLayer(1, 1, 1,0);
            b_.setCancelable(true);
            final AppCustomDialog dialog = b_;
            b_.setRightAction(new Runnable() {
                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            b_.show();
        } else {
            b_ = null;
        }
        return b_;
    }
}
