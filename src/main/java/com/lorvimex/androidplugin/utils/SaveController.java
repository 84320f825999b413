package com.lorvimex.androidplugin.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Keeps string lists in shared preferences, each as one JSON array string.
 */
public class SaveController {
	private Context context;

	public SaveController(Context context) {
		this.context = context;
	}

	public void saveArrayString(String prefName, String key, ArrayList<String> list) {
		context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
				.putString(key, new JSONArray(list).toString()).apply();
	}

	/**
	 * Returns null when nothing was ever saved under the key.
	 */
	public ArrayList<String> loadArrayString(String prefName, String key) {
		String saved = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, null);
		if (saved == null)
			return null;
		ArrayList<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++)
				list.add(array.getString(i));
		} catch (JSONException e) {
			return null;
		}
		return list;
	}
}
