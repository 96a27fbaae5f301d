/*
 * Shows a policy dialog whose text is built as HTML from four caller-supplied fragments placed
 * around fixed links. The text goes into a TextView with clickable links inside a vertical
 * LinearLayout. That layout is the content of an AppCustomDialog, and its right action dismisses
 * the dialog.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.utils.AppUtils;

public class PolicyDialogHelper {

    /**
     * Fragments are joined in order: msg1, a privacy link whose text is msg2, msg3, a list of tool
     * links, msg4, then library links. The caller's strings are inserted unescaped, so any markup
     * in them is interpreted by Html.fromHtml.
     */
    public void show(Activity activity, String title, String policy_msg1, String policy_msg2,
                                      String policy_msg3, String policy_msg4, String button_back) {
        String policy_msg;

        if (activity.getPackageName().startsWith("io.zentevan.painnt")){
            policy_msg = policy_msg1+
                    " <a href=http://www.company.example/privacy.html>"+policy_msg2+"</a> "+policy_msg3+
                    " <a href=http://www.imagemagick.org/script/index.php>Imagemagick</a>, "+
                    "<a href=http://www.gimp.org/>GIMP</a>, "+
                    "<a href=http://gmic.sourceforge.net/>G'MIC</a>. "+policy_msg4+
                    " <a href=https://www.ffmpeg.org/>ffmpeg</a>, <a href=http://opencv.org/>OpenCV</a>, <a href=http://gimpressionist.example/>GIMPressionist</a>, <a href=http://github.com/bumptech/glide>Glide</a>, <a href=http://android.googlesource.com/platform/frameworks/volley>Volley</a>, <a href=http://square.github.io/okhttp/>Okhttp</a>, <a href=http://github.com/square/leakcanary>Leakcanary</a>.";
        } else {
            policy_msg = policy_msg1+
                    " <a href=http://www.company.example/privacy.html>"+policy_msg2+"</a> "+policy_msg3+
                    " <a href=http://www.imagemagick.org/script/index.php>Imagemagick</a>, "+
                    "<a href=http://www.gimp.org/>GIMP</a>, "+
                    "<a href=http://gmic.sourceforge.net/>G'MIC</a>. "+policy_msg4+
                    " <a href=https://www.ffmpeg.org/>ffmpeg</a>, <a href=http://opencv.org/>OpenCV</a>, <a href=http://gimpressionist.example/>GIMPressionist</a>, <a href=http://github.com/bumptech/glide>Glide</a>, <a href=http://android.googlesource.com/platform/frameworks/volley>Volley</a>, <a href=http://square.github.io/okhttp/>Okhttp</a>, <a href=http://github.com/square/leakcanary>Leakcanary</a>.";
        }

        LinearLayout content = new LinearLayout(activity);

        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setGravity(Gravity.CENTER);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(activity);
        // Html.fromHtml turns each anchor into a URL span.
        tv.setText(Html.fromHtml(policy_msg));
        tv.setTextSize(16);
        // Padding is 4 dp left and right and 5 dp top and bottom, converted to pixels for the
        // device density.
        tv.setPadding(
                AppUtils.dpToPx(activity, 4),
                AppUtils.dpToPx(activity, 5),
                AppUtils.dpToPx(activity, 4),
                AppUtils.dpToPx(activity, 5)
        );
        // Without LinkMovementMethod the spans are drawn as links but do not respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        content.addView(tv);

        // button_back is passed as a button label and the other two labels are empty; the right
        // action is attached below, before show.
        final AppCustomDialog dialog = new AppCustomDialog(activity, title, content, button_back, "", "", LinearLayout.VERTICAL, null, 0);

        Runnable dismissAction = new Runnable() {
            @Override
            public void run() {
                if(dialog != null)
                    dialog.dismiss();
            }
        };
        dialog.setRightAction(dismissAction);

        dialog.show();
    }

}
