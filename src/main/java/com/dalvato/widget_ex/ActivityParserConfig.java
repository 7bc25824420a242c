/*
 * Reads activity entries from an XML resource into a list of TActivityComponentClass records.
 * loadAndParse walks the pull parser events: an activity start tag creates a record and fills it
 * from its attributes, nested parameter tags add name and value pairs to that record, and the
 * matching end tag appends it to _activities. _currentTag and _currentActivityComponent carry this
 * state between events, so parameter tags count only inside an activity element. Calling
 * loadAndParse again appends to the same list instead of replacing it.
 */
package com.dalvato.widget_ex;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActivityParserConfig
{
    /**
     * One parsed activity element; each string field stays null when its attribute is absent, and
     * _class stays null when no class could be loaded.
     */
    public static class TActivityComponentClass
    {
        public String _id;
        public Class  _class;

        /**
         * -1 means no minimum; it stays -1 when sdkmin is absent or cannot be read as an integer.
         */
        protected int _sdkminversion = -1;

        public String _background;

        public String _next;
        public String _next2;
        public String _prev;
        public String _text;
        public String _indexdisplay;
        public String _nbslide;

        /**
         * Filled from nested parameter elements; a repeated name replaces the earlier value.
         */
        public Map<String, String > _parameters = new HashMap<String, String>();

        public boolean canLaunchActivity()
        {
            // Values of 0 or below mean no restriction. For example sdkmin="8" on a device whose
            // Build.VERSION.SDK is "7" gives 7 >= 8, false.
            if ( _sdkminversion > 0 )
            {
                return Integer.parseInt( Build.VERSION.SDK ) >= _sdkminversion;
            }

            return true;
        }
    }

    /**
     * Element and attribute names are compared with equalsIgnoreCase, so "Activity" or "CLASS"
     * match too.
     */
    private static final String TAG_NAME = "activity";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_CLASS = "class";
    private static final String ATTRIBUTE_CLASS_FACTORY = "classFactory";
    private static final String ATTRIBUTE_SDKMIN = "sdkmin";
    private static final String ATTRIBUTE_BACKGROUND = "background";

    private static final String ATTRIBUTE_NEXT = "next";
    private static final String ATTRIBUTE_NEXT2 = "next2";
    private static final String ATTRIBUTE_PREV = "prev";
    private static final String ATTRIBUTE_TEXT = "text";
    private static final String ATTRIBUTE_INDEX_DISPLAY = "indexDisplay";
    private static final String ATTRIBUTE_NB_SLIDE = "nbSlide";
    private static final String ATTRIBUTE_PARAMETER = "parameter";



    /**
     * Values of _currentTag: TAG_ACTIVITY between an activity start tag and its end tag,
     * TAG_UNKNOWN otherwise.
     */
    private static final int TAG_UNKNOWN = 0;
    private static final int TAG_ACTIVITY = 1;

    protected List< TActivityComponentClass > _activities = new ArrayList< TActivityComponentClass > ();

    //! Holds the current cursor state
    protected int _currentTag;

    //! Holds the current activity component being parsed
    protected TActivityComponentClass _currentActivityComponent;

    /** Load and parse the activityfactory XML file
     *  @param a_Ressources Application ressources
     */
    public void loadAndParse( Resources a_Ressources )
    {
        // Uses the default activityfactory resource.
        loadAndParse( a_Ressources, R.xml.activityfactory );
    }

    public void loadAndParse( Resources a_Ressources, int a_RessourceFile )
    {
        XmlResourceParser parser = a_Ressources.getXml( a_RessourceFile );

        try
        {
            // The loop stops on END_DOCUMENT, so that case in the switch never runs; the first
            // event is START_DOCUMENT, which is skipped.
            for ( int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next() )
            {
                switch ( eventType )
                {
                    case XmlPullParser.START_DOCUMENT:
                    case XmlPullParser.END_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        // A nested activity start tag replaces the record being built, so the
                        // outer one is never added.
                        if ( parser.getName().equalsIgnoreCase( TAG_NAME ) )
                        {
                            _currentTag = TAG_ACTIVITY;
                            _currentActivityComponent = new TActivityComponentClass();

                            for ( int i = 0; i < parser.getAttributeCount(); i++ )
                            {
                                String paramName = parser.getAttributeName( i );
                                if ( paramName.equalsIgnoreCase( ATTRIBUTE_ID ) )
                                {
                                    _currentActivityComponent._id = parser.getAttributeValue( i );
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_CLASS ) )
                                {
                                    try
                                    {
                                        // An unknown class name is ignored; _class keeps whatever
                                        // an earlier class or classFactory attribute set, and when
                                        // both are present the later one in attribute order wins.
                                        _currentActivityComponent._class = Class.forName( parser
                                            .getAttributeValue( i ) );
                                    }
                                    catch ( ClassNotFoundException e )
                                    {
                                    }
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_CLASS_FACTORY ) )
                                {
                                    try
                                    {
                                        // The named factory is built with its no-argument
                                        // constructor and asked for the real class name; a class
                                        // that is not an IClassFactory throws ClassCastException,
                                        // which is not caught and leaves loadAndParse after the
                                        // finally block closes the parser.
                                        IClassFactory oIClassFactory =
                                                (IClassFactory) Class.forName(
                                                        parser.getAttributeValue( i ) ).newInstance();
                                        _currentActivityComponent._class =
                                            Class.forName( oIClassFactory.getClassName() );
                                    }
                                    catch ( IllegalAccessException e )
                                    {
                                        e.printStackTrace();
                                    }
                                    catch ( InstantiationException e )
                                    {
                                        e.printStackTrace();
                                    }
                                    catch ( ClassNotFoundException e )
                                    {
                                    }
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_SDKMIN ) )
                                {
                                    // Falls back to -1 when the value is not an integer.
                                    _currentActivityComponent._sdkminversion =
                                        parser.getAttributeIntValue( i, -1 );
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_BACKGROUND ) )
                                {
                                    _currentActivityComponent._background =
                                        parser.getAttributeValue( i );
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_NEXT ) )
                                {
                                    _currentActivityComponent._next =
                                        parser.getAttributeValue( i );
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_NEXT2 ) )
                                {
                                    _currentActivityComponent._next2 =
                                        parser.getAttributeValue( i );
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_PREV ) )
                                {
                                    _currentActivityComponent._prev =
                                        parser.getAttributeValue( i );
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_TEXT ) )
                                {
                                    _currentActivityComponent._text =
                                        parser.getAttributeValue( i );
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_INDEX_DISPLAY ) )
                                {
                                    _currentActivityComponent._indexdisplay =
                                        parser.getAttributeValue( i );
                                }
                                else if ( paramName.equalsIgnoreCase( ATTRIBUTE_NB_SLIDE ) )
                                {
                                    _currentActivityComponent._nbslide =
                                        parser.getAttributeValue( i );
                                }
                            }
                        }

                        // Runs for every start tag, activity included, but only a tag named
                        // parameter, with at least one attribute, inside an open activity element
                        // adds a pair.
                        if ( parser.getAttributeCount() > 0
                            && parser.getName().equalsIgnoreCase( ATTRIBUTE_PARAMETER )
                            && _currentTag == TAG_ACTIVITY )
                        {
                            String name = null;
                            String value = null;
                            for ( int i = 0; i < parser.getAttributeCount(); i++ )
                            {
                                String paramName = parser.getAttributeName( i );
                                // Unlike the element names, name and value are matched
                                // case-sensitively.
                                if ( paramName.equals( "name" ) )
                                {
                                    name = parser.getAttributeValue( i );
                                }
                                else if ( paramName.equals( "value" ) )
                                {
                                    value = parser.getAttributeValue( i );
                                }
                            }

                            // A parameter lacking either name or value is dropped.
                            if ( name != null && value != null )
                            {
                                _currentActivityComponent._parameters.put( name, value );
                            }
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        // The record is added even when _id or _class is null, so users of the
                        // list have to check them.
                        if ( parser.getName().equalsIgnoreCase( TAG_NAME ) )
                        {
                            _activities.add( _currentActivityComponent );
                            _currentTag = TAG_UNKNOWN;
                            _currentActivityComponent = null;
                        }
                        break;
                }
            }
        }
        catch ( IOException ex )
        {
            // An IO or XML error stops parsing; records already added stay in the list and the
            // unfinished one is lost, and the error is logged only in debug builds.
            if (AppConfig.DEBUG) Log.e("PHONEBOOK", "SyncConfig", ex);
        }
        catch ( XmlPullParserException ex )
        {
            if (AppConfig.DEBUG) Log.e("PHONEBOOK", "SyncConfig", ex);
        }
        finally
        {
            // Closes the parser on success, on a caught error and on an escaping runtime
            // exception.
            parser.close();
        }
    }

    /**
     * Returns the live list used by loadAndParse, so later loads add to what callers already hold.
     */
    public List< TActivityComponentClass > getServiceComponents()
    {
        return _activities;
    }

}
