/*
 * Gathers service and database settings from XML parse callbacks into plain holder objects. A
 * subclass's loadAndParse drives startElement and endElement. A service start tag opens a
 * TServiceComponentClass that stays current until its end tag appends it to the services list. A
 * parameters block met while that service is open fills a map that is attached to the service
 * under the block's name at its end tag. Parameter elements store their full attribute map under
 * their name attribute. Database-provider and database elements fill the database lists and the
 * name and version fields directly.
 */
package com.dalvato.service;

import com.dalvato.sync.client.engine.xml.IXmlEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServiceParserConfig implements IXmlEvent
{
	public static final int START_DOCUMENT = 2;
	public static final int END_DOCUMENT = 1;
	public static final int START_TAG = 3;
	public static final int END_TAG = 4;
	public static final int TEXT = 5;
	
	/**
	 * Values of _currentTag: TAG_UNKNOWN outside any service, TAG_SERVICE inside a service,
	 * TAG_PARAMETERS inside a parameters block; startElement uses it to decide where a parameter
	 * element is stored.
	 */
	protected static final int TAG_UNKNOWN = 0;
	protected static final int TAG_SERVICE = 1;
	protected static final int TAG_PARAMETERS = 2;
	
	protected int _currentTag;
	protected TServiceComponentClass _currentServiceComponent;
	protected ArrayList _services;
	/**
	 * Filled from enabled services marked as database providers, while _databases below is filled
	 * from standalone database-provider elements.
	 */
	protected ArrayList _databasesList;
	protected ArrayList _databases;
	protected String _databaseName;
	protected int _databaseVersion;
	
	/* map that stores the parameters of the current parameters block */
	Map parameters = null;
	/**
	 * Block name and map exist only between a parameters start tag and its end tag, where both are
	 * reset to null.
	 */
	String parametersName = null;
	/* name of the last attribute read */
	String paramName = null;
	/* the current parameter's name */
	String name = null;
	Map values = null;
	/**
	 * Scratch holder for the enable, auto-start and database-provider attribute text while a
	 * service tag is read.
	 */
	String value = null;
	
	public ServiceParserConfig()
	{
		_services = new ArrayList();
		_databasesList = new ArrayList();
		_databases = new ArrayList();
	}
	
	/**
	 * Returns the internal list itself, so changes made by a caller alter the parser's own state.
	 */
	public List getServiceComponents()
	{
		return _services;
	}
	
	public List getDatabaseComponents()
	{
		return _databasesList;
	}
	
	public List getDatabases()
	{
		return _databases;
	}
	
	public String getDatabaseName()
	{
		return _databaseName;
	}
	
	public int getDatabaseVersion()
	{
		return _databaseVersion;
	}
	
	/**
	 * Tag names are matched ignoring case, and every attribute value is cast to String.
	 */
	public void startElement(String a_Name, Map a_Attributes)
	{
		if (a_Name.equalsIgnoreCase("service"))
		{
			_currentTag = TAG_SERVICE;
			_currentServiceComponent = new TServiceComponentClass();
			// A service with no enable or auto-start attribute is enabled and auto-started, while
			// _database keeps its false default.
			_currentServiceComponent._enable = true;
			_currentServiceComponent._autoStart = true;
			
			if (a_Attributes.containsKey("name"))
				_currentServiceComponent._name = (String) a_Attributes.get("name");
			
			if (a_Attributes.containsKey("class"))
				_currentServiceComponent._class = (String) a_Attributes.get("class");
			
			if (a_Attributes.containsKey("alias"))
				_currentServiceComponent._alias = (String) a_Attributes.get("alias");
			
			if (a_Attributes.containsKey("enable"))
			{
				value = (String) a_Attributes.get("enable");
				// Only the word false, in any case, disables; any other text enables, so
				// enable="FALSE" gives false and enable="no" gives true.
				if (value != null && "false".equalsIgnoreCase(value))
				{
					_currentServiceComponent._enable = false;
				}
				else
				{
					_currentServiceComponent._enable = true;
				}
			}
			
			if (a_Attributes.containsKey("auto-start"))
			{
				value = (String) a_Attributes.get("auto-start");
				if (value != null && "false".equalsIgnoreCase(value))
				{
					_currentServiceComponent._autoStart = false;
				}
				else
				{
					_currentServiceComponent._autoStart = true;
				}
			}

			if (a_Attributes.containsKey("database-provider"))
			{
				value = (String) a_Attributes.get("database-provider");
				// The opposite rule: only the word true, in any case, marks the service as a
				// database provider.
				if (value != null && "true".equalsIgnoreCase(value))
				{
					_currentServiceComponent._database = true;
				}
				else
				{
					_currentServiceComponent._database = false;
				}
			}
			if (a_Attributes.containsKey("database-version"))
			{
				// A non-numeric version makes parseInt throw NumberFormatException out of
				// startElement.
				_currentServiceComponent._databaseVersion = Integer.parseInt((String) a_Attributes.get("database-version"));
			}

			// Decided at the start tag from this element's attributes alone; for example
			// database-provider="true" and class="x.Db" with no enable or database-version
			// attribute adds an entry with version 0.
			if (_currentServiceComponent._enable == true && _currentServiceComponent._database == true &&
				_currentServiceComponent._class != null && _currentServiceComponent._class.length() > 0)
			{
				_databasesList.add(new TDatabaseComponentClass(_currentServiceComponent._class, _currentServiceComponent._alias, _currentServiceComponent._databaseVersion));
			}
		}
		else if (a_Name.equalsIgnoreCase("parameters"))
		{
			_currentTag = TAG_PARAMETERS;
			parametersName = null;
			// Each block gets a new map, so a map already attached to the service by an earlier
			// block is not touched.
			parameters = new HashMap();
			if (a_Attributes.containsKey("name"))
			{
				paramName = "name";
				parametersName = (String) a_Attributes.get("name");
			}
		}
		else if (a_Name.equalsIgnoreCase("database-provider"))
		{
			String database = null;
			String alias = null;
			int version = 0;

			if (a_Attributes.containsKey("class"))
			{
				paramName = "class";
				database = (String) a_Attributes.get("class");
			}
			if (a_Attributes.containsKey("alias"))
			{
				paramName = "alias";
				alias = (String) a_Attributes.get("alias");
			}
			if (a_Attributes.containsKey("version"))
			{
				paramName = "version";
				version = Integer.parseInt((String) a_Attributes.get("version"));
			}

			// A provider element with a missing or empty class attribute is skipped.
			if (database != null && database.length() > 0)
			{
				_databases.add(new TDatabaseComponentClass(database, alias, version));
			}
		}
		else if (a_Name.equalsIgnoreCase("database"))
		{
			// Each database element overwrites the name and version, so the last one read wins.
			if (a_Attributes.containsKey("name"))
			{
				paramName = "name";
				_databaseName = (String) a_Attributes.get("name");
			}
			if (a_Attributes.containsKey("version"))
			{
				paramName = "version";
				_databaseVersion = Integer.parseInt((String) a_Attributes.get("version"));
			}
		}
		
        // Checked separately from the chain above. A parameter needs at least one attribute and a
        // name attribute, is ignored outside a service, and stores its whole attribute map, so a
        // repeated name replaces the earlier entry.
        if (a_Attributes.size() > 0 && a_Name.equalsIgnoreCase("parameter"))
        {
        	if (_currentTag == TAG_SERVICE || _currentTag == TAG_PARAMETERS)
        	{
        		name = (String) a_Attributes.get("name");
        		if (name != null)
        		{
        			if (_currentTag == TAG_SERVICE)
        			{
        				_currentServiceComponent._parameters._parameters.put(name, a_Attributes);
        			}
        			else
        			{
        				parameters.put(name, a_Attributes);
        			}
        		}
        	}
        }
	}
	
	public void endElement(String a_Name)
	{
		// Appends the current service and clears it, so any tag read afterwards has no service to
		// attach to.
		if (a_Name.equalsIgnoreCase("service"))
		{
			_services.add(_currentServiceComponent);
			_currentTag = TAG_UNKNOWN;
			_currentServiceComponent = null;
		}
		else if (a_Name.equalsIgnoreCase("parameters"))
		{
			// Returns to service scope so later parameter elements go straight to the service.
			_currentTag = TAG_SERVICE;
			// An unnamed or empty block is dropped, and a block reusing a name replaces the
			// earlier one.
			if (parametersName != null && parametersName.length() > 0 &&
			    parameters != null && parameters.size() > 0)
			{
				_currentServiceComponent._parameters._parametersList.put(parametersName, parameters);
			}
			parametersName = null;
			parameters = null;
		}
	}
	
	/**
	 * Text content is ignored; every value comes from attributes.
	 */
	public void dataElement(String a_Data)
	{
	}
	
	public abstract void loadAndParse(Object a_Input);
	
	public static class TServiceComponentClass
	{
		public String _name;
		public String _class;
		public String _alias;
		public boolean _enable;
		public boolean _autoStart;
		public TServiceParameters _parameters;
		public boolean _database;
		public int _databaseVersion;
		
		public TServiceComponentClass()
		{
			_parameters = new TServiceParameters();
		}
	}
	
	public static class TDatabaseComponentClass
	{
		public String _class;
		public String _alias;
		public int _version;
		
		public TDatabaseComponentClass(String a_Class, String a_Alias, int a_Version)
		{
			_class = a_Class;
			_alias = a_Alias;
			_version = a_Version;
		}
	}
	
    /**
     * _parameters maps a parameter name to its attribute map; _parametersList maps a block name to
     * a map of the same shape.
     */
    public static class TServiceParameters
    {
        public Map _parameters;
        public Map _parametersList;
        
        public TServiceParameters()
        {
        	_parameters = new HashMap();
        	_parametersList = new HashMap();
        }
        
        public String get(String a_ParamName)
        {
        	Map parameters = (Map)_parameters.get(a_ParamName);
        	
        	return (parameters == null) ? null : (String)parameters.get("value");
        }

        public Map getParameters(String a_ParamName)
        {
        	return (Map)_parameters.get(a_ParamName);
        }

        public Map getParametersList(String a_ListName)
        {
        	return (Map)_parametersList.get(a_ListName);
        }

        public Map getParameters(String a_ListName, String a_ParamName)
        {
        	Map params = (Map)_parametersList.get(a_ListName);
        	return (params == null) ? null : (Map)params.get(a_ParamName);
        }
        
        public int getInt(String a_ParamName, int defaultValue)
        {
        	String value = get(a_ParamName);
        	
        	int retVal = defaultValue;
        	
			try
			{
				// Integer.valueOf throws NumberFormatException for null or non-numeric text, so
				// both a missing parameter and "abc" fall back to defaultValue.
				retVal = Integer.valueOf(value);
			}
        	catch (NumberFormatException e)
        	{
        	}
        	
			return retVal;
        }

        public long getLong(String a_ParamName, long defaultValue)
        {
        	String value = get(a_ParamName);
        	
        	long retVal = defaultValue;
        	
			try
			{
				// Same fallback as getInt: null or non-numeric text leaves defaultValue.
				retVal = Long.valueOf(value);
			}
        	catch (NumberFormatException e)
        	{
        	}
        	
			return retVal;
        }

        public boolean getBoolean(String a_ParamName, boolean defaultValue)
        {
        	String value = get(a_ParamName);
        	
        	// The default is used only when the value is absent; any text other than true,
        	// ignoring case, such as "yes", gives false.
        	return (value == null) ? defaultValue : Boolean.valueOf(value).booleanValue();
        }
    }
}
