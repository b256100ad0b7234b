package panda0.natalia.crasher.android.record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One key and its value in a KeyValueDB table. A list of script arguments is stored as one value (a JSON
 * array of texts), so any text, commas included, comes back as it went in.
 */
public class KVRecord {
    private final String key;
    private final String value;

    public KVRecord(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /** The arguments as one stored value; null entries stay null. */
    public static String getValueFromArgs(Object[] args) {
        JSONArray arr = new JSONArray();
        if (args != null) {
            for (Object a : args) {
                arr.put(a == null ? JSONObject.NULL : String.valueOf(a));
            }
        }
        return arr.toString();
    }

    /** Back from a stored value to the arguments (Strings); a value not made by getValueFromArgs is one entry. */
    public static Object[] getArgsFromValue(String value) {
        if (value == null) {
            return new Object[0];
        }
        try {
            JSONArray arr = new JSONArray(value);
            Object[] args = new Object[arr.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = arr.isNull(i) ? null : arr.getString(i);
            }
            return args;
        } catch (JSONException e) {
            return new Object[] { value };
        }
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
