package com.dalvato.tools_ex;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds Apn entries from R.xml.apns. The entries have no context, so load and save return false
 * on them.
 */
public class ApnParserConfig  {

	/** APN being parsed */
	protected Apn _currentApnComponent;

	/** List of APN config */
    protected List<Apn> _apn = new ArrayList<Apn>();
    
	public void loadAndParse(Context a_Context) {
		XmlResourceParser parser = a_Context.getResources().getXml(R.xml.apns);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT: {
						break;
					}
					case XmlPullParser.START_TAG: {
						name = parser.getName();
						// Only the name and port attributes are read. name is copied into mApn,
						// which is the field match() compares.
						if (name.equalsIgnoreCase("apn")) {
							_currentApnComponent = new Apn();	
							
							int numAttr = parser.getAttributeCount();
							for (int i = 0; i < numAttr; i++) {
								String paramName = parser.getAttributeName(i);
								if (paramName.equalsIgnoreCase("name")) {
									_currentApnComponent.mName = parser.getAttributeValue(i);
									_currentApnComponent.mApn = _currentApnComponent.mName;
								} else if (paramName.equalsIgnoreCase("port")) {
									_currentApnComponent.mPort = parser.getAttributeValue(i);
								}
							}
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						name = parser.getName();
						if (name.equalsIgnoreCase("apn")) {
							// An entry is added to the list only when its apn element closes.
							_apn.add(_currentApnComponent);
							_currentApnComponent = null;
						}
						break;
					}
				}
				eventType = parser.next();
			}
		} catch (IOException ex) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "SyncConfig", ex);
		} catch (XmlPullParserException ex) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "SyncConfig", ex);
		} finally {
			parser.close();
		}
	}
	
	/**
     * This returns an array with the apn components.
     * @return an array of <code>Apn</code> components
     */
    public List<Apn> getApnComponents() {
        // Returns the internal list itself, not a copy.
        return _apn;
    }
    

    /**
     * This method retrieves the configured apn whose name matches the one given in param
     *
     * @param a_Apn the apn to match

     * @return the instance of the concerned apn or null if not found
     */
    public Apn match(Apn a_Apn) {
    	Apn oRetApn = null;
    	
    	if (a_Apn != null && _apn != null) {
    		for (int i = 0; i < _apn.size(); i++) {
    	    	// Matching on mApn ignores case, and the first match wins. A null a_Apn.mApn
    	    	// matches nothing.
    	    	if (_apn.get(i) != null && _apn.get(i).mApn.equalsIgnoreCase(a_Apn.mApn)) {
    	    		oRetApn = _apn.get(i);
    	    		break;
    	    	}
    	    }	
    	}
        
        
        return oRetApn;
    }
}
