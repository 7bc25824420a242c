package com.dalvato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvato.sync.client.engine.xml.BXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rules of the service host's configuration (servicefactory): creation order and share objects,
 * enable, auto-start, start by name, upgrade, parameter blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceFactoryTest {

	/** Components created by the factory, in creation order */
	static final List<Recorder> sCreated = new ArrayList<Recorder>();

	/**
	 * A component that publishes a share object under its "share" parameter and records what it
	 * was given.
	 */
	public static class Recorder extends BAbstractServiceComponent {
		String mShare;
		Map mShareObjects;
		ServiceParserConfig.TServiceParameters mParameters;
		boolean mStarted;
		int mUpgradedFrom = -2;

		public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjects) {
			mParameters = a_Parameters;
			mShare = a_Parameters.get("share");
			mShareObjects = new java.util.HashMap(a_ShareObjects);
			sCreated.add(this);
		}

		public void onStart(Object a_Intent) {
			mStarted = true;
		}

		public boolean isStarted() {
			return mStarted;
		}

		public void onUpgrade(int a_OldVersion, int a_NewVersion) {
			mUpgradedFrom = a_OldVersion;
		}

		public void onDestroy() {
		}

		public ShareObject getShareObject() {
			return mShare == null ? null : new ShareObject(mShare, this);
		}
	}

	/** Service manager whose configuration is the given XML text */
	static class Manager implements IServiceManager {
		private final String mXml;

		Manager(String a_Xml) {
			mXml = a_Xml;
		}

		public Context getContext() {
			return RuntimeEnvironment.getApplication();
		}

		public void debug(String a_Text) {
		}

		public void warning(String a_Text) {
		}

		public void error(String a_Text) {
		}

		public void startComponent(Object a_Intent, IServiceComponent a_Component) {
			a_Component.onStart(null);
		}

		public void onStartComponent(Object a_Intent, IServiceComponent a_Component) {
			a_Component.onStart(null);
		}

		public List<ServiceParserConfig.TServiceComponentClass> loadConfig() {
			final ServiceParserConfig config = new ServiceParserConfig() {
				public void loadAndParse(Object a_Input) {
					try {
						new BXmlParser(this).parseStream(new ByteArrayInputStream(((String) a_Input).getBytes("UTF-8")));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			config.loadAndParse(mXml);
			return config.getServiceComponents();
		}
	}

	private static final String RECORDER = ServiceFactoryTest.class.getName() + "$Recorder";

	private static String service(String a_Name, String a_Attributes, String a_Body) {
		return "<service name=\"" + a_Name + "\" class=\"" + RECORDER + "\" " + a_Attributes + ">" + a_Body + "</service>";
	}

	private static ServiceFactory open(int a_Old, int a_New, String... a_Services) {
		sCreated.clear();
		final StringBuilder xml = new StringBuilder("<servicefactory>");
		for (String s : a_Services) {
			xml.append(s);
		}
		xml.append("</servicefactory>");
		final ServiceFactory factory = new ServiceFactory(new Manager(xml.toString()));
		assertTrue(factory.open(a_Old, a_New));
		return factory;
	}

	@Test
	public void componentsSeeOnlyTheShareObjectsOfThoseListedBefore() {
		open(1, 1,
				service("A", "", ""),
				service("B", "", "<parameter name=\"share\" value=\"BShareObject\"/>"),
				service("C", "", ""));

		assertEquals(3, sCreated.size());
		assertTrue(sCreated.get(0).mShareObjects.isEmpty());
		assertTrue(sCreated.get(2).mShareObjects.containsKey("BShareObject"));
		assertEquals(sCreated.get(1), ((ShareObject) sCreated.get(2).mShareObjects.get("BShareObject")).getShareObject());
	}

	@Test
	public void disabledComponentsAreNotCreatedAndAutoStartFalseWaitsForItsName() {
		final ServiceFactory factory = open(1, 1,
				service("Off", "enable=\"FALSE\"", ""),
				service("Later", "auto-start=\"false\"", ""),
				service("Now", "", ""));

		assertEquals(2, sCreated.size());
		final Recorder later = sCreated.get(0);
		final Recorder now = sCreated.get(1);
		assertFalse(later.mStarted);
		assertTrue(now.mStarted);

		assertFalse(factory.startComponent(null, "Off"));
		assertTrue(factory.startComponent(null, "Later"));
		assertTrue(later.mStarted);
		// an already started component is not started again
		assertFalse(factory.startComponent(null, "Later"));
	}

	@Test
	public void componentsAreUpgradedOnlyWhenTheVersionChanged() {
		open(3, 3, service("Same", "", ""));
		assertEquals(-2, sCreated.get(0).mUpgradedFrom);

		open(3, 4, service("Changed", "", ""));
		assertEquals(3, sCreated.get(0).mUpgradedFrom);
	}

	@Test
	public void aConfigurationWithoutServicesDoesNotOpen() {
		final ServiceFactory factory = new ServiceFactory(new Manager("<servicefactory><database name=\"x.db\" version=\"1\"/></servicefactory>"));
		assertFalse(factory.open(1, 1));
	}

	@Test
	public void parameterBlocksAreKeptOnlyWhenNamedAndNotEmpty() {
		open(1, 1, service("P", "",
				"<parameter name=\"Size\" value=\"12a\"/>"
				+ "<parameters name=\"trackers\"><parameter name=\"debug\" valueclass=\"x.Debug\"/></parameters>"
				+ "<parameters name=\"empty\"></parameters>"
				+ "<parameters><parameter name=\"lost\" value=\"1\"/></parameters>"));

		final ServiceParserConfig.TServiceParameters parameters = sCreated.get(0).mParameters;
		assertEquals("x.Debug", parameters.getParameters("trackers", "debug").get("valueclass"));
		assertNull(parameters.getParametersList("empty"));
		assertEquals(1, parameters._parametersList.size());
		// a value that is not a number gives the default
		assertEquals(10, parameters.getInt("Size", 10));
	}
}
