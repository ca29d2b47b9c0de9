/*
 * Chooses and remembers the app's storage and cache directories, passes them to native code and,
 * when storage is external, watches for media mount changes. updateContext drives it: it computes
 * the cache dir fresh on each call, reads or first chooses the storage dir through getStorageDir,
 * then hands all three paths to setDirs and calls registerKiller. getStorageDir saves its choice
 * and the storage type in a private preferences file. registerKiller and isUsingExternalStorage
 * only read that saved type, so they reflect whatever getStorageDir chose earlier. The receiver
 * and the context it was registered with are kept in static fields so that a later call can
 * replace it.
 */
package com.prisatro.localstorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.prisatro.util.Log;

import java.io.File;

public class LocalStorage {
	
	private static final String PREFERENCE_FILE_NAME = "LocalStorage";

	private static final String PREF_STORAGE_DIR = "storage_dir";

	private static final String PREF_STORAGE_TYPE = "storage_type";

	private static final String STORAGE_TYPE_INTERNAL = "internal";

	private static final String STORAGE_TYPE_EXTERNAL = "external";
	
	private static BroadcastReceiver mExternalStorageReceiver;

	private static Context mReceiverContext;

	private static native void setDirs(String filesDir, String cacheDir, String storageDir); 
	
	/**
	 * Returns false without calling native code or registering anything when the context has no
	 * files directory. Otherwise getStorageDir must run before registerKiller, because
	 * registerKiller decides from the type that getStorageDir saves.
	 */
	public static boolean updateContext(Context context) {
        if (context.getFilesDir() != null) {
            String filesDir = context.getFilesDir().getAbsolutePath();

            String cacheDir = getCacheDir(context);
            String storageDir = getStorageDir(context);
            
            Log.v("Tango", "Storage:" + storageDir);
            
            setDirs(filesDir, cacheDir, storageDir);
            registerKiller(context);

            return true;
        } else {
        	return false;
        }
    }

	/**
	 * The first call picks a directory and commits it with its type, so later calls return the
	 * same path even if media state changes. Order of choice: with mounted media on API 8 and up,
	 * getExternalFilesDir("storage"); on older APIs, a fixed path under /sdcard, created if
	 * missing; if the media is not mounted or neither attempt yields a directory, the app-private
	 * "storage" dir from getDir.
	 */
	public static String getStorageDir(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		String storageDir = prefs.getString(PREF_STORAGE_DIR, null);
		if (storageDir == null) {
			boolean external = false;
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					File paths = context.getExternalFilesDir("storage");
					if (paths != null) {
						storageDir = paths.getAbsolutePath();
						external = true;
					}
				} else {
					// workaround for phones with SDK < SDK 8
					String lowLevelDir = getStorageDirOnLowLevelPhone(context);
					File d = new File(lowLevelDir);
					if (!d.exists()) {
						d.mkdirs();
					}
					if (d.isDirectory() && d.exists()) {
						storageDir = d.getAbsolutePath();
						external = true;
					}
				}
			}
			// Reached when the media is unmounted or no external directory could be obtained;
			// getDir creates the private directory if it is missing.
			if (storageDir == null) {				
				File paths = context.getDir("storage", Context.MODE_PRIVATE);
				storageDir = paths.getAbsolutePath();
				external = false;
			}

			String storageType = external ? STORAGE_TYPE_EXTERNAL
					: STORAGE_TYPE_INTERNAL;

			// commit() writes synchronously, so registerKiller and isUsingExternalStorage, which
			// read these keys, see the new values right away.
			prefs.edit().putString(PREF_STORAGE_DIR, storageDir)
					.putString(PREF_STORAGE_TYPE, storageType).commit();			
		} else {
				// A saved path is recreated if it has been deleted; the result of mkdirs is not
				// checked, so the saved path is returned either way.
				File d = new File(storageDir);
				if (!d.exists()) {
				  d.mkdirs();
                }
		}
		return storageDir;
	}
	/**
	 *   returns a file path on external storage
	 */
	private static String getStorageDirOnLowLevelPhone(Context context) {
		return "/sdcard/Android/data/" + context.getPackageName() + "/files/storage/";
	}
	/**
	 * Not saved anywhere: recomputed on every call, so the result can switch between external and
	 * internal cache depending on the media state at that moment. An empty string means nothing
	 * has been found yet and leads to the internal cache fallback.
	 */
	public static String getCacheDir(Context context) {
		String cacheDir = new String();

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				File paths = context.getExternalCacheDir();
				if (paths != null) {
					cacheDir = paths.getAbsolutePath();
				}
			} else {
				// workaround for phones with SDK < SDK 8
				String lowLevelCacheDir = getStorageDirOnLowLevelPhone(context) + "/appdata/"  ;
				// The base path already ends in a slash, so the joined string contains a double
				// separator, which java.io.File normalises.
				File d = new File(lowLevelCacheDir);
				if (!d.exists()) {
					d.mkdirs();
				}
				if (d.isDirectory() && d.exists()) {
					cacheDir = d.getAbsolutePath();
				}
			}
		}
		if (cacheDir == null || cacheDir.equals("")) {
			cacheDir = context.getCacheDir().getAbsolutePath();
		}
		return cacheDir;
	}
	
	private static void registerKiller(final Context context) {		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		String storageType = prefs.getString(PREF_STORAGE_TYPE, null);
		
		if (STORAGE_TYPE_EXTERNAL.equals(storageType)) {
			// Only one receiver is registered at a time: the previous one goes first.
			if (mExternalStorageReceiver != null) {
				mReceiverContext.unregisterReceiver(mExternalStorageReceiver);
			}
			// Captured once at registration; every later broadcast is compared with this snapshot,
			// not with the previous event.
			final boolean mountedOnStartUp = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			final String storageDir = prefs.getString(PREF_STORAGE_DIR, null);
			
			// watch for external storage status changes
			mExternalStorageReceiver = new BroadcastReceiver() {
			    @Override
			    public void onReceive(Context context, Intent intent) {
			        final boolean mountedNow = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			        final Uri data = intent.getData();
			        final String path = (data != null ? data.getPath() : null);
			        // Kills the process only when the event's volume path is a prefix of the
			        // storage dir and the mount state differs from the startup state. Example:
			        // storage under /mnt/sdcard/Android/data/..., event path /mnt/sdcard, mounted
			        // at startup and unmounted now, so the process is killed; a later event that
			        // brings back the startup state does nothing.
			        if (path != null &&
							storageDir.startsWith(path) &&
							mountedNow != mountedOnStartUp) {
			        	Log.d("Tango", "External storage status changed, killing ourselfs.");			        	
				        android.os.Process.killProcess(android.os.Process.myPid()); 			        	
			        }
			    }
			};
	
			final IntentFilter filter = new IntentFilter();
			// Media broadcasts carry file: URIs for the volume, so without this data scheme the
			// filter would match none of them.
			filter.addDataScheme("file");
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			context.registerReceiver(mExternalStorageReceiver, filter);
			// Remembered so that the next call unregisters the receiver through the same context
			// it was registered with.
			mReceiverContext = context;
		}
	}
	
	/**
	 * Reads only the saved type, so it returns false until getStorageDir has stored one.
	 */
	public static boolean isUsingExternalStorage(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		String storageType = prefs.getString(PREF_STORAGE_TYPE, null);
		
		return STORAGE_TYPE_EXTERNAL.equals(storageType);
	}
}
