/*
 * Shows a list of item names in a dialog placed near a clicked view, and resets the item the user
 * picks. The dialog acts as that view's click listener. Each click rebuilds the list adapter from
 * the items, notifies the owning activity, which must implement CardHost or the cast fails, and
 * shows the dialog. Picking a row dismisses the dialog and calls reset on that item.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CardDialog extends Dialog implements android.view.View.OnClickListener {

    public CardDialog(Activity a, List<NamedItem> list_item_card) {
        super(a, R.style.CardDialogTheme);

        setOwnerActivity(a);

        items = list_item_card;

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.card_dialog);

        cardList = findViewById(R.id.card_list);
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.logDebug("CardDialog", "Entro on Item Click, " + position);
                dismiss();
                // Dismisses before calling reset; position indexes the same list given to the
                // constructor, in the order used for the names.
                list_item_card.get(position).reset();
            }
        });
    }

    private ListView cardList;
    private List<NamedItem> items;

    @Override
    public void onClick(View v) {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            strings.add(items.get(i).getName());
        }

        ArrayAdapter<String> mArr = new ArrayAdapter<>(getContext().getApplicationContext(), R.layout.list_item, strings);
        cardList.setAdapter(mArr);
        mArr.notifyDataSetChanged();

        ((CardHost)getOwnerActivity()).onCardShown(this);

        int[] pos = new int[]{0, 0};
        v.getLocationOnScreen(pos);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        // Puts the dialog 40 px right of and 70 px above the clicked view's top-left corner on
        // screen; a view at (100, 500) gives (140, 430).
        wmlp.x = pos[0] + 40;
        wmlp.y = pos[1] - 70;

        show();
    }

    public interface CardHost {
        void onCardShown(Dialog card);
    }
}
