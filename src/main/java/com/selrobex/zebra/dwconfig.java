/*
 * Drives a DataWedge barcode-scanning profile entirely through broadcast intents, and describes
 * its settings as an XML page. show() checks whether the DataWedge package is installed, resets
 * per-session state, registers a receiver and asks for the scanner list, which the receiver stores
 * when the reply arrives. The setters record the profile name, broadcast action, scanner index and
 * extra scanner properties, and mark the profile dirty. Connect pushes the profile through
 * UpdateProfile and then enables DataWedge; Disconnect disables it. Failures are reported through
 * the last-error code and description pair rather than by exceptions.
 */
package com.selrobex.zebra;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class dwconfig implements Runnable
{
	/**
	 * Returned by Connect as its result when the profile was pushed or needed no update; null from
	 * Connect signals failure.
	 */
	private static final String DeviceID = "E4902DC3-FC36-437B-86B3-81A78D6D92DA";
	
	private Activity m_Activity;
	private boolean m_dwSupported;
	private BroadcastReceiver m_Receiver;
	private ArrayList<Bundle> m_ScannerList;
	/**
	 * Extra BARCODE plugin parameters added on top of the fixed ones; the map is created only in
	 * show(), so show() must run before SetScannerParameter.
	 */
	private HashMap<String, String> m_ScannerProperties; 
	private String m_ProfileName;
	/**
	 * -1 selects automatic scanner choice; other values are indexes into m_ScannerList.
	 */
	private int m_ScannerIndex;
	private String m_BroadcastEventName;
	/**
	 * Dirty flag: true means the stored settings differ from what DataWedge last received, so the
	 * next Connect must resend the profile.
	 */
	private boolean m_UpdateParameters;
	/**
	 * 0 means no error; 1000 means mandatory parameters are missing; 1001 means DataWedge is not
	 * installed.
	 */
	private long m_LastError;
	private String m_LastErrorDescription;
	
	private static final String dwAction = "com.symbol.datawedge.api.ACTION";
	private static final String dwActionResult = "com.symbol.datawedge.api.RESULT_ACTION";
	private static final String dwActionEnable = "com.symbol.datawedge.api.ENABLE_DATAWEDGE";
	private static final String dwActionSetConfig = "com.symbol.datawedge.api.SET_CONFIG";
	private static final String dwActionEnumerateScanners = "com.symbol.datawedge.api.ENUMERATE_SCANNERS";
	private static final String dwActionEnumerateScannersResult = "com.symbol.datawedge.api.RESULT_ENUMERATE_SCANNERS";
	
	
	public void run() {
		
	}

	public void show() {
		m_Activity.runOnUiThread(this);
		// Each show() starts from automatic scanner selection with no extra properties and marks
		// the profile dirty, so the next Connect always resends it.
		m_ScannerIndex = -1;
		m_ScannerProperties = new HashMap<>();
		m_UpdateParameters = true;
		// Проверим наличие приложения DataWedge в системе
		PackageManager packageManager = m_Activity.getPackageManager();
		try {
			// getApplicationInfo throws when the package is absent; the catch turns that into
			// m_dwSupported = false.
			packageManager.getApplicationInfo("com.symbol.datawedge", 0);
			m_dwSupported = true;
		} catch (Exception e){
			// Программа не установлена
			m_dwSupported = false;
		}
		// Если программа установлена, то создадим приёмник сообщений
		// из DataWedge и запросим список доступных сканеров
		if (m_dwSupported) {

			// The receiver is registered before the enumeration request is sent, so the reply
			// carrying the scanner list is not missed.
			openReceiver();
	        // Get id of existing scanners
	        Intent i = new Intent();
	        i.setAction(dwAction);
	        i.putExtra(dwActionEnumerateScanners, "");
	        m_Activity.sendBroadcast(i);
	        // Пустой запрос к DataWedge
	        i = new Intent();
	        i.setAction(dwAction);
	        m_Activity.sendBroadcast(i);
			
	        // Сделаем паузу, чтобы DataWedge гарантировано отправил все свои ответы
	        // по обратным сообщениям до того, как возвратим параметры компоненты
	        try {
	        	Thread.sleep(500);
	        } catch(Exception e2) {
	        }			
		}
	}

	public dwconfig(Activity a)
	{
		m_Activity = a;
	}

	/**
	 * The null check and the reset to null make every call after the first a no-op, and
	 * openReceiver relies on this to drop an old receiver before adding a new one.
	 */
	public void closeReceiver()
	{
		if (m_Receiver != null) {
			m_Activity.unregisterReceiver(m_Receiver);
			m_Receiver = null;
		}
	}

	/* Нам необходимо создать в DataWedge профиль
	 * 1. Скан-штрихкода
	 * 2. Отключить вывод нажатий клавиш
	 * 3. Отправлять intent с наименованием EventName
	 */

	// Отправка параметров в DataWedge
	private boolean UpdateProfile() {
		
		// With nothing changed there is nothing to send, so the method reports success; only a
		// dirty profile can lead to a false result.
		boolean ret = !m_UpdateParameters;
		
		if (!m_dwSupported) {
			// Ничего не делаем, если DataWedge не работает;
		} else if (m_UpdateParameters) {
			// The scanner list must have arrived even when the index is -1, so the profile cannot
			// be pushed until the enumeration reply has been received.
			if (m_ScannerList != null && m_ScannerIndex >= -1 && m_ScannerIndex < m_ScannerList.size()
					&& m_BroadcastEventName != null && !m_BroadcastEventName.isEmpty()
					&& m_ProfileName != null && !m_ProfileName.isEmpty()) {
				
				Bundle bMain = new Bundle();
		        //  Configure created profile
		        bMain.putString("PROFILE_NAME", m_ProfileName);
		        bMain.putString("PROFILE_ENABLED", "true");
		        bMain.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");   

		        // Configure app list for the created profile
		        Bundle bApps = new Bundle();
		        bApps.putString("PACKAGE_NAME", m_Activity.getApplicationContext().getPackageName());
		        String[] activityList = new String[1];
		        activityList[0] = "*";
		        bApps.putStringArray("ACTIVITY_LIST", activityList);
		        Bundle[] appList = new Bundle[1];
		        appList[0] = bApps;
		        bMain.putParcelableArray("APP_LIST", appList);

		        Intent i = new Intent();
		        i.setAction(dwAction);
		        
		        //  Plugin Barcode input plugin
		        Bundle bConfig = new Bundle();
		        bConfig.putString("PLUGIN_NAME", "BARCODE");
		        bConfig.putString("RESET_CONFIG", "true");
		        Bundle bParam = new Bundle();
		        // An index of -1 becomes "auto"; an index of 2 becomes the string "2".
		        bParam.putString("scanner_selection", m_ScannerIndex == -1 ? "auto" : Integer.toString(m_ScannerIndex));
		        bParam.putString("scanner_input_enabled", "true");
		        // User properties go in after these two values, so a property named
		        // scanner_selection or scanner_input_enabled overrides them.
		        Iterator<Entry<String, String>> iterator = m_ScannerProperties.entrySet().iterator();
		        while(iterator.hasNext()) {
		            Map.Entry<String, String> pair = iterator.next();
		            bParam.putString(pair.getKey(), pair.getValue());
		        }		        
		        bConfig.putBundle("PARAM_LIST", bParam);
		        bMain.putBundle("PLUGIN_CONFIG", bConfig);
		        // The same Intent and bMain are reused for all three broadcasts: putBundle
		        // replaces PLUGIN_CONFIG and putExtra replaces the SET_CONFIG extra, so each
		        // broadcast carries one plugin while the profile name, CREATE_IF_NOT_EXIST mode
		        // and app binding stay in every one.
		        i.putExtra(dwActionSetConfig, bMain);
		        m_Activity.sendBroadcast(i);

		        // Disable Keystroke output
		        bConfig = new Bundle();
		        bConfig.putString("PLUGIN_NAME", "KEYSTROKE");
		        bConfig.putString("RESET_CONFIG", "true");
		        bParam = new Bundle();
		        bParam.putString("keystroke_output_enabled", "false");
		        bConfig.putBundle("PARAM_LIST", bParam);
		        bMain.putBundle("PLUGIN_CONFIG", bConfig);
		        i.putExtra(dwActionSetConfig, bMain);
		        m_Activity.sendBroadcast(i);
				
		        // Enable internal intent output
		        bConfig = new Bundle();
		        bConfig.putString("PLUGIN_NAME", "INTENT");
		        bConfig.putString("RESET_CONFIG", "true");
		        bParam = new Bundle();
		        bParam.putString("intent_output_enabled", "true");
		        bParam.putString("intent_action", m_BroadcastEventName);
		        bParam.putString("intent_delivery", "2");
		        bConfig.putBundle("PARAM_LIST", bParam);
		        bMain.putBundle("PLUGIN_CONFIG", bConfig);
		        i.putExtra(dwActionSetConfig, bMain);
		        m_Activity.sendBroadcast(i);			
		        
		        // The flag is cleared only after all three broadcasts, so a failed parameter check
		        // leaves the profile dirty for the next Connect.
		        m_UpdateParameters = false;
		        ret = true;
			} else {
				// The mandatory-parameter failure leaves m_UpdateParameters true, so after the
				// caller supplies the missing values a retry resends everything.
				m_LastError = 1000;
				m_LastErrorDescription = "Mandatory parameters are not set";
			}
		}
		return ret;
	}
	
	private void openReceiver() {
		
		closeReceiver();
		
		if (m_dwSupported) {
			
			m_Receiver = new BroadcastReceiver() 
			{				
				@SuppressWarnings("unchecked")
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					String action = intent.getAction(); 
					// Only result broadcasts carrying the enumeration extra change state; each
					// such reply replaces the whole stored scanner list.
					if (action.equals(dwActionResult)) {
						if (intent.hasExtra(dwActionEnumerateScannersResult)) {
							m_ScannerList = (ArrayList<Bundle>) intent.getSerializableExtra(dwActionEnumerateScannersResult);
						}
				    }
				}
			};
			
			IntentFilter filter = new IntentFilter(dwActionResult);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			m_Activity.registerReceiver(m_Receiver, filter);
		}
	}

	/**
	 * Builds a Settings document with one Page holding three Parameter entries: the scanner
	 * choice, the profile name and the broadcast action name. Any failure while building or
	 * serialising the XML is swallowed and yields null.
	 */
	public String GetParameters() {
		m_LastErrorDescription = null;
		m_LastError = 0;
		String ret = null;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBld = factory.newDocumentBuilder();
			Document doc = docBld.newDocument();

			Element root = doc.createElement("Settings");
			doc.appendChild(root);
			
			Element elem = doc.createElement("Page");
			elem.setAttribute("Caption", "Настройки DataWedge");
			
			Element elemScan = doc.createElement("Parameter");
			elemScan.setAttribute("Name", "Device");
			elemScan.setAttribute("Caption", "Устройство сканирования");
			elemScan.setAttribute("TypeValue", "Number");
			elemScan.setAttribute("DefaultValue", "-1");
			Element elemChoise = doc.createElement("ChoiceList");
			Element elemItem = doc.createElement("Item");
			elemItem.setAttribute("Value", "-1");
			elemItem.appendChild(doc.createTextNode("Auto"));
			elemChoise.appendChild(elemItem);
			// Before the enumeration reply arrives the choice list holds only the Auto entry with
			// value -1, which matches the -1 that SetScannerIndex accepts.
			if (m_ScannerList != null) {
				for(Bundle si: m_ScannerList){
					elemItem = doc.createElement("Item");
					// Each item's value is the scanner's own SCANNER_INDEX, which is what
					// SetScannerIndex later stores and UpdateProfile sends as scanner_selection.
					elemItem.setAttribute("Value", Integer.toString(si.getInt("SCANNER_INDEX")));
					elemItem.appendChild(doc.createTextNode(si.getString("SCANNER_NAME")));
					elemChoise.appendChild(elemItem);
				}
			}
			elemScan.appendChild(elemChoise);
			elem.appendChild(elemScan);
			
			Element elemProfileName = doc.createElement("Parameter");
			elemProfileName.setAttribute("Name", "ProfileName");
			elemProfileName.setAttribute("Caption", "Имя профиля DataWedge");
			elemProfileName.setAttribute("TypeValue", "String");
			elemProfileName.setAttribute("Description", "Имя профиля утилиты DataWedge. При подключении компоненты"
					+ " профиль будет создан или настроен, а также привязан к мобильному приложению");
			elem.appendChild(elemProfileName);
			
			Element elemEventName = doc.createElement("Parameter");
			elemEventName.setAttribute("Name", "EventName");
			elemEventName.setAttribute("Caption", "Имя события Broadcast");
			elemEventName.setAttribute("TypeValue", "String");
			elemEventName.setAttribute("Description", "Имя акции для BroadcastReceiver. Компонента сама не получает "
					+ "оповещения, для их чтения и генерации внешних событий в 1С используйте другие средства, например"
					+ " https://infostart.ru/public/779912/");
			elem.appendChild(elemEventName);
			
			root.appendChild(elem);

	        // Convert to string
	        TransformerFactory transFactory = TransformerFactory.newInstance();
	        Transformer trans = transFactory.newTransformer();
	        DOMSource domSource = new DOMSource(doc);
	        StringWriter sw = new StringWriter();
	        trans.transform(domSource, new StreamResult(sw)); 
	        ret = sw.toString();
	        sw.close();
		} catch (Exception e) {
		}

		return ret;		
	}
	
	public void SetParameter(String parName, String parValue) {
		
		m_LastErrorDescription = null;
		m_LastError = 0;
		
		if (parName == null || parName.isEmpty())
			return;
		
		// Names match without regard to case and unknown names are ignored; a null or empty value
		// is stored as is, and UpdateProfile will then refuse with error 1000.
		switch(parName.toLowerCase()) {
		case "profilename":
			m_ProfileName = parValue;
			m_UpdateParameters = true;
			break;
		case "eventname":
			m_BroadcastEventName = parValue;
			m_UpdateParameters = true;
			break;
		}
	}

	/**
	 * Unlike the other setters this one leaves the last error untouched; an empty or null value
	 * removes the property, so it falls back to DataWedge's own setting on the next push, since
	 * RESET_CONFIG is sent.
	 */
	public void SetScannerParameter(String parName, String parValue) {
		
		if (parName == null || parName.isEmpty())
			return;
		
		m_UpdateParameters = true;		

		if (parValue == null || parValue.isEmpty())
			// Значит удаляем данное свойство из списка
			m_ScannerProperties.remove(parName);
		else
			m_ScannerProperties.put(parName, parValue);

	}
	
	public void SetScannerIndex(int index) {
		
		m_LastErrorDescription = null;
		m_LastError = 0;

		// An index outside -1 to size-1, or any index before the scanner list has arrived, is
		// ignored without setting an error.
		if (m_ScannerList != null && index >= -1 && index < m_ScannerList.size()) {
			m_ScannerIndex = index;
			m_UpdateParameters = true;
		}
	}

	public String Connect() {
		m_LastErrorDescription = null;
		m_LastError = 0;
		String ret = null;

		// Для данного устройства обмен идёт через Intents
		if (!m_dwSupported) {
			m_LastError = 1001;
			m_LastErrorDescription = "DataWedge application not found";
		} else {
			// DataWedge is enabled only after the profile is pushed or found unchanged; if
			// UpdateProfile fails, the error it set remains and null is returned.
			if (UpdateProfile()) {
		        // Включаем DataWedge
				ret = DeviceID;
		        Intent i = new Intent();
		        i.setAction(dwAction);
		        i.putExtra(dwActionEnable, true);
		        m_Activity.sendBroadcast(i);					
			}
		}
		
		return ret;
	}

	public boolean Disconnect() {
		m_LastErrorDescription = null;
		m_LastError = 0;

		// Without DataWedge nothing is sent, yet the method still reports true, so Disconnect
		// never fails.
		if (m_dwSupported) {
			Intent i = new Intent();
			i.setAction(dwAction);
	        i.putExtra(dwActionEnable, false);
	        m_Activity.sendBroadcast(i);			
		}
		
		return true;
	}

	public long GetLastError() {
		return m_LastError;
	}
	
	public String GetLastErrorDescription() {
		return m_LastErrorDescription;
	}

	public boolean IsDWInstalled() {
		return m_dwSupported;
	}
	
}
