/*
 * Builds the parameter-editing panel for an OfflineEffect by creating one option view per
 * parameter, picked by the parameter's type string, and placing each view into titled sections.
 * The effect's declared groups decide each view's section and slot. Parameters no group lists go
 * to an "OTHER OPTIONS" or "DEBUG" section, which is shown only when AppConfig.debug is set.
 * Widget callbacks write new values straight into the shared Param objects and report them through
 * ParamChangeListener. Integer and float parameters map their range onto whole seek bar steps and
 * can also be typed into an edit dialog that checks the range. generateEffectLayout is the entry
 * point: it builds the groups, creates and sorts the views, then attaches the non-empty sections
 * to the panel.
 */
package io.zentevan.taskmanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.dialogs.ColorPickerDialog;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Every member is static and the class keeps no fields of its own; the only state shared between
 * callbacks is the Param objects they capture and change.
 */
public class ParamsLayoutHelper {

    /**
     * Receives the whole current text of an EditText each time bindTextListeners sees a possible
     * change, so the same text can arrive several times in a row.
     */
    public interface TextChangeListener {
        void onTextChanged2(String text);
    }

    /**
     * Receives the already converted parameter value as a string, such as "35" or "1.3", not the
     * raw seek bar step.
     */
    public interface ProgressListener {
        void onProgressSet(String progress);
    }

    /**
     * Receives the parameter name and its new value string; for seek bars the name is read back
     * from the option's title view, which bindOptionTitle filled with param.name.
     */
    public interface ParamChangeListener {
        void onValueChanged(String param, String value);
    }

    /**
     * Collects the option views of one titled section; header is the key that findGroup matches
     * on, and footer is shown under the section.
     */
    public static class ParamGroup {
        public String header;
        public String footer;
        /**
         * In sized groups this list can hold null placeholders for slots that no view filled;
         * generateEffectLayout skips the nulls when it attaches views.
         */
        List<ViewGroup> views;

        /**
         * Unsized groups only grow by addView, so their views keep arrival order;
         * createParamGroups uses this form for the two catch-all sections.
         */
        public ParamGroup(String header, String footer) {
            AppUtils.logDebug("paramsLayoutHelper", "Created group " + header + " with variable size");
            this.views = new LinkedList<>();
            this.header = header;
            this.footer = footer;
        }

        /**
         * Pre-filling with nulls lets insertView place a view at its declared index even when
         * later slots are filled first; for example, size 3 starts as [null, null, null].
         */
        public ParamGroup(String header, String footer, int size) {
            AppUtils.logDebug("paramsLayoutHelper", "Created group " + header + " with size " + size);
            this.views = new ArrayList<>(size);
            for(int i = 0; i < size; i++) {
                this.views.add(null);
            }
            this.header = header;
            this.footer = footer;
        }

        public void addView(ViewGroup view) {
            this.views.add(view);
        }

        /**
         * A null placeholder at the position is replaced, while an occupied slot or a position
         * past the end gets a plain insert. Example: [null, null, null] with insertView(v, 1)
         * gives [null, v, null]; a second insertView(w, 1) finds v there and gives [null, w, v,
         * null].
         */
        public void insertView(ViewGroup view, int position) {
            if(position < this.views.size() && this.views.get(position) == null) {
                this.views.remove(position);
            }
            this.views.add(position, view);


            AppUtils.logDebug("paramsLayoutHelper", "Temp param group Views order " + Arrays.toString(this.views.toArray()));

        }
    }

    /**
     * Puts the view into the first declared group whose params array holds param_id, at that id's
     * index, so the group's listing order sets the on-screen order. A parameter no group lists
     * goes to DEBUG when its display is "none", otherwise to OTHER OPTIONS. A null view is dropped
     * without touching any group.
     */
    private static void addParamToGroup(int param_id, ViewGroup param_view,
                                        OfflineEffect.Group[] groups, List<ParamGroup> groups_views,
                                        String display) {
        if(param_view == null) {
            return;
        }

        for(OfflineEffect.Group group: groups) {
            if(group.params == null) {
                continue;
            }
            // The lookup is by header, so if two declared groups share a header, all their params
            // land in the first such group.
            ParamGroup this_group = findGroup(groups_views, group.header);
            for(int i = 0; i < group.params.length; i++) {
                int param = group.params[i];
                if(param_id == param) {
                    AppUtils.logDebug("paramsLayoutHelper", "Adding param " + param_id + " " + param_view + " to group " + group.header +
                            " in pos " + i);
                    this_group.insertView(param_view, i);
                    return;
                }
            }
        }
        // display must be non-null here; comparing with "none" decides between the two catch-all
        // sections.
        if(display.equals("none")) {
            ParamGroup this_group = findGroup(groups_views, "DEBUG");
            this_group.addView(param_view);
        } else {
            ParamGroup this_group = findGroup(groups_views, "OTHER OPTIONS");
            this_group.addView(param_view);
        }
    }

    /**
     * Linear search by header equality. The fallback returns DEBUG when the list comes from
     * createParamGroups, because that method appends DEBUG last.
     */
    private static ParamGroup findGroup(List<ParamGroup> groups_views, String header) {
        for(ParamGroup group: groups_views) {
            if(group.header.equals(header)) {
                return group;
            }
        }
        // Falls back to the last group
        return groups_views.get(groups_views.size() - 1);
    }

    /**
     * Calls equals on title and footer, so both must be non-null; an empty string hides the
     * matching text view instead of showing a blank line. Returns null when context is null.
     */
    public static ViewGroup createTitledGroup(Context context, String title, String footer, ViewGroup params_panel) {
        ViewGroup in = null;
        if (context != null) {
            // Passing params_panel as parent with attachToRoot false gives the view layout params
            // from the panel, but leaves attaching to the caller.
            LayoutInflater inflater = (LayoutInflater) context
                    .getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            in = (ViewGroup) inflater.inflate(R.layout.group_title_and_footer, params_panel, false);
            if(!title.equals("")) {
                TextView titleText = ((TextView) in.findViewById(R.id.group_title));
                titleText.setText(title);
            } else {
                in.findViewById(R.id.group_title).setVisibility(View.GONE);
            }
            if(!footer.equals("")) {
                TextView footerText = ((TextView) in.findViewById(R.id.group_footer));
                footerText.setText(footer);
            } else {
                in.findViewById(R.id.group_footer).setVisibility(View.GONE);
            }
        }

        return in;
    }

    /**
     * One sized group per declared group that has params, in declared order, followed by OTHER
     * OPTIONS and DEBUG. Example: groups A (3 params), B (null params), C (2 params) give [A with
     * 3 slots, C with 2 slots, OTHER OPTIONS, DEBUG].
     */
    private static List<ParamGroup> createParamGroups(OfflineEffect.Group[] groups) {
        List<ParamGroup> groups_list = new LinkedList<>();
        for(OfflineEffect.Group group: groups) {
            if(group.params == null || group.params.length <= 0) {
                continue;
            }
            ParamGroup paramGroup = new ParamGroup(group.header, group.footer, group.params.length);
            groups_list.add(paramGroup);
        }
        groups_list.add(new ParamGroup("OTHER OPTIONS", ""));
        groups_list.add(new ParamGroup("DEBUG", ""));
        return groups_list;
    }

    /**
     * Uses the activity's own inflater, so the activity theme applies; the view is not attached to
     * option_list, and the result is null when activity is null.
     */
    public static ViewGroup inflateLayout(Activity activity, int layout, ViewGroup option_list) {
        ViewGroup in = null;
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            in = (ViewGroup) inflater.inflate(layout, option_list, false);
        }

        return in;
    }

    /**
     * setTheme runs on the activity before inflating so the inflated views resolve their
     * attributes from that theme; the theme stays set on the activity afterwards. Any inflation
     * exception is logged and null is returned.
     */
    public static ViewGroup inflateThemedLayout(Activity activity, int layout,
                                                ViewGroup option_list, int theme) {
        ViewGroup inflated_layout = null;
        if (activity != null) {
            activity.setTheme(theme);
            LayoutInflater in = activity.getLayoutInflater();
            try {
                inflated_layout = (ViewGroup) in.inflate(layout, option_list, false);

            } catch (Exception e) {
                AppUtils.logErrorWithThrowable("paramsLayoutHelper", "Error inflating the switch compat ", e);
            }
        }

        return inflated_layout;
    }

    /**
     * The view must contain param_title and param_footer; description must be non-null, and an
     * empty one hides the footer.
     */
    public static void bindOptionTitle(View option, final String name, String description) {
        if (option != null) {
            final TextView title = (TextView) option.findViewById(R.id.param_title);
            title.setText(name);
            AppUtils.logDebug("paramsLayoutHelper", "set title click listener to " + title);
            // A tap shows the full name as a toast only when the title is cut short on screen.
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.logDebug("paramsLayoutHelper", "click of " + v + " name " + name +
                            " ellipsis " + title.getLayout().getEllipsisCount(0));
                    // A first-line ellipsis count above zero means the title was truncated; a name
                    // that fits gives 0 and the tap does nothing.
                    if(title.getLayout().getEllipsisCount(0) > 0) {
                        AppUtils.logDebug("paramsLayoutHelper", "long click of " + v + " name " + name);
                        if(v != null && v.getContext() != null) {
                            Toast tooltip = Toast.makeText(v.getContext(), name,
                                    Toast.LENGTH_SHORT);
                            tooltip.show();
                        }
                    }
                }
            });


            // A long press opens the view's context menu; returning false leaves the event
            // unconsumed, so other long-click handling still runs.
            title.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.showContextMenu();
                    return false;
                }
            });

            if(!description.equals("")) {
                TextView subtitle = (TextView) option.findViewById(R.id.param_footer);
                subtitle.setText(description);
            } else {
                option.findViewById(R.id.param_footer).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives the thumb one color and the track another, with the same color in the checked and
     * unchecked states, so a disabled switch looks the same whichever way it is set.
     */
    private static void tintSwitch(Context context, Switch param_switch) {
        int thumb, track;

        // The two-argument getColor, which takes a theme, exists from API 23 (M); older devices
        // use the one-argument form.
        if (AppConfig.sdkInt >= Build.VERSION_CODES.M) {
            thumb = context.getResources().getColor(R.color.blackgrid_text_color, null);
        } else {
            thumb = context.getResources().getColor(R.color.blackgrid_text_color);
        }
        if (AppConfig.sdkInt >= Build.VERSION_CODES.M) {
            track = context.getResources().getColor(R.color.transp_grid_text_color, null);
        } else {
            track = context.getResources().getColor(R.color.transp_grid_text_color);
        }
        // Each state row pairs with the color at the same index in thumbColors and trackColors.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked}, // unchecked
                new int[] {  android.R.attr.state_checked}  // checked
        };
        int[] thumbColors = new int[] {
                thumb,
                thumb
        };
        int[] trackColors = new int[] {
                track,
                track
        };

        // DrawableCompat.wrap makes setTintList take effect on older platform versions as well;
        // the highlight color below is set on every API level.
        if (AppConfig.sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable thumbDrawable = DrawableCompat.wrap(param_switch.getThumbDrawable());
            DrawableCompat.setTintList(thumbDrawable,
                    new ColorStateList(states, thumbColors)
            );
            param_switch.setThumbDrawable(thumbDrawable);
            Drawable trackDrawable = DrawableCompat.wrap(param_switch.getTrackDrawable());
            DrawableCompat.setTintList(trackDrawable,
                    new ColorStateList(states, trackColors)
            );
            param_switch.setTrackDrawable(trackDrawable);
        }
        param_switch.setHighlightColor(thumb);
    }

    /**
     * The title comes from a string resource rather than the param, and no footer is shown. A
     * click does not change param.value; it reports the current value so the listener can act on
     * it.
     */
    protected static ViewGroup createImageOption(final Activity activity, LinearLayout params_panel,
                                                 final OfflineEffect.Param param,
                                                 final ParamChangeListener listener, final boolean disabled) {
        ViewGroup in = null;

        if (activity != null) {
            in = inflateLayout(activity, R.layout.input_photo_option, params_panel);
            bindOptionTitle(in, activity.getResources().getString(R.string.chooseframe), "");

            ImageView image_thumb = ((ImageView) in
                    .findViewById(R.id.photo_thumb));
            // A null value shows the bundled frame drawable; otherwise the value is loaded as the
            // image source, with the same drawable as placeholder.
            if(param.value == null) {
                GlideHelper.loadResourceThumb(activity, R.drawable.drawer_frame, image_thumb);
            } else {
                GlideHelper.loadHighPriorityThumb(activity, param.value, image_thumb, R.drawable.drawer_frame);
            }
            AppUtils.logDebug("paramsLayoutHelper", "setting image to image thumb");

            in.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                        listener.onValueChanged(param.name, param.value);

                }
            });
        }

        return in;
    }

    /**
     * A value of "1" means on and any other string means off; param.value must be non-null. When
     * disabled, the switch is tinted, every toggle is undone and a toast shown, and the listener
     * is never called.
     */
    protected static ViewGroup createSwitchOption(final Activity activity,
                                                  LinearLayout params_panel,
                                                  final OfflineEffect.Param param,
                                                  final ParamChangeListener listener,
                                                  final boolean disabled, final int theme) {
        ViewGroup in = null;

        if (activity != null) {
            in = inflateThemedLayout(activity, R.layout.option_switch, params_panel, theme);

            bindOptionTitle(in, param.name, param.description);
            final Switch param_switch = (Switch) in
                    .findViewById(R.id.param_switch);

            AppUtils.logDebug("paramsLayoutHelper", "param_switch  " + param_switch);
            if (param_switch != null) {
                final String param_value = param.value;
                AppUtils.logDebug("paramsLayoutHelper", "param_value: " + param_value);
                if(disabled) tintSwitch(activity, param_switch);
                // The checked state is set before the change listener is attached, so the starting
                // value is not reported as a change.
                param_switch.setChecked(param_value.equals("1"));

                param_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        AppUtils.logDebug("paramsLayoutHelper", "onCheckedChanged CompoundButton: " + button);
                        if(!disabled) {
                            // param.value is updated before notifying, so the listener sees the
                            // same value it is handed.
                            param.value = isChecked ? "1" : "0";
                            listener.onValueChanged(param.name, param.value);
                        } else {
                            // Setting the opposite state puts the switch back where it was before
                            // the user's toggle.
                            button.setChecked(!isChecked);
                            Toast.makeText(activity, R.string.lock_fullversion,
                                        Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }

        return in;
    }

    /**
     * Dragging the seek bar only writes param.value; the listener hears about it when the drag
     * ends, through setupIntSeekBar. Tapping the current value opens an edit dialog that validates
     * the typed number against the range before applying it.
     */
    protected static ViewGroup createIntegerOption(final Activity activity, final int width,
                                                   LinearLayout params_panel,
                                                   final OfflineEffect.Param param,
                                                   final ParamChangeListener listener, final boolean disabled) {
        ViewGroup in = null;

        if (activity != null) {
            in = inflateLayout(activity, R.layout.option_seekbar, params_panel);

            // bindOptionTitle must run before setupIntSeekBar, because the seek bar reads the
            // title text once as the name it reports.
            bindOptionTitle(in, param.name, param.description);
            setupIntSeekBar(in, param.range.min, param.range.max, param.range.increment, param.value, new ProgressListener() {
                public void onProgressSet(String progress) {
                    param.value = String.valueOf(progress);
                }
            }, listener);

            final ViewGroup param_view = in;
            // Runs after the seek bar exists, because the toggle sets its layout params; the
            // option starts in the collapsed layout.
            setupExpandButton(activity, width, in, in.findViewById(R.id.expand_seekbar));

            TextView param_value = (TextView) in.findViewById(R.id.current_value);
            AppUtils.logDebug("paramsLayoutHelper", "setting int click listener, " + param.name);
            param_value.setClickable(true);
            param_value.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Read at tap time so the dialog shows the latest value; text that does not
                    // parse shows 0.
                    final int current_int = AppUtils.parseIntOrDefault(param.value, 0);

                    AppUtils.logDebug("paramsLayoutHelper", "int click listener, " + param.name);
                    showEditDialog(activity, param.name, param.range.min, param.range.max,
                            Integer.toString(current_int), "integer", new DialogEditListener() {
                                @Override
                                public void submit(String text) {
                                    // Text that does not parse keeps current_int. Example with
                                    // range "0".."100": typing "40" applies 40, while typing "150"
                                    // fails the check, shows a toast and leaves the value alone.
                                    int i = AppUtils.parseIntOrDefault(text, current_int);
                                    if (isIntInRange(param.range, i)) {
                                        param.value = Integer.toString(i);

                                        // Setting up again installs a new seek bar listener whose
                                        // ProgressListener also notifies on every progress change,
                                        // unlike the one attached when the option was built.
                                        setupIntSeekBar(param_view, param.range.min,
                                                param.range.max, param.range.increment, param.value,
                                                new ProgressListener() {
                                                    @Override
                                                    public void onProgressSet(String progress) {
                                                        param.value = progress;
                                                        listener.onValueChanged(param.name, param.value);
                                                    }
                                                }, listener);
                                        // Reported as a drag's end reports it.
                                        listener.onValueChanged(param.name, param.value);
                                    } else {
                                        Toast.makeText(activity, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            });
        }

        return in;
    }

    /**
     * Hiding the titles first makes the toggle take its collapse branch, so each option starts
     * with titles shown and the current value hidden; each later click flips between the two
     * layouts.
     */
    private static void setupExpandButton(final Activity activity, final int width, final ViewGroup param_view, View expand_button) {
        expand_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSeekBarExpansion(activity, width, param_view);
            }
        });
        param_view.findViewById(R.id.option_titles).setVisibility(View.GONE);
        toggleSeekBarExpansion(activity, width, param_view);
    }

    /**
     * The current layout is told apart by whether the titles are visible; width is the pixel width
     * the option row may use.
     */
    private static void toggleSeekBarExpansion(Context context, int width, View param_view) {
        if(context == null) {
            return;
        }
        View titles = param_view.findViewById(R.id.option_titles);
        View expand_button = param_view.findViewById(R.id.expand_seekbar);
        SeekBar seekbar = (SeekBar) param_view.findViewById(R.id.param_seekbar);
        TextView current = (TextView) param_view.findViewById(R.id.current_value);

        View expand_button_image = param_view.findViewById(R.id.expand_seekbar_image);
        if(titles.getVisibility() == View.VISIBLE) {
            titles.setVisibility(View.GONE);

            expand_button_image.setBackgroundResource(R.drawable.param_collapse);

            // Expanded row widths: value text 35dp, collapse button 30dp, and a margin of 80dp on
            // tablets, 60dp on phablets and 40dp otherwise.
            float edit_width = AppUtils.dpToPx(context, 35);
            float close_width = AppUtils.dpToPx(context, 30);
            int extra_dp;
            if(AppUtils.isTablet(context)) {
                extra_dp = AppUtils.dpToPx(context, 80);
            } else if(AppUtils.isPhablet(context)) {
                extra_dp = AppUtils.dpToPx(context, 60);
            } else {
                extra_dp = AppUtils.dpToPx(context, 40);
            }
            // Example at density 3 on a phone with width 1080: 1080 - (105 + 90) - 120 = 765
            // pixels for the seek bar.
            float seekbar_width = width - (edit_width + close_width) - extra_dp;
            float pixels_height = context.getResources().getDimension(R.dimen.height_options_preview);
            AppUtils.logDebug("paramsLayoutHelper",
                    "expand param to " + edit_width + "-" +
                        seekbar_width + "-" + close_width +
                        " of " + width +
                        " available");
            current.setLayoutParams(new LinearLayout.LayoutParams((int) edit_width, (int) pixels_height));

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) seekbar_width, ViewGroup.LayoutParams.WRAP_CONTENT);
            seekbar.setLayoutParams(llp);

            expand_button.setLayoutParams(new LinearLayout.LayoutParams((int) close_width, (int) pixels_height));

            AppUtils.logDebug("paramsLayoutHelper", "enabled!!!");
            current.setVisibility(View.VISIBLE);
        } else {
            // Collapsed row widths: expand button 30dp, seek bar 150dp, 40dp margin, and the
            // titles take what remains.
            titles.setVisibility(View.VISIBLE);

            expand_button_image.setBackgroundResource(R.drawable.param_expand);

            float expand_width = AppUtils.dpToPx(context, 30);
            float seekbar_width = AppUtils.dpToPx(context, 150);
            // Example at density 3 with width 1080: 1080 - (90 + 450) - 120 = 420 pixels for the
            // titles.
            float title_width = width - (expand_width + seekbar_width) - AppUtils.dpToPx(context, 40);
            float pixels_height = context.getResources().getDimension(R.dimen.height_options_preview);
            AppUtils.logDebug("paramsLayoutHelper",
                    "collapse param to " + title_width + "-" +
                            seekbar_width + "-" + expand_width +
                            " of " + width +
                            " available");
            // The titles container sits in a FrameLayout while the title text sits in a
            // LinearLayout, hence the two kinds of layout params.
            titles.setLayoutParams(new FrameLayout.LayoutParams((int) title_width, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView title = (TextView) titles.findViewById(R.id.param_title);
            title.setLayoutParams(new LinearLayout.LayoutParams((int) title_width, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) seekbar_width, ViewGroup.LayoutParams.WRAP_CONTENT);
            seekbar.setLayoutParams(llp);

            expand_button.setLayoutParams(new LinearLayout.LayoutParams((int) expand_width, (int) pixels_height));

            current.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the integer range onto seek bar steps: step = (value - min) / inc and value = inc *
     * step + min. Example: min 0, max 100, inc 5, value 25 gives 20 steps with progress 5; moving
     * to step 7 shows 35.
     */
    private static void setupIntSeekBar(final View param_view, String smin, String smax, String sinc,
                                        final String svalue, final ProgressListener progressListener,
                                        final ParamChangeListener listener) {
        final TextView current = (TextView) param_view.findViewById(R.id.current_value);
        current.setText(svalue);
        String param_name_text =
                ((TextView) param_view.findViewById(R.id.param_title)).getText().toString();


        // Fallbacks when strings do not parse: value 5, min value - 5, max value + 5, inc 1; so a
        // blank range around value 5 spans 0 to 10.
        final int value = AppUtils.parseIntOrDefault(svalue, 5);
        final int min = AppUtils.parseIntOrDefault(smin, value - 5);
        final int max = AppUtils.parseIntOrDefault(smax, value + 5);
        final int inc = AppUtils.parseIntOrDefault(sinc, 1);

        // Integer division rounds down, so a range that is not a whole number of increments loses
        // its top part; for example, 0..10 with inc 3 gives 3 steps and a highest value of 9.
        final int seek_max = (max - min) / inc;

        AppUtils.logDebug("paramsLayoutHelper", "seekbar string " + smin + "..." + smax + " +" + sinc + " value: " + svalue);
        AppUtils.logDebug("paramsLayoutHelper", "seekbar int " + min + "..." + max + " +" + inc + " value: " + value);

        final SeekBar seekbar = (SeekBar) param_view
                .findViewById(R.id.param_seekbar);
        seekbar.setMax(seek_max);
        // The starting step rounds down too, so value 7 with inc 5 from 0 sits at step 1, while
        // the text still shows "7" until the bar moves.
        seekbar.setProgress((value - min) / inc);

        final String param_name = param_name_text;

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Stores the step at touch start so that a touch which ends on the same step reports
            // nothing.
            int progressBefore = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for both user and programmatic changes; fromUser is not checked, so the
                // text and ProgressListener track every change.
                int param_progress = inc * progress + min;
                AppUtils.logDebug("paramsLayoutHelper", "progress changed " + param_progress);
                current.setText(Integer.toString(param_progress));
                progressListener.onProgressSet(Integer.toString(param_progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                progressBefore = seekBar.getProgress();
                AppUtils.logDebug("paramsLayoutHelper", "progress before " + progressBefore);
            }

            // Reports the value with the title text captured at setup as the parameter name, and
            // only when the drag moved the bar.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int after = seekBar.getProgress();
                int param_progress = inc * after + min;
                if (progressBefore != after) {
                    listener.onValueChanged(param_name, "" + param_progress);
                    AppUtils.logDebug("paramsLayoutHelper", "progress after " + param_progress);
                }
            }
        });
    }

    /**
     * Follows the same flow as the integer option, with float parsing, float range checks and a
     * hundredths step grid.
     */
    protected static ViewGroup createFloatOption(final Activity activity, final int width,
                                                 LinearLayout params_panel,
                                                 final OfflineEffect.Param param,
                                                 final ParamChangeListener listener,
                                                 final boolean disabled) {
        ViewGroup in = null;

        if (activity != null) {
            in = inflateLayout(activity, R.layout.option_seekbar, params_panel);

            bindOptionTitle(in, param.name, param.description);
            setupFloatSeekBar(in, param.range.min, param.range.max, param.range.increment, param.value,
                    new ProgressListener() {
                        @Override
                        public void onProgressSet(String progress) {
                            param.value = progress;
                        }
                    }, listener);
            final ViewGroup param_view = in;
            setupExpandButton(activity, width, in, in.findViewById(R.id.expand_seekbar));

            TextView param_value = (TextView) in.findViewById(R.id.current_value);
            AppUtils.logDebug("paramsLayoutHelper", "setting float click listener " + param.name);
            param_value.setClickable(true);
            param_value.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Read at tap time; a value that does not parse shows 0.0 in the dialog and
                    // becomes the fallback for the typed text.
                    final float current_float = AppUtils.parseFloatOrDefault(param.value, 0.0f);

                    AppUtils.logDebug("paramsLayoutHelper", "float click listener, " + param.name);
                    showEditDialog(activity, param.name, param.range.min, param.range.max,
                            Float.toString(current_float), "float", new DialogEditListener() {
                                @Override
                                public void submit(String text) {
                                    // Example with range "0".."2": typing "1.5" applies 1.5, while
                                    // "2.5" shows the invalid-value toast.
                                    float f = AppUtils.parseFloatOrDefault(text, current_float);
                                    if (isFloatInRange(param.range, f)) {
                                        param.value = Float.toString(f);

                                        // As in the integer option, the new listener notifies on
                                        // every progress change from now on.
                                        setupFloatSeekBar(param_view, param.range.min, param.range.max,
                                                param.range.increment, param.value,
                                                new ProgressListener() {
                                                    @Override
                                                    public void onProgressSet(String progress) {
                                                        param.value = progress;
                                                        listener.onValueChanged(param.name, param.value);

                                                    }
                                                }, listener);
                                        listener.onValueChanged(param.name, param.value);
                                    } else {
                                        Toast.makeText(activity, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            });
        }

        return in;
    }

    /**
     * Inclusive check with fallbacks 0 to 2 when the range strings do not parse; example: 2.0
     * passes and 2.01 fails.
     */
    private static boolean isFloatInRange(OfflineEffect.Param.Range range, float currentFloat) {
        float min = AppUtils.parseFloatOrDefault(range.min, 0.0f);
        float max = AppUtils.parseFloatOrDefault(range.max, 2.0f);

        return min <= currentFloat && currentFloat <= max;
    }

    /**
     * Inclusive check with fallbacks 0 to 10 when the range strings do not parse; example: 10
     * passes and 11 fails.
     */
    private static boolean isIntInRange(OfflineEffect.Param.Range range, int i) {
        float min = AppUtils.parseIntOrDefault(range.min, 0);
        float max = AppUtils.parseIntOrDefault(range.max, 10);

        return min <= i && i <= max;
    }

    /**
     * Scales everything by 100 and rounds, so steps work on a hundredths grid. Example: min "0.0",
     * max "2.0", inc "0.1", value "1.0" give 0, 200 and 10, so 20 steps with progress 10; step 13
     * shows 1.3.
     */
    private static void setupFloatSeekBar(final View param_view, String smin, String smax,
                                          String sinc, String svalue,
                                          final ProgressListener progressListener,
                                          final ParamChangeListener listener) {
        final TextView current = (TextView) param_view
                .findViewById(R.id.current_value);
        current.setText(svalue);

        // Fallbacks when strings do not parse: value 0.5, min value - 0.5, max value + 0.5, inc
        // 0.1.
        final float valuef = AppUtils.parseFloatOrDefault(svalue, 0.5f);
        final int value = Math.round(100 * valuef);

        final float minf = AppUtils.parseFloatOrDefault(smin, valuef - 0.5f);
        final float maxf = AppUtils.parseFloatOrDefault(smax, valuef + 0.5f);
        final float incf = AppUtils.parseFloatOrDefault(sinc, 0.1f);

        final int min = Math.round(100 * minf);
        final int max = Math.round(100 * maxf);
        final int inc = Math.round(100 * incf);

        // The same rounding down as the integer bar applies on the scaled grid.
        final int seek_max = (max - min) / inc;

        final SeekBar seekbar = (SeekBar) param_view
                .findViewById(R.id.param_seekbar);
        seekbar.setMax(seek_max);
        seekbar.setProgress((value - min) / inc);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public int progressBefore = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts back by dividing by 100.0f, so the text and ProgressListener get a
                // float string such as "1.3".
                float param_progress = ((float) (inc * progress) + min) / 100.0f;
                AppUtils.logDebug("paramsLayoutHelper", "progress changed " + param_progress);
                current.setText(Float.toString(param_progress));
                progressListener.onProgressSet(Float.toString(param_progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                progressBefore = seekBar.getProgress();
                AppUtils.logDebug("paramsLayoutHelper", "progress before " + progressBefore);
            }

            // Unlike the integer bar, the parameter name is read from the title view when the drag
            // ends rather than at setup.
            public void onStopTrackingTouch(SeekBar seekBar) {
                int after = seekBar.getProgress();
                float param_progress = ((float) (inc * after) + min) / 100.0f;
                if (progressBefore != after) {
                    listener.onValueChanged(((TextView) param_view.findViewById(R.id.param_title)).getText().toString(), "" + param_progress);
                    AppUtils.logDebug("paramsLayoutHelper", "progress after " + param_progress);
                }
            }
        });
    }

    /**
     * Called once, with the raw dialog text, when the user presses OK; parsing and range checks
     * are the caller's job.
     */
    interface DialogEditListener {
        void submit(String text);
    }

    /**
     * The stored value is a color string read with AppUtils.parseColor; a pick is turned back into
     * text with colorToHex, stored, shown in the thumbnail and then reported. current_color is
     * fixed at creation and only appears in the log.
     */
    public static ViewGroup createColorOption(final Activity activity, LinearLayout params_panel,
                                              final OfflineEffect.Param param,
                                              final ParamChangeListener listener,
                                              final boolean disabled) {
        ViewGroup in = null;

        if (activity != null) {
            in = inflateLayout(activity, R.layout.option_color, params_panel);
            bindOptionTitle(in, param.name, param.description);

            final String current_color = param.value;
            final ViewGroup param_view = in;
            showColorThumb(current_color, ((ImageView) in.findViewById(R.id.param_color)));
            in.findViewById(R.id.param_color).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the current param.value, so a second pick starts from
                    // the first pick's color.
                    new ColorPickerDialog(activity, new ColorPickerDialog.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                            param.value = AppUtils.colorToHex(color);
                            AppUtils.logDebug("paramsLayoutHelper", "changed color " + param.value + " old color " + current_color);
                            showColorThumb(param.value, (ImageView) param_view.findViewById(R.id.param_color));
                            listener.onValueChanged(param.name, param.value);
                        }
                    }, AppUtils.parseColor(param.value)).show();
                }
            });
        }

        return in;
    }

    /**
     * An empty string leaves the layout's own image in place; color must be non-null.
     */
    private static void showColorThumb(String color, ImageView color_thumb) {
        if(!color.equals("")) {
            color_thumb.setImageDrawable(new ColorDrawable(AppUtils.parseColor(color)));
        }
    }

    /**
     * rangeEnum.max holds the values stored into param.value and rangeEnum.min holds the labels
     * the spinner shows; they are matched by index, so both lists must have the same length and
     * order. The view is tagged with paramId.
     */
    public static ViewGroup createEnumOption(final Activity activity, final int width,
                                             LinearLayout params_panel,
                                             final OfflineEffect.Param param,
                                             final ParamChangeListener listener, final boolean disabled) {
        ViewGroup option = null;

        if (activity != null) {

            option = inflateLayout(activity, R.layout.option_enum, params_panel);
            Log.d("paramsLayoutHelper", "generateViewEnum: " + param.paramId + " " + param.name);

            option.setTag(param.paramId);

            bindOptionTitle(option, param.name, param.description);
            Spinner enumSpinner = ((Spinner) option
                    .findViewById(R.id.param_spinner_enum));

            final String[] options = new String[param.rangeEnum.max.size()];
            param.rangeEnum.max.toArray(options);
            final String[] optionsStrings = new String[param.rangeEnum.min.size()];

            param.rangeEnum.min.toArray(optionsStrings);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    activity.getApplicationContext(), R.layout.spinner, optionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            enumSpinner.setAdapter(adapter);

            // Looks for the current value among the stored values; if several match, the last one
            // wins, and if none match the spinner keeps its default position.
            for(int i = 0; i < options.length; i++) {
                String item = options[i];
                if (param.value.equals(item)) {
                    enumSpinner.setSelection(i, false);
                }
            }

            enumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
                                           long id) {
                    // The selected position indexes the stored values, not the labels, so
                    // param.value gets the value and not the visible text.
                    param.value = options[pos];
                    listener.onValueChanged(param.name, param.value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        // Sizes the spinner and titles from the available width.
        updateEnumLayout(activity, width, option);
        }

        return option;
    }

    /**
     * The spinner gets 160dp and the titles get width minus 160dp minus a 40dp margin. Example at
     * density 3 with width 1080: 1080 - 480 - 120 = 480 pixels for the titles.
     */
    private static void updateEnumLayout(Context context, int width, ViewGroup param_view) {
        View titles = param_view.findViewById(R.id.option_titles);
        View enum_spinner = param_view.findViewById(R.id.param_spinner_enum);
        float enum_width = AppUtils.dpToPx(context, 160);
        float title_width = width - enum_width - AppUtils.dpToPx(context, 40);
        float pixels_height = context.getResources().getDimension(R.dimen.height_options_preview);
        AppUtils.logDebug("paramsLayoutHelper",
                "update enum size param to " + title_width + "-" +
                        enum_width +
                        " of " + width +
                        " available");
        titles.setLayoutParams(new FrameLayout.LayoutParams((int) title_width, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = (TextView) titles.findViewById(R.id.param_title);
        title.setLayoutParams(new LinearLayout.LayoutParams((int) title_width, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams flp =  new FrameLayout.LayoutParams((int) enum_width, (int) pixels_height);
        // Places the spinner at the right edge, centered vertically, inside its FrameLayout
        // parent.
        flp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        enum_spinner.setLayoutParams(flp);
    }

    /**
     * The value has the form "x-y"; it must contain at least one "-" so that positions[1] exists.
     * A limit of -1 in split keeps empty parts, so "10-" splits into ["10", ""].
     */
    private static ViewGroup createPositionOption(Activity activity, LinearLayout params_panel,
                                                  final OfflineEffect.Param param,
                                                  final ParamChangeListener listener,
                                                  final boolean disabled) {
        ViewGroup option = null;

        if (activity != null) {
            option = inflateLayout(activity, R.layout.option_position, params_panel);

            bindOptionTitle(option, param.name, param.description);
            String[] positions = param.value.split("-", -1);

            EditText edit_param_x = ((EditText) option
                    .findViewById(R.id.param_edit_x));
            // Both texts are set before their listeners are bound, so filling in the starting
            // values reports nothing.
            edit_param_x.setText(positions[0]);
            bindTextListeners(edit_param_x, new TextChangeListener() {
                public void onTextChanged2(String changed) {
                    // Splits the current param.value instead of the one captured at creation, so x
                    // and y edits build on each other. Example: "10-20" with x set to "15" becomes
                    // "15-20", and a later y of "25" gives "15-25".
                    String[] positions = param
                            .value.split("-", -1);
                    param.value = changed + "-" + positions[1];
                    listener.onValueChanged(param.name, param.value);
                }
            });

            EditText edit_param_y = ((EditText) option
                    .findViewById(R.id.param_edit_y));
            edit_param_y.setText(positions[1]);

            bindTextListeners(edit_param_y, new TextChangeListener() {
                public void onTextChanged2(String changed) {
                    String[] positions = param
                            .value.split("-", -1);
                    param.value = positions[0] + "-" + changed;
                    listener.onValueChanged(param.name, param.value);
                }
            });
        }

        return option;
    }

    /**
     * The value has the form "x0-y0-x1-y1" and needs four parts; each edit field rewrites only its
     * own part.
     */
    private static ViewGroup createLineOption(Activity activity, LinearLayout params_panel,
                                              final OfflineEffect.Param param,
                                              final ParamChangeListener listener,
                                              final boolean disabled) {
        ViewGroup option = null;

        if (activity != null) {
            option = inflateLayout(activity, R.layout.option_line, params_panel);

            bindOptionTitle(option, param.name, param.description);
            // These parts only fill the four fields at first; each callback splits param.value
            // again so it keeps the other fields' latest edits.
            final String[] lines = param.value.split("-", -1);

            EditText edit_param_x0 = ((EditText) option
                    .findViewById(R.id.param_edit_x0));
            edit_param_x0.setText(lines[0]);
            bindTextListeners(edit_param_x0, new TextChangeListener() {
                public void onTextChanged2(String changed) {
                    String[] lines = param.value.split("-", -1);
                    param.value = changed + "-" + lines[1] + "-" + lines[2] + "-"
                            + lines[3];
                    listener.onValueChanged(param.name, param.value);
                }
            });

            EditText edit_param_y0 = ((EditText) option
                    .findViewById(R.id.param_edit_y0));
            edit_param_y0.setText(lines[1]);
            bindTextListeners(edit_param_y0, new TextChangeListener() {
                public void onTextChanged2(String changed) {
                    String[] lines = param.value.split("-", -1);
                    param.value = lines[0] + "-" + changed + "-" + lines[2] + "-"
                            + lines[3];
                    listener.onValueChanged(param.name, param.value);
                }
            });

            EditText edit_param_x1 = ((EditText) option
                    .findViewById(R.id.param_edit_x1));
            edit_param_x1.setText(lines[2]);
            bindTextListeners(edit_param_x1, new TextChangeListener() {
                public void onTextChanged2(String changed) {
                    String[] lines = param.value.split("-", -1);
                    param.value = lines[0] + "-" + lines[1] + "-" + changed + "-"
                            + lines[3];
                    listener.onValueChanged(param.name, param.value);
                }
            });

            EditText edit_param_y1 = ((EditText) option
                    .findViewById(R.id.param_edit_y1));
            edit_param_y1.setText(lines[3]);
            bindTextListeners(edit_param_y1, new TextChangeListener() {
                public void onTextChanged2(String changed) {
                    String[] lines = param.value.split("-", -1);
                    param.value = lines[0] + "-" + lines[1] + "-" + lines[2] + "-"
                            + changed;
                    listener.onValueChanged(param.name, param.value);
                }
            });
        }

        return option;
    }

    /**
     * Shows the value as read-only text; no listener is bound, so nothing here changes or reports
     * it.
     */
    private static ViewGroup createStringOption(Activity activity, LinearLayout params_panel,
                                                final OfflineEffect.Param param, final boolean disabled) {
        ViewGroup option = null;

        if (activity != null) {
            option = inflateLayout(activity, R.layout.option_string, params_panel);
            bindOptionTitle(option, param.name, param.description);

            ((TextView) option
                    .findViewById(R.id.param_string))
                    .setText(param.value);
        }

        return option;
    }

    /**
     * Handles every type with no dedicated widget and gives a raw text editor for the value. The
     * footer lists the enum labels, or reads "type: min...max", for example "integer: 0...100".
     */
    private static ViewGroup createDebugOption(Activity activity, LinearLayout params_panel, final OfflineEffect.Param param,
                                               final ParamChangeListener listener, final boolean disabled) {
        ViewGroup option = null;

        if (activity != null) {
            option = inflateLayout(activity, R.layout.option_debug, params_panel);

            ((TextView) option
                    .findViewById(R.id.param_title)).setText(param.name);
            String param_footer;
            if (param.type.equals("enum")) {
                param_footer = param.rangeEnum.min.toString();
                ((TextView) option.findViewById(R.id.param_footer)).setText(param_footer);
                ((EditText) option.findViewById(R.id.param_edit)).setText(param.rangeEnum.defaultt);
            } else {
                param_footer = param.type + ": " + param.range.min + "..." + param.range.max;
                ((TextView) option.findViewById(R.id.param_footer)).setText(param_footer);
                ((EditText) option.findViewById(R.id.param_edit)).setText(param.getDefault());
            }

            EditText edit_param = ((EditText) option
                    .findViewById(R.id.param_edit));
            // This runs before bindTextListeners, so putting param.value in the field does not
            // trigger a report.
            edit_param.setText(param.value);

            bindTextListeners(edit_param, new TextChangeListener() {
                public void onTextChanged2(String changed) {
                    param.value = changed;
                    listener.onValueChanged(param.name, param.value);
                }
            });
        }

        return option;
    }

    /**
     * The callback can fire from three sources: any text change, any editor action, and loss of
     * focus. Each passes the full text, so one edit can be reported several times and callers must
     * tolerate repeats.
     */
    private static void bindTextListeners(EditText edit, TextChangeListener onTextChangedCallback){
        edit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                onTextChangedCallback.onTextChanged2(s.toString());
            }
        });

        // The back-key and other branches make the same call and differ only in the log line;
        // returning false keeps the platform's default handling of the action.
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for soft keyboard editor actions
                if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onTextChangedCallback.onTextChanged2(((EditText) v).getText().toString());
                    AppUtils.logDebug("paramsLayoutHelper", "set back param " + ((EditText)v).getText().toString());
                } else {
                    onTextChangedCallback.onTextChanged2(((EditText) v).getText().toString());
                    AppUtils.logDebug("paramsLayoutHelper", "set editor param " + ((EditText)v).getText().toString());
                }
                return false;
            }
        });
        // Only losing focus reports; gaining focus does nothing.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    onTextChangedCallback.onTextChanged2(((EditText) v).getText().toString());
                    AppUtils.logDebug("paramsLayoutHelper", "set focus param " + ((EditText)v).getText().toString());
                }
            }
        });
    }

    /**
     * Returns without changes when the effect or activity is null. Views are first created and
     * sorted into groups, and only after all parameters are done are the non-empty sections
     * attached to param_options in group order.
     */
    public static void generateEffectLayout(Activity activity, LinearLayout param_options,
                                            int width, OfflineEffect oe,
                                            ParamChangeListener listener, int theme) {
        if(oe == null || activity == null) {
            return;
        }

        List<ParamGroup> groups = createParamGroups(oe.groups);

        AppUtils.logDebug("paramsLayoutHelper", "Generate effect layout in " + param_options + " width " + width);

        // Order and view creation
        for(OfflineEffect.Param param: oe.params) {
            AppUtils.logDebug("paramsLayoutHelper", "param type: " + param.type + " display: " +param.display);

            // Parameters with display "none" are shown only in debug builds.
            if(param.display.equals("none") && !AppConfig.debug) {
                continue;
            }
            // Skips parameters that need a newer cv version than AppConfig.cvVersion.
            if(!isCvVersionSupported(param)) {
                continue;
            }

            ViewGroup param_view = null;

            // Chooses the widget by type string; any type not listed gets the raw debug editor.
            switch(param.type) {
                case "enum":
                    param_view = createEnumOption(activity, width, param_options, param, listener, param.disabled);
                    break;
                case "bool":
                    param_view = createSwitchOption(activity, param_options, param, listener, param.disabled, theme);
                    break;
                case "color":
                    param_view = createColorOption(activity, param_options, param, listener, param.disabled);
                    break;
                case "line":
                    param_view = createLineOption(activity, param_options, param, listener, param.disabled);
                    break;
                case "integer":
                    param_view = createIntegerOption(activity, width,
                            param_options, param, listener, param.disabled);
                    break;
                case "float":
                    param_view = createFloatOption(activity, width,
                            param_options, param, listener, param.disabled);
                    break;
                case "string":
                    // The string option is the only one built without the listener.
                    param_view = createStringOption(activity, param_options, param, param.disabled);
                    break;
                case "thumb":
                    param_view = createImageOption(activity, param_options, param, listener, param.disabled);
                    break;
                case "position":
                    param_view = createPositionOption(activity, param_options, param, listener, param.disabled);
                    break;
                default:
                    param_view = createDebugOption(activity, param_options, param, listener, param.disabled);
                    break;
            }


            // An id that does not parse becomes -1, which matches no group unless a group lists
            // -1, so the view goes to a catch-all section.
            addParamToGroup(AppUtils.parseIntOrDefault(param.paramId, -1), param_view, oe.groups, groups, param.display);
        }

        for(ParamGroup group: groups) {
            AppUtils.logDebug("paramsLayoutHelper", "group " + group.header);
            boolean is_debug_group = false;
            // Outside debug builds both catch-all sections are hidden, including visible
            // parameters that no group lists.
            if(group.header.equals("DEBUG") || group.header.equals("OTHER OPTIONS")) {
                is_debug_group = true;
            }
            if(group.views.size() > 0 && (!is_debug_group || AppConfig.debug)) {
                ViewGroup view_group = createTitledGroup(activity, group.header, group.footer, param_options);
                ViewGroup params_layout = (ViewGroup) view_group.findViewById(R.id.group_params_layout);
                for(int i = 0; i < group.views.size(); i++) {
                    ViewGroup view_param = group.views.get(i);
                    // Skips placeholders left by sized groups whose slots got no view.
                    if(view_param != null) {
                        params_layout.addView(view_param);
                    }
                }
                AppUtils.logDebug("paramsLayoutHelper", "Group add " + view_group + " to " + param_options);
                param_options.addView(view_group);
            }
        }
    }

    /**
     * A missing or unparsable version counts as 0. Example: a param needing "3" is hidden when
     * AppConfig.cvVersion is 2, and shown when it is 3 or more.
     */
    private static boolean isCvVersionSupported(OfflineEffect.Param param) {
        int cv_version = AppUtils.parseIntOrDefault(param.getCvVer(), 0);
        AppUtils.logInfo("paramsLayoutHelper", "param " + param.paramId + " cv version " + param.getCvVer() + " " + cv_version + " current cv " + AppConfig.cvVersion);
        return cv_version <= AppConfig.cvVersion;
    }

    /**
     * min and max are only displayed in the dialog and are not enforced here; type picks the
     * keyboard, and the typed text goes to editDialogListener on OK.
     */
    public static void showEditDialog(final Context context, String param_name, String min, String max, String initial_text, String type,
                                      final DialogEditListener editDialogListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context
                , R.style.Theme_AlertDialogStyle);
        dialog.setTitle(param_name);
        // Inflated with a null parent because the dialog takes the view through setView.
        LayoutInflater in = (LayoutInflater) context
                .getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialog_edit_view = in.inflate(
                R.layout.dialog_edit_view, null, false);

        TextView text_min = (TextView) dialog_edit_view.findViewById(R.id.text_min_value);
        text_min.setText(min);

        TextView text_max = (TextView) dialog_edit_view.findViewById(R.id.text_max_value);
        text_max.setText(max);

        final EditText input = (EditText) dialog_edit_view
                .findViewById(R.id.edit_value);
        if(type.equals("integer")) {
            // Integers allow a sign; floats allow a decimal point; any other type gets plain text
            // input.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if(type.equals("float")) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        input.setText(initial_text);

        // disable selection and cut/paste
        if(AppConfig.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            input.setTextIsSelectable(false);
            input.setLongClickable(false);
            // Returning false from onCreateActionMode stops the selection action mode from
            // starting, so no copy or paste toolbar appears on API 21 and above.
            input.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(android.view.ActionMode mode) {
                }

                @Override
                public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                    return false;
                }

            });
        }

        dialog.setView(dialog_edit_view);

        dialog.setPositiveButton(context.getString(R.string.ok_normal),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read first, the field loses focus and gets the same text
                        // back, and only then is the text submitted and the keyboard hidden.
                        String text = input.getText().toString();
                        input.clearFocus();
                        input.setText(text);
                        editDialogListener.submit(text);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
        );

        dialog.setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog and hides the keyboard; submit is never
                        // called, so the parameter stays as it was.
                        dialog.cancel();
                        input.clearFocus();
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
        );
        dialog.show();
    }
}
