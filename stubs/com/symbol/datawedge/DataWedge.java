/*
 * Stand-in for DataWedge, Zebra's scanner service app, which cannot run here. Installed on a
 * Robolectric context, it answers the intent API that dwconfig uses: it lists the scanners its
 * caller gives, keeps the profiles that SET_CONFIG sends, and keeps its enabled state.
 */
package com.symbol.datawedge;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DataWedge extends BroadcastReceiver
{
	private static final String dwPackage = "com.symbol.datawedge";
	private static final String dwApi = "com.symbol.datawedge.api.";

	private final String[] m_Scanners;
	private final HashMap<String, Bundle> m_Profiles = new HashMap<>();
	// Starts disabled, so that the enable command shows.
	private boolean m_Enabled;

	private DataWedge(String[] scanners) {
		m_Scanners = scanners;
	}

	/** Makes DataWedge known to the PackageManager and starts listening for its commands. */
	public static DataWedge install(Context context, String... scanners) {
		PackageInfo info = new PackageInfo();
		info.packageName = dwPackage;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = dwPackage;
		shadowOf(context.getPackageManager()).installPackage(info);
		DataWedge dataWedge = new DataWedge(scanners);
		context.registerReceiver(dataWedge, new IntentFilter(dwApi + "ACTION"));
		return dataWedge;
	}

	/** The profile as kept: PROFILE_ENABLED, APP_LIST (package to activities) and each plugin's parameters under its name. */
	public Bundle profile(String name) {
		return m_Profiles.get(name);
	}

	public boolean isEnabled() {
		return m_Enabled;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra(dwApi + "ENUMERATE_SCANNERS")) {
			ArrayList<Bundle> list = new ArrayList<>();
			for (int n = 0; n < m_Scanners.length; n++) {
				Bundle scanner = new Bundle();
				scanner.putInt("SCANNER_INDEX", n);
				// Only index and name here; DataWedge also reports each scanner's connection state
				// and identifier.
				scanner.putString("SCANNER_NAME", m_Scanners[n]);
				list.add(scanner);
			}
			Intent reply = new Intent(dwApi + "RESULT_ACTION");
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			reply.putParcelableArrayListExtra(dwApi + "RESULT_ENUMERATE_SCANNERS", list);
			context.sendBroadcast(reply);
		}
		if (intent.hasExtra(dwApi + "ENABLE_DATAWEDGE"))
			m_Enabled = intent.getBooleanExtra(dwApi + "ENABLE_DATAWEDGE", m_Enabled);
		// This stub never replies to SET_CONFIG, whereas DataWedge sends a result when SEND_RESULT
		// asks for one.
		Bundle config = intent.getBundleExtra(dwApi + "SET_CONFIG");
		if (config != null)
			setConfig(config);
	}

	private void setConfig(Bundle config) {
		String name = config.getString("PROFILE_NAME");
		Bundle profile = m_Profiles.get(name);
		if (profile == null) {
			// Only CREATE_IF_NOT_EXIST makes a profile that is missing.
			if (!"CREATE_IF_NOT_EXIST".equals(config.getString("CONFIG_MODE")))
				return;
			profile = new Bundle();
			profile.putBundle("APP_LIST", new Bundle());
			m_Profiles.put(name, profile);
		}
		if (config.containsKey("PROFILE_ENABLED"))
			profile.putString("PROFILE_ENABLED", config.getString("PROFILE_ENABLED"));
		Parcelable[] apps = config.getParcelableArray("APP_LIST");
		if (apps != null) {
			for (Parcelable app : apps) {
				Bundle bApp = (Bundle) app;
				profile.getBundle("APP_LIST").putStringArrayList(bApp.getString("PACKAGE_NAME"),
						new ArrayList<>(Arrays.asList(bApp.getStringArray("ACTIVITY_LIST"))));
			}
		}
		Bundle plugin = config.getBundle("PLUGIN_CONFIG");
		if (plugin != null) {
			String pluginName = plugin.getString("PLUGIN_NAME");
			Bundle params = profile.getBundle(pluginName);
			// RESET_CONFIG replaces the plugin's earlier values; otherwise the new ones are merged in.
			if (params == null || "true".equals(plugin.getString("RESET_CONFIG"))) {
				params = new Bundle();
				profile.putBundle(pluginName, params);
			}
			params.putAll(plugin.getBundle("PARAM_LIST"));
		}
	}
}
