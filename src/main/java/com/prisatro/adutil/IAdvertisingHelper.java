package com.prisatro.adutil;

import android.content.Context;

/**
 * Handed in by the caller of AdUtil.updateContext to read the advertising ID.
 */
public interface IAdvertisingHelper {
	public String getAndroidAdvertisingID(Context context);
}
