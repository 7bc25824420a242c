/*
 * Reads the XML resource R.xml.servicefactory with a pull parser. Each start tag is passed with
 * its attributes collected into a map to the inherited startElement, and each end tag to
 * endElement, so the base class builds the component list.
 */
package com.dalvato.service;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceServiceParserConfig extends ServiceParserConfig {
	/**
	 * @see com.dalvato.service.ServiceParserConfig#loadAndParse(java.lang.Object)
	 */
	@Override
	public void loadAndParse(final Object a_Ressources) {
		final Resources resource = (Resources) a_Ressources;

		// With null resources nothing is parsed, and the list keeps whatever state the base class
		// gives it.
		if (resource != null) {
			final XmlResourceParser parser = resource.getXml(R.xml.servicefactory);

			try {
				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {

						// A fresh map for every tag, so one element's attributes never carry over
						// to the next.
						HashMap<String, String> attributes = new HashMap<String, String>();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							attributes.put(parser.getAttributeName(i), parser
									.getAttributeValue(i));
						}

						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", "<" + parser.getName() + " " + attributes
									+ " >");
						}
						startElement(parser.getName(), attributes);

					} else if (eventType == XmlPullParser.END_TAG) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", "</" + parser.getName() + ">");
						}
						endElement(parser.getName());
					}
					// Text and other events are skipped. Only START_TAG and END_TAG reach the base
					// class.
					eventType = parser.next();
				}

			} catch (final IOException ex) {
				// A read or parse error ends the loop. Elements already handled stay in the
				// result, and the error is logged only in debug builds.
				if (AppConfig.DEBUG) {
					Log.e("PHONEBOOK", "SyncConfig", ex);
				}
			} catch (final XmlPullParserException ex) {
				if (AppConfig.DEBUG) {
					Log.e("PHONEBOOK", "SyncConfig", ex);
				}
			} finally {
				// Closing in finally releases the resource parser on success and on failure alike.
				parser.close();
			}
		}
	}
}
