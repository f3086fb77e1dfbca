/*
 * Java side of a native multi-segment player. The class loads two native libraries and keeps one
 * process-wide instance whose constructor runs native init. It exposes native setup, start, stop
 * and query calls. Two private static methods take results back: one logs a JSON string, turns its
 * TsList into Results and hands them on, and the other hands a URL on. Both deliver to static
 * listeners, so setting one replaces any earlier listener for the whole process. The register and
 * unregister pairs pass true or false to native code.
 */
package com.cyviria.multiplay;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaMultiPlay {
	static {
		System.loadLibrary("ts_encoder");
		System.loadLibrary("multi_play");
	}

	/**
	 * Empty: calling it forces class initialization, which runs the static block that loads both
	 * libraries.
	 */
	public static void loadLib() {
	}

	private static final String TAG = "MultiPlay";
	private static JavaMultiPlay instance = null;
	public static JavaMultiPlay getInstance() {
		// The class lock lets concurrent first calls create only one instance, so native init runs
		// once.
		synchronized (JavaMultiPlay.class) {
			if (instance == null)
				instance = new JavaMultiPlay();
			return instance;
		}
	}

	private native void init();

	private native void delete();

	public native void SetParams(int maxCount, int highSpeed, int lowSpeed,
			int highPercent, int midPercent, int lowPercent,
			int preloadTs, int overtime);

	public native void SetConfig(String config);

	public native boolean AddUrl(String segment, int speed, int percent);

	public native void Start();

	public native void Stop();

	public native void Click();

	public native boolean StopReSelection();

	public native boolean SetReSelection();

	public native boolean IsReSelectionFinish();

	public native void StopPre();

	public native boolean IsPreStop();

	public native boolean RePlay();

	public native void Play();

	public native String GetPreResult();

	public native int GetCurBufPer();

	public native int GetCurRate();

	public native String GetResult();

	private native void RegisterCallback(boolean isRegister);

	public void RegisterCallback() {
		RegisterCallback(true);
	}

	public void UnRegisterCallback() {
		RegisterCallback(false);
	}

	private JavaMultiPlay() {
		init();
	}

	// 切片变更监听
	private native void RegisterOnResult(boolean isRegister);

	public void RegisterOnResult() {
		RegisterOnResult(true);
	}

	public void UnRegisterOnResult() {
		RegisterOnResult(false);
	}

	private static OnMultiPlayResultChangeListener onMultiPlayResultChangeListener;

	public void setOnMultiPlayResultChangeListener(
			OnMultiPlayResultChangeListener onMultiPlayResultChangeListener) {
		// Held in a static field, so the latest setter call wins for every caller in the process.
		JavaMultiPlay.onMultiPlayResultChangeListener = onMultiPlayResultChangeListener;
	}

	public interface OnMultiPlayResultChangeListener {
		public void result(Results resultsInfo, boolean isPlaying);
	}

	private static void onJniOnResult(String results, boolean isPlaying) {
		Log.e(TAG, results);
		Log.e(TAG, "isPlaying:" + isPlaying);
		// With no listener set, the string is only logged and never parsed.
		if (null != onMultiPlayResultChangeListener) {
			Results resultsInfo = null;
			// A null or empty string skips parsing, and the listener receives null.
			if (null != results && !results.equals("")) {
				resultsInfo = new Results();
				resultsInfo.setPlaying(isPlaying);
				JSONObject resultsObject;
				try {
					resultsObject = new JSONObject(results);
					// Each TsList entry needs numeric Selected, Id, Percent and Time. A missing or
					// non-numeric field throws and ends the loop, but the entries parsed so far
					// are still delivered below.
					JSONArray array = resultsObject.getJSONArray("TsList");
					int size = array.length();
					for (int i = 0; i < size; i++) {
						JSONObject object = array.getJSONObject(i);
						int selected = object.getInt("Selected");
						int id = object.getInt("Id");
						int percent = object.getInt("Percent");
						int time = object.getInt("Time");
						Result resultInfo = new Result();
						// Id is stored as the result's index.
						resultInfo.setIndex(id);
						resultInfo.setPercent(percent);
						resultInfo.setSelected(selected);
						resultInfo.setTime(time);
						resultsInfo.addResult(resultInfo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			onMultiPlayResultChangeListener.result(resultsInfo, isPlaying);
		}

	}

	private static OnMultiPlayChangeListener onMutiPlayChangeListener;

	public interface OnMultiPlayChangeListener {
		public void play(String url);
	}

	public void setOnMutiPlayChangeListener(
			OnMultiPlayChangeListener onMutiPlayChangeListener) {
		JavaMultiPlay.onMutiPlayChangeListener = onMutiPlayChangeListener;
	}

	private static void onJniCallback(String url) {
		Log.d(TAG, "java onJniCallback url : " + url);
		// Without a listener the URL is only logged.
		if (null != onMutiPlayChangeListener)
			onMutiPlayChangeListener.play(url);
	}
}
