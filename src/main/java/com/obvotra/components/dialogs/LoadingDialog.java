/*
 * A cancelable progress dialog with no title bar, showing a message from a string resource with
 * the layout's cancel button hidden.
 */
package com.obvotra.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obvotra.components.R;

/**
 * Progress dialog that shows a message
 *
 */
public class LoadingDialog extends Dialog {

  public LoadingDialog(Context context, int theme, int text) {
    super(context, theme);

    // Window features have to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.progress_layout);
    setCancelable(true);

    TextView textView = (TextView) findViewById(R.id.text);
    // text is a string resource id.
    textView.setText(text);
    findViewById(R.id.cancel_button).setVisibility(View.GONE);

  }

}
