/*
 * Loads Smack's provider registrations and global settings from two raw Android resources rather
 * than from files on the class path. init parses the provider file first and the config file
 * second, each through a namespace-aware pull parser. It turns any failure into an
 * IllegalStateException. Both loaders write process-wide Smack state: the ProviderManager
 * singleton and the static SmackConfiguration values.
 */
package com.dalvato.common.presence.android;

import android.content.res.Resources;

import com.dalvato.phonebook2.R;
import com.dalvato.presence.xmpp.IResourceWrapper;

import java.io.InputStream;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class AndroidSmackConfigurationWrapper implements IResourceWrapper {
    /**
     * Resources that init opens the two raw files from.
     */
    Resources res;

    public AndroidSmackConfigurationWrapper(Resources resource) {
        res = resource;
    }

    public void init() {
        try {
            loadProviders(res.openRawResource(R.raw.smack_providers));
            loadConfig(res.openRawResource(R.raw.smack_config));
        } catch (Exception e) {
            // Wraps checked and unchecked failures alike, including XML parse errors and a
            // NumberFormatException from a bad number in the config, so callers of init see one
            // unchecked exception.
            throw new IllegalStateException("Smack configuration", e);
        }
    }

    /**
     * Registers each iqProvider / extensionProvider of the file (Smack's smack.providers format)
     * with the ProviderManager: a provider class as an instance, a packet class as the class.
     */
    private static void loadProviders(InputStream a_In) throws Exception {
        ProviderManager manager = ProviderManager.getInstance();
        XmlPullParser parser = newParser(a_In);
        // These three values are not cleared between provider entries, so an entry that omits a
        // child element keeps the value from the entry before it.
        String elementName = null, namespace = null, className = null;
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                if (parser.getName().equals("elementName")) {
                    // nextText consumes the text and leaves the parser on this element's end tag,
                    // which the loop's next() then skips, so the END_TAG branch never sees
                    // elementName, namespace or className.
                    elementName = parser.nextText();
                } else if (parser.getName().equals("namespace")) {
                    namespace = parser.nextText();
                } else if (parser.getName().equals("className")) {
                    className = parser.nextText();
                }
            } else if (type == XmlPullParser.END_TAG) {
                Class<?> provider = null;
                // Only a closing iqProvider or extensionProvider tag triggers a lookup; any other
                // closing tag, such as the root element, leaves provider null and registers
                // nothing.
                if (parser.getName().equals("iqProvider") || parser.getName().equals("extensionProvider")) {
                    try {
                        provider = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        // a provider the build does not hold is skipped, as Smack does
                    }
                }
                if (provider != null && parser.getName().equals("iqProvider")) {
                    // A class implementing IQProvider is registered as an instance built with its
                    // no-argument constructor; any other class, taken to be a packet class, is
                    // registered as the Class object itself.
                    manager.addIQProvider(elementName, namespace, IQProvider.class.isAssignableFrom(provider)
                            ? provider.newInstance() : provider);
                } else if (provider != null) {
                    manager.addExtensionProvider(elementName, namespace,
                            PacketExtensionProvider.class.isAssignableFrom(provider) ? provider.newInstance() : provider);
                }
            }
        }
        // The stream is closed here only when parsing finishes without an exception.
        a_In.close();
    }

    /**
     * Reads Smack's smack-config.xml format: loads the startup classes, sets the reply timeout and
     * the keep-alive interval.
     */
    private static void loadConfig(InputStream a_In) throws Exception {
        XmlPullParser parser = newParser(a_In);
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("className")) {
                try {
                    // Class.forName with one argument initializes the class, so its static
                    // initializer runs; loading it is the whole purpose of a startup class entry.
                    Class.forName(parser.nextText());
                } catch (ClassNotFoundException e) {
                    // not in the build
                }
            } else if (parser.getName().equals("packetReplyTimeout")) {
                // trim lets the value carry surrounding whitespace, for example " 5000 " becomes
                // 5000; non-numeric text throws and reaches init's catch.
                SmackConfiguration.setPacketReplyTimeout(Integer.parseInt(parser.nextText().trim()));
            } else if (parser.getName().equals("keepAliveInterval")) {
                SmackConfiguration.setKeepAliveInterval(Integer.parseInt(parser.nextText().trim()));
            }
        }
        a_In.close();
    }

    private static XmlPullParser newParser(InputStream a_In) throws Exception {
        XmlPullParser parser = new MXParser();
        // With namespace processing on, getName returns local names without prefixes, which the
        // string comparisons above depend on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(a_In, "UTF-8");
        return parser;
    }

}
