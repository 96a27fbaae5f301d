/*
 * Builds the advanced settings panel for the neural effect and keeps the chosen values in an
 * EffectTaskManagerPnnt. populateOptions creates a titled group and adds an iterations option
 * (only when nn3 is enabled), an upscale option whose choices depend on the manager's quality, and
 * an overlap option. Each option's listener parses the string value and writes it into a manager
 * field rather than into NNParams. recreateUpscaleSpinner rebinds an existing spinner, through
 * bindEnumSpinner, to upscale choices built for the manager's current quality.
 */
package io.zentevan.painnt;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obvotra.components.utils.AppUtils;

import io.zentevan.nnstyle.util.NNParams;
import io.zentevan.taskmanager.OfflineEffect;
import io.zentevan.taskmanager.ParamsLayoutHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class ParamsLayoutHelperPnnt extends ParamsLayoutHelper {

	private static final String TAG = "paramsLayoutHelperPnnt";

	public static void populateOptions(Activity activity, LinearLayout param_options, int width, final NNParams nnp, final EffectTaskManagerPnnt etm) {
		ParamGroup nn_options = new ParamGroup(activity.getString(R.string.advanced_settings), "");
		ViewGroup view_group = createTitledGroup(activity, nn_options.header, nn_options.footer, param_options);
		ViewGroup params_layout = (ViewGroup) view_group.findViewById(R.id.group_params_layout);

		AppUtils.logDebug(TAG, "nn1 " + nnp.style.isEnabled() + " nn2 " + nnp.model.isEnabled() + " nn3 " + nnp.nn3.isEnabled());

		if (nnp.nn3.isEnabled()) {
			// The iterations option is added only when nn3 is enabled, and its starting value is
			// nn3.num_iterations.
			addIterationsParam(activity, nnp, width, params_layout, param_options, etm);
		}

		addUpscaleParam(activity, width, params_layout, param_options, etm);

		// Options go into params_layout, and the whole group is attached to param_options only
		// after all of them are added.
		addOverlapParam(activity, nnp, width, params_layout, param_options, etm);
		param_options.addView(view_group);
	}

	private static void addOverlapParam(Activity activity, final NNParams nnp, int width, ViewGroup params_layout, LinearLayout param_options, final EffectTaskManagerPnnt etm) {
		OfflineEffect.Param param = new OfflineEffect.Param("overlap", activity.getString(R.string.overlap), "int",
				"0", "", null, "", "", new OfflineEffect.Param.Range("50","20","80","10",""),false);
		// The option starts from the overlap in NNParams, but a change is stored in etm.overlap,
		// not back into NNParams.
		param.value = Integer.toString(nnp.overlap);
		ParamChangeListener pcl = new ParamChangeListener() {
			@Override
			public void onValueChanged(String param_name, String param_value) {
				etm.overlap = Integer.valueOf(param_value);
				AppUtils.logDebug(TAG, "Changed overlap to " + nnp.overlap);
			}
		};
		ViewGroup view_param = createIntegerOption(activity, width, param_options, param, pcl,false);
		if (view_param != null) params_layout.addView(view_param);
	}



	private static void addIterationsParam(Activity activity, final NNParams nnp, int width, ViewGroup params_layout, LinearLayout param_options, final EffectTaskManagerPnnt etm) {
		OfflineEffect.Param param = new OfflineEffect.Param("iterations", activity.getString(R.string.iterations), "int",
				"1", "", null, "", "", new OfflineEffect.Param.Range("1","1","5","1",""),false);
		param.value = String.valueOf(nnp.nn3.num_iterations);
		ParamChangeListener pcl = new ParamChangeListener() {
			@Override
			public void onValueChanged(String param_name, String param_value) {
				etm.numIterations = Integer.parseInt(param_value);
				AppUtils.logDebug(TAG, "Changed iterations to " + etm.numIterations);
				// After the count is stored, the manager is notified through onIterationsChanged.
				etm.onIterationsChanged();
			}
		};
		ViewGroup view_param = createIntegerOption(activity, width, param_options, param, pcl,false);
		if (view_param != null) params_layout.addView(view_param);
	}


	private static void addUpscaleParam(Activity activity, int width, ViewGroup params_layout, LinearLayout param_options, final EffectTaskManagerPnnt etm) {

		// The choices are read from etm.quality, so the manager's quality must be set before this
		// runs.
		OfflineEffect.Param.RangeEnum brush_sizes_adapter = buildUpscaleEnum(activity, etm);

		final OfflineEffect.Param brush_size_param = new OfflineEffect.Param("upscale", activity.getString(R.string.brush_size),
				"enum", "",
				"", null, "", "", brush_sizes_adapter, false);

		// Preselects the manager's current upscale as a string, matching enum values such as 1 or
		// 2.
		brush_size_param.value = String.valueOf(etm.upscale);
		ParamChangeListener opvcl = new ParamChangeListener() {
			@Override
			public void onValueChanged(String param_name, String param_value) {
				etm.upscale = Integer.parseInt(param_value);
				AppUtils.logDebug(TAG, "Changed upscale to " + etm.upscale);
			}
		};

		ViewGroup view_param = createEnumOption(activity, width, param_options, brush_size_param, opvcl, false);
		if (view_param != null) params_layout.addView(view_param);
	}


	public static void recreateUpscaleSpinner(Activity activity, Spinner upscale_spinner, final EffectTaskManagerPnnt etm) {

		// A null spinner is logged and ignored, leaving the upscale unchanged.
		if (upscale_spinner == null) {
			AppUtils.logError(TAG, "recreateUpscaleSpinner: ERROR spinner null");
			return;
		}
		// Unlike addUpscaleParam, this never sets param.value, so the selected item comes from the
		// enum's predef rather than from etm.upscale.
		OfflineEffect.Param.RangeEnum brush_sizes_adapter = buildUpscaleEnum(activity, etm);

		final OfflineEffect.Param upscale_param = new OfflineEffect.Param("upscale", activity.getString(R.string.brush_size),
				"enum", "",
				"", null, "", "", brush_sizes_adapter, false);

		ParamChangeListener opvcl = new ParamChangeListener() {
			@Override
			public void onValueChanged(String param_name, String param_value) {
				etm.upscale = Integer.parseInt(param_value);
				AppUtils.logDebug(TAG, "Changed upscale to " + etm.upscale);
			}
		};

		bindEnumSpinner(activity, upscale_spinner, upscale_param, opvcl);

		AppUtils.logDebug(TAG, "recreateUpscaleSpinner: " + etm.upscale + " enumSpinner " + upscale_spinner.getAdapter().getCount());
	}

	private static void bindEnumSpinner(Context context, Spinner spinner, OfflineEffect.Param param, ParamChangeListener opvc) {
		OfflineEffect.Param.RangeEnum range_enum = param.rangeEnum;

		// Strings from max are the values stored on selection, while strings from min are what the
		// spinner shows. Both are indexed by position, so max must be at least as long as min.
		final String[] options = new String[range_enum.max.size()];
		range_enum.max.toArray(options);
		String[] optionsStrings = new String[range_enum.min.size()];
		range_enum.min.toArray(optionsStrings);

		ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.spinner, optionsStrings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		int index = 0;
		for (String item : options) {
			// Selects the item whose value equals predef. With no match the spinner keeps its
			// default selection, and with duplicates the last match wins because the loop does not
			// stop.
			if (range_enum.predef.equals(item)) {
				spinner.setSelection(index, false);
			}
			index++;
		}
		final OfflineEffect.Param final_param = param;
		final ParamChangeListener final_opvc = opvc;
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Choosing position pos stores options[pos], the value rather than the displayed
				// label, and then passes it to the listener.
				final_param.value = options[pos];
				final_opvc.onValueChanged(final_param.name, final_param.value);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinner.invalidate();
	}

	private static OfflineEffect.Param.RangeEnum buildUpscaleEnum(Activity activity, EffectTaskManagerPnnt etm) {
		String[] names;
		String[] values;
		String defaultValue;

		// Higher qualities allow larger upscales: hd goes up to 2x, fhd and 4k go up to 3x, and 4k
		// defaults to 2. Any other quality, such as md, offers only 1x. Each value above 1 offered
		// here has a matching case in PainntCommonTask.resolveModelQuality.
		switch (etm.quality) {
			case "hd":
				names = new String[]{"1x", "2x"};
				values = new String[]{"1", "2"};
				defaultValue = "1";
				break;
			case "fhd":
				names = new String[]{"1x", "2x", "3x"};
				values = new String[]{"1", "2", "3"};
				defaultValue = "1";
				break;
			case "4k":
				names = new String[]{"1x", "2x", "3x"};
				values = new String[]{"1", "2", "3"};
				defaultValue = "2";
				break;
			default:
				names = new String[]{"1x"};
				values = new String[]{"1"};
				defaultValue = "1";
				break;
		}

		ArrayList<String> namesArrayList = new ArrayList<>(Arrays.asList(names));
		ArrayList<String> valuesArrayList = new ArrayList<>(Arrays.asList(values));
		return new OfflineEffect.Param.RangeEnum(defaultValue, namesArrayList, valuesArrayList, "", "");
	}


}
