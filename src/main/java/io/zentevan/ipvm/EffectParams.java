package io.zentevan.ipvm;

import java.util.ArrayList;
import java.util.List;

/**
 * Inputs of one effect run, built by OfflineEffect.generateParams: the source photos with their
 * masks, the resource files, and the string, int and float variables of the script. Names and
 * values are kept in parallel lists, so index i of a name list goes with index i of its value list.
 */
public class EffectParams {

    public final List<String> source_names = new ArrayList<>();
    public final List<String> source_paths = new ArrayList<>();
    /**
     * "" for a source without a mask.
     */
    public final List<String> mask_paths = new ArrayList<>();

    public final List<String> res_varnames = new ArrayList<>();
    public final List<String> res_paths = new ArrayList<>();

    private final List<String> stringNames = new ArrayList<>();
    private final List<String> stringValues = new ArrayList<>();
    private final List<String> intNames = new ArrayList<>();
    private final List<Integer> intValues = new ArrayList<>();
    private final List<String> floatNames = new ArrayList<>();
    private final List<Float> floatValues = new ArrayList<>();

    /**
     * Number of string, int and float variables.
     */
    public int string_n;
    public int int_n;
    public int float_n;

    public EffectParams() {
    }

    /**
     * Adds a source photo. A null mask is kept as "", meaning no mask.
     */
    public void addSource(String name, String src, String mask) {
        source_names.add(name);
        source_paths.add(src);
        mask_paths.add(mask != null ? mask : "");
    }

    /**
     * Sets a string variable; a name set again keeps its place and takes the new value.
     */
    public void putString(String name, String value) {
        int i = stringNames.indexOf(name);
        if (i >= 0) {
            stringValues.set(i, value);
        } else {
            stringNames.add(name);
            stringValues.add(value);
            string_n = stringNames.size();
        }
    }

    public void putInt(String name, int value) {
        int i = intNames.indexOf(name);
        if (i >= 0) {
            intValues.set(i, value);
        } else {
            intNames.add(name);
            intValues.add(value);
            int_n = intNames.size();
        }
    }

    public void putFloat(String name, float value) {
        int i = floatNames.indexOf(name);
        if (i >= 0) {
            floatValues.set(i, value);
        } else {
            floatNames.add(name);
            floatValues.add(value);
            float_n = floatNames.size();
        }
    }

    /**
     * Adds a resource file the script reads under the given variable name.
     */
    public void putResource(String varname, String path) {
        res_varnames.add(varname);
        res_paths.add(path);
    }

    /**
     * Replaces every string variable whose value equals old_value.
     */
    public void replaceStringValue(String old_value, String new_value) {
        for (int i = 0; i < stringValues.size(); i++) {
            if (old_value != null && old_value.equals(stringValues.get(i))) {
                stringValues.set(i, new_value);
            }
        }
    }

    public String[] getStringNames() {
        return stringNames.toArray(new String[0]);
    }

    public String[] getStringValues() {
        return stringValues.toArray(new String[0]);
    }

    public String[] getIntNames() {
        return intNames.toArray(new String[0]);
    }

    public int[] getIntValues() {
        int[] values = new int[intValues.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = intValues.get(i);
        }
        return values;
    }

    public String[] getFloatNames() {
        return floatNames.toArray(new String[0]);
    }

    public float[] getFloatValues() {
        float[] values = new float[floatValues.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = floatValues.get(i);
        }
        return values;
    }

    @Override
    public String toString() {
        return "sources " + source_names + " " + source_paths + " masks " + mask_paths
                + " resources " + res_varnames + " " + res_paths
                + " strings " + stringNames + " " + stringValues
                + " ints " + intNames + " " + intValues
                + " floats " + floatNames + " " + floatValues;
    }
}
