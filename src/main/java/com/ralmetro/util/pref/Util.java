package com.ralmetro.util.pref;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

/**
 * Stores a Bundle in SharedPreferences and reads it back. Nested bundles are flattened into keys
 * joined by "/" (e.g. "filter/date_range/date_range_type"); long arrays are kept as a comma
 * separated string under the key followed by "[]".
 */
public class Util {

	protected static final String SEPARATOR = "/";
	protected static final String LONG_ARRAY = "[]";

	/**
	 * @return a bundle with every value stored in the preferences (empty, never null).
	 */
	public static Bundle readBundle(SharedPreferences preferences) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			// Walk (and create) the nested bundles named by the key's parts.
			String[] path = entry.getKey().split(SEPARATOR);
			Bundle target = bundle;
			for (int i = 0; i < path.length - 1; i++) {
				Bundle child = target.getBundle(path[i]);
				if (child == null) {
					child = new Bundle();
					target.putBundle(path[i], child);
				}
				target = child;
			}
			String key = path[path.length - 1];
			Object value = entry.getValue();
			if (key.endsWith(LONG_ARRAY) && value instanceof String) {
				String text = (String) value;
				String[] items = text.isEmpty() ? new String[0] : text.split(",");
				long[] array = new long[items.length];
				for (int i = 0; i < items.length; i++) {
					array[i] = Long.parseLong(items[i]);
				}
				target.putLongArray(key.substring(0, key.length() - LONG_ARRAY.length()), array);
			} else if (value instanceof Integer) {
				target.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				target.putLong(key, (Long) value);
			} else if (value instanceof Boolean) {
				target.putBoolean(key, (Boolean) value);
			} else if (value instanceof Float) {
				target.putFloat(key, (Float) value);
			} else if (value instanceof String) {
				target.putString(key, (String) value);
			}
		}
		return bundle;
	}

	/**
	 * Writes every value of the bundle (ints, longs, booleans, floats, strings, long arrays and
	 * nested bundles) into the preferences.
	 * @param clearFirst if true, all values stored before are removed first.
	 */
	public static void writeBundle(Bundle bundle, SharedPreferences preferences, boolean clearFirst) {
		SharedPreferences.Editor editor = preferences.edit();
		if (clearFirst) {
			editor.clear();
		}
		putBundle(editor, "", bundle);
		editor.commit();
	}

	protected static void putBundle(SharedPreferences.Editor editor, String prefix, Bundle bundle) {
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof Bundle) {
				putBundle(editor, prefix + key + SEPARATOR, (Bundle) value);
			} else if (value instanceof long[]) {
				StringBuilder text = new StringBuilder();
				for (long item : (long[]) value) {
					if (text.length() > 0) {
						text.append(',');
					}
					text.append(item);
				}
				editor.putString(prefix + key + LONG_ARRAY, text.toString());
			} else if (value instanceof Integer) {
				editor.putInt(prefix + key, (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(prefix + key, (Long) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(prefix + key, (Boolean) value);
			} else if (value instanceof Float) {
				editor.putFloat(prefix + key, (Float) value);
			} else if (value instanceof String) {
				editor.putString(prefix + key, (String) value);
			}
		}
	}
}
