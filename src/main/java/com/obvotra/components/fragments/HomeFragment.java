package com.obvotra.components.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.files.MemoryUtils;
import com.obvotra.components.notifications.NotificationRegistration;
import com.obvotra.components.utils.AppConfig;

/**
 * The settings screen of the drawer (entry -1006). Each control writes the preference that the
 * rest of the app reads:
 * <ul>
 * <li>notifications: "notifications_enabled" in the preferences named after the package, the
 * ones NotificationRegistration reads (read here through {@link #isNotificationsEnabled});</li>
 * <li>save format (only with the "selectImageFormat" argument): default preference
 * "save_format", "JPG" or "PNG" (read through {@link #getSaveFormat});</li>
 * <li>always HD (only with the "HD" argument): default preference "alwaysHD" (OptionsBox);</li>
 * <li>tile size (only with the "tileSize" argument): default preference "tileSize" and
 * AppConfig.tileSize (MemoryUtils).</li>
 * </ul>
 * The "full" and "appSubscription" arguments choose the version line at the top.
 */
public class HomeFragment extends BaseFragment {

    static final String SAVE_FORMAT = "save_format";
    static final String NOTIFICATIONS = "notifications_enabled";
    static final String ALWAYS_HD = "alwaysHD";
    static final String TILE_SIZE = "tileSize";

    static final String FORMAT_JPG = "JPG";
    static final String FORMAT_PNG = "PNG";

    public HomeFragment() {
    }

    /**
     * @return the format chosen for saved images, "JPG" (the default) or "PNG"
     */
    public static String getSaveFormat(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString(SAVE_FORMAT, FORMAT_JPG);
    }

    /**
     * @return whether notifications are on (the default)
     */
    public static boolean isNotificationsEnabled(Context context) {
        return getNotificationPrefs(context).getBoolean(NOTIFICATIONS, true);
    }

    /**
     * Stores the defaults of the settings not set yet, so the screen and the readers start from
     * the same values.
     */
    public static void initHomeFragment(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        if (!prefs.contains(SAVE_FORMAT)) {
            prefs.edit().putString(SAVE_FORMAT, FORMAT_JPG).apply();
        }
        SharedPreferences notificationPrefs = getNotificationPrefs(activity);
        if (!notificationPrefs.contains(NOTIFICATIONS)) {
            notificationPrefs.edit().putBoolean(NOTIFICATIONS, true).apply();
        }
    }

    /**
     * NotificationRegistration keeps its values in the preferences named after the package.
     */
    private static SharedPreferences getNotificationPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        TextView status = (TextView) rootView.findViewById(R.id.settings_status);
        if (args.getBoolean("full")) {
            status.setText(args.getBoolean("appSubscription") ? R.string.settings_subscribed : R.string.settings_full_version);
        } else {
            status.setText(R.string.settings_free_version);
        }

        CheckBox notifications = (CheckBox) rootView.findViewById(R.id.settings_notifications);
        notifications.setText(R.string.settings_notifications);
        notifications.setChecked(isNotificationsEnabled(getActivity()));
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getNotificationPrefs(buttonView.getContext()).edit().putBoolean(NOTIFICATIONS, isChecked).commit();
                // Registers with the server, or removes the registration when turned off.
                NotificationRegistration.registerIfNeeded(buttonView.getContext());
            }
        });

        CheckBox alwaysHd = (CheckBox) rootView.findViewById(R.id.settings_always_hd);
        if (args.getBoolean("HD")) {
            alwaysHd.setText(R.string.settings_always_hd);
            alwaysHd.setChecked(prefs.getBoolean(ALWAYS_HD, false));
            alwaysHd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean(ALWAYS_HD, isChecked).apply();
                }
            });
        } else {
            alwaysHd.setVisibility(View.GONE);
        }

        View formatLayout = rootView.findViewById(R.id.settings_format_layout);
        if (args.getBoolean("selectImageFormat")) {
            ((TextView) rootView.findViewById(R.id.settings_format_label)).setText(R.string.settings_save_format);
            RadioGroup format = (RadioGroup) rootView.findViewById(R.id.settings_format);
            format.check(FORMAT_PNG.equals(getSaveFormat(getActivity())) ? R.id.settings_format_png : R.id.settings_format_jpg);
            format.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    prefs.edit().putString(SAVE_FORMAT, checkedId == R.id.settings_format_png ? FORMAT_PNG : FORMAT_JPG).apply();
                }
            });
        } else {
            formatLayout.setVisibility(View.GONE);
        }

        View tileLayout = rootView.findViewById(R.id.settings_tile_layout);
        if (args.getBoolean("tileSize")) {
            ((TextView) rootView.findViewById(R.id.settings_tile_label)).setText(R.string.settings_tile_size);
            Spinner tileSpinner = (Spinner) rootView.findViewById(R.id.settings_tile_size);
            String[] sizes = new String[MemoryUtils.TILE_SIZES.length];
            int selected = 0;
            int current = prefs.getInt(TILE_SIZE, AppConfig.tileSize);
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = Integer.toString(MemoryUtils.TILE_SIZES[i]);
                if (MemoryUtils.TILE_SIZES[i] == current) {
                    selected = i;
                }
            }
            ArrayAdapter<String> sizesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, sizes);
            sizesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            tileSpinner.setAdapter(sizesAdapter);
            tileSpinner.setSelection(selected);
            tileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner also reports its first selection; only a change is stored.
                    if (MemoryUtils.TILE_SIZES[position] != prefs.getInt(TILE_SIZE, AppConfig.tileSize)) {
                        AppConfig.tileSize = MemoryUtils.TILE_SIZES[position];
                        prefs.edit().putInt(TILE_SIZE, AppConfig.tileSize).apply();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            tileLayout.setVisibility(View.GONE);
        }

        return rootView;
    }
}
