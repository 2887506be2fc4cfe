package com.selrobex.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symbol.datawedge.DataWedge;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class dwconfigTest
{
	/**
	 * Value that a successful Connect is expected to return.
	 */
	private static final String DeviceID = "E4902DC3-FC36-437B-86B3-81A78D6D92DA";

	private final Activity m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Stays null when start is given no scanners, so only tests that install DataWedge may use it
	 * or plugin.
	 */
	private DataWedge m_DataWedge;

	/** Installs DataWedge with the given scanners (none: not installed) and starts dwconfig as the host does. */
	private dwconfig start(String... scanners) {
		if (scanners.length > 0)
			m_DataWedge = DataWedge.install(m_Activity, scanners);
		dwconfig dw = new dwconfig(m_Activity);
		dw.show();
		return dw;
	}

	/** Started with two scanners and the profile and event names set. */
	private dwconfig named() {
		dwconfig dw = start("Camera", "Bluetooth");
		dw.SetParameter("ProfileName", "Shop");
		dw.SetParameter("EventName", "com.shop.SCAN");
		return dw;
	}

	private dwconfig connected() {
		dwconfig dw = named();
		assertEquals(DeviceID, dw.Connect());
		return dw;
	}

	/**
	 * Needs a Connect that has created the Shop profile; before that, profile returns null and
	 * this call throws a NullPointerException.
	 */
	private Bundle plugin(String name) {
		return m_DataWedge.profile("Shop").getBundle(name);
	}

	private long setConfigsSent() {
		return shadowOf(m_Activity.getApplication()).getBroadcastIntents().stream()
				.filter(i -> i.hasExtra("com.symbol.datawedge.api.SET_CONFIG")).count();
	}

	private int resultReceivers() {
		Intent result = new Intent("com.symbol.datawedge.api.RESULT_ACTION").addCategory(Intent.CATEGORY_DEFAULT);
		return shadowOf(m_Activity.getApplication()).getReceiversForIntent(result).size();
	}

	@Test
	public void showDetectsDataWedge() {
		assertTrue(start("Camera").IsDWInstalled());
	}

	@Test
	public void withoutDataWedgeConnectFails1001() {
		dwconfig dw = start();
		assertFalse(dw.IsDWInstalled());
		assertNull(dw.Connect());
		assertEquals(1001, dw.GetLastError());
		assertEquals("DataWedge application not found", dw.GetLastErrorDescription());
		// Disconnect still reports success when DataWedge is missing.
		assertTrue(dw.Disconnect());
	}

	@Test
	public void getParametersListsAutoAndEachScanner() {
		String xml = start("Camera", "Bluetooth").GetParameters();
		assertTrue(xml, xml.contains("<ChoiceList><Item Value=\"-1\">Auto</Item><Item Value=\"0\">Camera</Item>"
				+ "<Item Value=\"1\">Bluetooth</Item></ChoiceList>"));
		assertTrue(xml, xml.contains("Name=\"ProfileName\""));
		assertTrue(xml, xml.contains("Name=\"EventName\""));
	}

	@Test
	public void setParameterMatchesNamesWithoutCaseAndIgnoresUnknown() {
		dwconfig dw = start("Camera");
		dw.SetParameter("PROFILENAME", "Shop");
		dw.SetParameter("eventName", "com.shop.SCAN");
		dw.SetParameter("Colour", "red");
		assertEquals(0, dw.GetLastError());
		assertEquals(DeviceID, dw.Connect());
		assertEquals("com.shop.SCAN", plugin("INTENT").getString("intent_action"));
	}

	@Test
	public void setScannerParameterSetsAndEmptyValueRemoves() {
		dwconfig dw = named();
		dw.SetScannerParameter("decoder_qrcode", "true");
		dw.SetScannerParameter("decoder_ean8", "false");
		dw.SetScannerParameter("decoder_ean8", "");
		dw.Connect();
		assertEquals("true", plugin("BARCODE").getString("decoder_qrcode"));
		assertFalse(plugin("BARCODE").containsKey("decoder_ean8"));
	}

	@Test
	public void connectSendsProfileAndEnablesDataWedge() {
		connected();
		assertEquals("true", m_DataWedge.profile("Shop").getString("PROFILE_ENABLED"));
		assertEquals(new ArrayList<>(Arrays.asList("*")),
				m_DataWedge.profile("Shop").getBundle("APP_LIST").getStringArrayList(m_Activity.getPackageName()));
		assertEquals("true", plugin("BARCODE").getString("scanner_input_enabled"));
		assertEquals("false", plugin("KEYSTROKE").getString("keystroke_output_enabled"));
		assertEquals("true", plugin("INTENT").getString("intent_output_enabled"));
		assertEquals("com.shop.SCAN", plugin("INTENT").getString("intent_action"));
		assertEquals("2", plugin("INTENT").getString("intent_delivery"));
		assertTrue(m_DataWedge.isEnabled());
	}

	@Test
	public void connectFails1000UntilProfileAndEventNamesAreSet() {
		dwconfig dw = start("Camera");
		dw.SetParameter("ProfileName", "Shop");
		assertNull(dw.Connect());
		assertEquals(1000, dw.GetLastError());
		assertEquals("Mandatory parameters are not set", dw.GetLastErrorDescription());
		// An empty profile name counts as unset, just as a missing one does.
		dw.SetParameter("ProfileName", "");
		dw.SetParameter("EventName", "com.shop.SCAN");
		assertNull(dw.Connect());
		assertEquals(1000, dw.GetLastError());
		// No failed Connect so far has enabled DataWedge.
		assertFalse(m_DataWedge.isEnabled());
		dw.SetParameter("ProfileName", "Shop");
		assertEquals(DeviceID, dw.Connect());
		assertEquals(0, dw.GetLastError());
	}

	@Test
	public void repeatedConnectWithNothingPendingSendsNoConfig() {
		dwconfig dw = connected();
		// One SET_CONFIG per plugin; the second Connect adds none but still enables DataWedge
		// again.
		assertEquals(3, setConfigsSent());
		dw.Disconnect();
		assertEquals(DeviceID, dw.Connect());
		assertEquals(3, setConfigsSent());
		assertTrue(m_DataWedge.isEnabled());
	}

	@Test
	public void disconnectDisablesDataWedge() {
		assertTrue(connected().Disconnect());
		assertFalse(m_DataWedge.isEnabled());
	}

	@Test
	public void setScannerIndexChoosesScannerAndIgnoresOutOfRange() {
		dwconfig dw = named();
		// With two scanners the valid indexes are 0 and 1, so 2 is out of range and the selection
		// stays at auto, the -1 entry of GetParameters.
		dw.SetScannerIndex(2);
		assertEquals(DeviceID, dw.Connect());
		assertEquals("auto", plugin("BARCODE").getString("scanner_selection"));
		dw.SetScannerIndex(1);
		assertEquals(DeviceID, dw.Connect());
		assertEquals("1", plugin("BARCODE").getString("scanner_selection"));
	}

	@Test
	public void scannerSelectionPropertyOverridesTheIndex() {
		dwconfig dw = named();
		dw.SetScannerIndex(1);
		// The explicit property is applied after the index, so 0 replaces the 1 chosen above.
		dw.SetScannerParameter("scanner_selection", "0");
		dw.Connect();
		assertEquals("0", plugin("BARCODE").getString("scanner_selection"));
	}

	@Test
	public void closeReceiverUnregistersTheOneReceiver() {
		dwconfig dw = start("Camera");
		// A second show must not register another result receiver, so the count stays at 1.
		dw.show();
		assertEquals(1, resultReceivers());
		dw.closeReceiver();
		assertEquals(0, resultReceivers());
	}
}
