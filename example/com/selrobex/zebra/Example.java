/*
 * The example: plays the host app's part under Robolectric. Input comes as -D properties:
 * scanners (comma-separated names; none means DataWedge is not installed), profile, event,
 * properties (name=value pairs, comma-separated; an empty value removes) and device.
 */
package com.selrobex.zebra;

import android.app.Activity;

import com.symbol.datawedge.DataWedge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String scanners = System.getProperty("scanners", "");
		// Without the scanners property DataWedge is not installed, so dwconfig finds it missing
		// and Connect fails with error 1001.
		DataWedge dataWedge = scanners.isEmpty() ? null : DataWedge.install(activity, scanners.split(","));

		dwconfig dw = new dwconfig(activity);
		// show() is called first, as the host does; it registers the result receiver that
		// closeReceiver removes at the end.
		dw.show();
		System.out.println("IsDWInstalled: " + dw.IsDWInstalled());
		System.out.println("GetParameters: " + dw.GetParameters());
		String profile = System.getProperty("profile", "");
		dw.SetParameter("ProfileName", profile);
		dw.SetParameter("EventName", System.getProperty("event", ""));
		// Pairs without '=' are skipped, including the single empty string left by an unset
		// property.
		for (String pair : System.getProperty("properties", "").split(",")) {
			if (pair.contains("=")) {
				// Limit 2 keeps any further '=' in the value; "name=" gives an empty value, which
				// removes the property.
				String[] nameValue = pair.split("=", 2);
				dw.SetScannerParameter(nameValue[0], nameValue[1]);
			}
		}
		if (System.getProperty("device") != null)
			dw.SetScannerIndex(Integer.parseInt(System.getProperty("device")));

		System.out.println("Connect: " + dw.Connect() + " (error " + dw.GetLastError() + ": " + dw.GetLastErrorDescription() + ")");
		if (dataWedge != null)
			System.out.println("DataWedge profile: " + dataWedge.profile(profile) + "\nDataWedge enabled: " + dataWedge.isEnabled());
		System.out.println("Disconnect: " + dw.Disconnect() + (dataWedge != null ? ", DataWedge enabled: " + dataWedge.isEnabled() : ""));
		dw.closeReceiver();
	}
}
