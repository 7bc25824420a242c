/*
 * Connects the account's Smack connection to PEP. On construction it registers one parser per item
 * namespace with a pubsub-event provider, installs that provider in ProviderManager and listens
 * for incoming events. Each received event becomes a typed item, which is reported to the
 * aggregated event listener as a string and, for every type except mood, also turned into an On*
 * value for the contact manager. The publish methods go the other way: they wrap an interface
 * value in the matching PEP item and send it.
 */
package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.IActivity;
import com.dalvato.presence.IAvailability;
import com.dalvato.presence.IICon;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IPlace;
import com.dalvato.presence.xmpp.XMPPManager;
import com.dalvato.presence.xmpp.pep.standard.MoodPacketExtensionProvider;
import com.dalvato.presence.xmpp.pep.standard.MoodPepItem;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.PEPListener;
import org.jivesoftware.smackx.PEPManager;
import org.jivesoftware.smackx.packet.PEPEvent;
import org.jivesoftware.smackx.packet.PEPEventBridge;
import org.jivesoftware.smackx.packet.PEPItem;
import org.jivesoftware.smackx.provider.PEPProvider;

/**
 * Manager to send and receive PEP event notifications.
 */
public class OnPepManager implements PEPListener {

	/**
	 * There is one parser instance per namespace, created with this manager and reused for every
	 * event.
	 */
	private MoodPacketExtensionProvider moodProvider = new MoodPacketExtensionProvider();
	private OnAvailabilityPacketExtensionProvider availProvider = new OnAvailabilityPacketExtensionProvider();
	private OnActivityPacketExtensionProvider activProvider = new OnActivityPacketExtensionProvider();
	private OnPlacePacketExtensionProvider placeProvider = new OnPlacePacketExtensionProvider();
	private OnIconPacketExtensionProvider iconProvider = new OnIconPacketExtensionProvider();
	
	// Smack classes
	private PEPManager pep;
	private PEPProvider pepProvider;
	XMPPManager manager;
	
	/**
	 * Create the PEP manager.
	 * @param manager XMPP manager
	 */
	public OnPepManager(XMPPManager manager) {
		// Set the PEP listener on the account JID. This listener will be called for any PEP monitored by this account JID
		pep = new PEPManager(manager.getConnection());
		pep.addPEPListener(this);
		// Register the PEP item providers and the pubsub event provider
		pepProvider = new PEPEventBridge.Provider();
		// Each key equals the string that the matching PepItem.getNode returns, so published and
		// received items use the same node.
		pepProvider.registerPEPParserExtension("http://process-one.net/protocol/availability", availProvider);
		pepProvider.registerPEPParserExtension("http://process-one.net/protocol/activity", activProvider);
		pepProvider.registerPEPParserExtension("http://process-one.net/protocol/place", placeProvider);
		pepProvider.registerPEPParserExtension("http://process-one.net/protocol/icon", iconProvider);
		pepProvider.registerPEPParserExtension("http://jabber.org/protocol/mood", moodProvider);
		// ProviderManager is a singleton, so this registration applies to every connection in the
		// process, not only this one.
		ProviderManager.getInstance().addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event",  pepProvider);
		// eventReceived uses this field to reach the aggregated listener and the contact manager.
		this.manager = manager;
		XMPPManager.logi("OnPepManager", "OnPepManager initialized");
	}
	
	/**
	 * Registers this object with the PEPManager again; the constructor has already registered it
	 * once.
	 */
	public void addListener() {
		pep.addPEPListener(this);
	}
	
	/**
	 * Handles a received PEP event and forwards it to the listeners and the contact manager.
	 */
	@Override
	public void eventReceived(String inFrom, PEPEvent inEvent) {
		XMPPManager.logi("OnPepManager", "Event received: " + inEvent);
		
		StringUtils.parseBareAddress(inFrom);
		// Dispatch depends on the runtime type of the item that the registered provider produced.
		PEPItem item = PEPEventBridge.getPepItem(inEvent);
		if (item instanceof MoodPepItem) {
			MoodPepItem mood = (MoodPepItem)item;
			// Mood is only reported to the listener, with no contact-manager update. The sender is
			// passed on exactly as received.
			manager.getAggregatedEventListener().stateChanged(IMPAggregatedEventListener.EventType.PEP_MOOD_CHANGED.intValue(), 
					inFrom, new String[]{mood.toString()});
		} else if (item instanceof OnAvailabilityPepItem) {
			OnAvailabilityPepItem avail = (OnAvailabilityPepItem)item;
			manager.getAggregatedEventListener().stateChanged(IMPAggregatedEventListener.EventType.PEP_AVAIL_CHANGED.intValue(), 
					inFrom, new String[]{PEPEventBridge.getPepItem(inEvent).toString()});
			// The item id goes where OnAvailability expects a profile id. This mirrors
			// publishAvailability, which sends the profile id as the item id.
			manager.getContactManager().updateAvailability(inFrom, new OnAvailability(avail.getItemId(), avail.getDate(), avail.getAvailabilityElement()));
		} else if (item instanceof OnActivityPepItem) {
			OnActivityPepItem activ = (OnActivityPepItem)item;
			manager.getAggregatedEventListener().stateChanged(IMPAggregatedEventListener.EventType.PEP_ACTIVITY_CHANGED.intValue(), 
					inFrom, new String[]{PEPEventBridge.getPepItem(inEvent).toString()});
			manager.getContactManager().updateActivity(inFrom, new OnActivity(activ.getItemId(), activ.getDate(), activ.getActivityText()));
		} else if (item instanceof OnPlacePepItem) {
			OnPlacePepItem place = (OnPlacePepItem)item;
			manager.getAggregatedEventListener().stateChanged(IMPAggregatedEventListener.EventType.PEP_PLACE_CHANGED.intValue(), 
					inFrom, new String[]{PEPEventBridge.getPepItem(inEvent).toString()});
			manager.getContactManager().updatePlace(inFrom, new OnPlace(place.getItemId(), place.getDate(), place.getPlaceBean()));
		} else if (item instanceof OnIconPepItem) {
			OnIconPepItem icon = (OnIconPepItem)item;
			manager.getAggregatedEventListener().stateChanged(IMPAggregatedEventListener.EventType.PEP_ICON_CHANGED.intValue(), 
					inFrom, new String[]{PEPEventBridge.getPepItem(inEvent).toString()});
			// Only the hash and uri reach OnIcon; the base64 field stays unset because the icon
			// parser reads no binval.
			manager.getContactManager().updateIcon(inFrom, new OnIcon(icon.getItemId(), icon.getDate(),  icon.getHash(), icon.getUri()));
		} else {
			// Unknown event
			XMPPManager.loge("OnPepManager", "An unknown PEP event was received, this event was ignored:" + item.toString());
		}
	}

	/**
	 * Unlike the other publish methods, this takes raw fields, and the caller chooses the item id.
	 */
	public void publishMood(String id, MoodPepItem.PublicMoodElement moodElem, String moodText) {
		MoodPepItem pev = new MoodPepItem(id, moodElem, moodText);
		pep.publish(pev);
	}
	
	public void publishActivity(IActivity ac) {
		// The profile id becomes the PEP item id, and a date of 0 leaves the date element out of
		// the published XML.
		OnActivityPepItem pev = new OnActivityPepItem(ac.getProfileId(), ac.getDate(), ac.getActivity());
		pep.publish(pev);
		
	}

	public void publishAvailability(IAvailability av) {
		OnAvailabilityPepItem pev = new OnAvailabilityPepItem(av.getProfileId(), av.getDate(), av.getAvailabilityElement());
		pep.publish(pev);
	}

	public void publishPlace(IPlace pl) {
		OnPlacePepItem pev = new OnPlacePepItem(pl.getProfileId(), pl.getDate(), pl.getPlaceBean());
		pep.publish(pev);
	}

	public void publishIcon(IICon ic) {
		// Uses the base64 constructor, so toXML writes a binval element and no hash or uri.
		OnIconPepItem pev = new OnIconPepItem(ic.getProfileId(), ic.getDate(), ic.getBase64Image());
		pep.publish(pev);
	}
	
	public void destroy() {
		// Releases the Smack PEPManager; the providers registered with ProviderManager are not
		// removed here.
		pep.destroy();
	}
	
}
