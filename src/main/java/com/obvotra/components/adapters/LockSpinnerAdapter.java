/*
 * Spinner adapter whose rows show a label in a configurable size and colour, plus a lock icon for
 * positions flagged in a parallel boolean array. The closed spinner and its drop-down share one
 * row builder.
 */
package com.obvotra.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvotra.components.R;

public class LockSpinnerAdapter extends ArrayAdapter<String>{

	LayoutInflater inflater = null;
	String[] labels = null;
	boolean[] locks = null;
    /**
     * Passed to setTextSize, which reads it as sp.
     */
    int textSize = 18;
    boolean darkText;

    public LockSpinnerAdapter(Context context, String[] list_str, boolean[] list_locks) {
		super(context.getApplicationContext(), R.layout.spinner_locktext_adapter, list_str);
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		labels = list_str;
		locks = list_locks;
        darkText = false;
	}
	
    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt){
        return createView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt){
        return createView(pos, cnvtView, prnt);
    }

    /**
     * A new row is inflated on every call and recycledView is ignored. The lock shows only when
     * locks has a true entry at this position; a null or shorter array hides it.
     */
    public View createView(int position, View recycledView, ViewGroup parent){
        View mySpinner = inflater.inflate(R.layout.spinner_locktext_adapter, parent, false);
        TextView main_text = (TextView) mySpinner.findViewById(R.id.text_main_seen);
        main_text.setText(labels[position]);
        main_text.setTextSize(textSize);
        if (!darkText)
            main_text.setTextColor(mySpinner.getResources().getColor(R.color.white));
        else
            main_text.setTextColor(mySpinner.getResources().getColor(R.color.darkgray));
        if(locks != null && position < locks.length && (locks[position]))
            mySpinner.findViewById(R.id.lock_opt).setVisibility(View.VISIBLE);
        else
            mySpinner.findViewById(R.id.lock_opt).setVisibility(View.GONE);
        return mySpinner;
    }
}
