package com.garvelio.youtube;

import android.content.Context;

import com.garvelio.youtube.utils.YTUtils;

import java.util.HashMap;

/**
 * Two-level map. The static root maps names to nested Stores, and the root alone is serialized to
 * FILE_NAME. The setters store strings and the getters parse them.
 */
public class Store extends HashMap<String, Object> {

	private static final long serialVersionUID = 9128031649424968822L;

	private static final String FILE_NAME = "APPNAME";

	/**
	 * Static, so every instance shares the Context most recently set. The transient modifier has
	 * no effect on a static field.
	 */
	private static transient Context context;

	private static Store store;

	private Store(Context context) {
		super();
		this.context = context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Makes a new instance of {@link Store} which stores all the data related
	 * to different users. For every different user, new instance has to be
	 * made by using this parameter for replacing the old data from the old
	 * instance
	 * 
	 * <br>
	 * <br>
	 * 
	 * @param context
	 * @param fileName
	 *            Name of User for whom the instance has to be made
	 * @return
	 */
	public static Store newInstance(Context context, String fileName) {
		// The root is read from disk only once. Later calls reuse the copy in memory.
		if (store == null) {
			store = (Store) YTUtils.retrieveFile(context, FILE_NAME);
			store = store == null ? new Store(context) : store;
		}
		if (!store.containsKey(fileName)) {
			/*
			 * Adding new file inside the Store
			 */
			store.put(fileName, new Store(context));
		}
		Store subStore = (Store) store.get(fileName);
		// This replaces the shared static Context for every Store.
		subStore.setContext(context);
		return subStore;
	}

	/**
	 * Returns {@link Store} instance for a particular user
	 * 
	 * <br>
	 * <br>
	 * 
	 * @see #newInstance(Context, String)
	 * 
	 * @param fileName
	 * @return
	 * @throws NullPointerException if {@link #newInstance(Context, String)} has not been called yet
	 */
	public static Store getInstance(String fileName) throws NullPointerException{
		if (!store.containsKey(fileName)) {
			/*
			 * Adding new file inside the Store
			 */
			store.put(fileName, new Store(context));
		}
		return (Store) store.get(fileName);
	}

	public boolean getBoolean(String key, boolean defaulValue) {
		// Any stored text other than "true" (case ignored) reads as false.
		return containsKey(key) ? Boolean.parseBoolean(get(key).toString()): defaulValue;
	}

	public void setBoolean(String key, boolean value) {
		put(key, value + "");
	}

	public int getInt(String key, int defaulValue) {
		// Throws NumberFormatException if the stored value is not an integer string.
		return containsKey(key) ? Integer.parseInt(get(key).toString())
				: defaulValue;
	}

	public void setInt(String key, int value) {
		put(key, value + "");
	}

	public String getString(String key, String defaulValue) {
		// The default is returned both for a missing key and for a key mapped to null.
		return containsKey(key) && get(key) != null ? get(key).toString() : defaulValue;
	}

	public void setString(String key, String value) {
		put(key, value);
	}

	public Long getLong(String key, Long defaulValue) {
		return containsKey(key) ? Long.valueOf(Long.parseLong(get(key).toString()))
				: defaulValue;
	}

	public void setLong(String key, Long value) {
		put(key, value + "");
	}

	public Object getObject(String key, Object defaulValue) {
		return containsKey(key) ? get(key) : defaulValue;
	}

	public void setObject(String key, Object value) {
		put(key, value);
	}

	public void clearAll() {
		// Clears only this sub-store but saves the whole root.
		clear();
		commit();
	}

	/**
	 * Saves the whole store to its file.
	 */
	public void commit() {
		if(store!=null){
			// Always writes the root, whichever sub-store calls it.
			YTUtils.saveFile(context, FILE_NAME, store);
		}
	}

}
