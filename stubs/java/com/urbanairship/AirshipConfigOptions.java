/* Stand-in for the push service library's configuration: plain options the app fills in before take-off. */
package com.urbanairship;

import android.content.Context;

/**
 * Options for {@link UAirship#takeOff}. The app key and secret in use depend on {@link #inProduction}.
 */
public class AirshipConfigOptions {
	public boolean analyticsEnabled = true;
	public boolean iapEnabled = false;
	public boolean pushServiceEnabled = false;
	public boolean inProduction = false;
	public String transport;
	public String productionAppKey;
	public String productionAppSecret;
	public String developmentAppKey;
	public String developmentAppSecret;

	/**
	 * Default options; the stand-in has no configuration file to read them from.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// Only the field defaults are returned here; the library's version reads
		// airshipconfig.properties from the app's assets.
		return new AirshipConfigOptions();
	}

	public String getAppKey() {
		return inProduction ? productionAppKey : developmentAppKey;
	}
}
