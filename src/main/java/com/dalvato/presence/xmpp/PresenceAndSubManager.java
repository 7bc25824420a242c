package com.dalvato.presence.xmpp;

import com.dalvato.presence.IMPAggregatedEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Class for managing presence and subscribe events and roster.
 */

public class PresenceAndSubManager implements RosterListener, PacketListener {
    
    /**
     * Enum of all the usable modes that the subscribe/roster mecanism can take
     */
    public enum SubRosterMode {
    	/** When set, subscription events are ignored, and the roster is no more. */
        NOSUB_NOROSTER,
        /** When set, roster entries are automatically entries in the address book . */
        OPEN_INVITE,
        /** When set, subscription notifications are only well seen if the other participant is in the address book . */
        LIMITED
    }
    
    private XMPPManager manager;

    private List<Presence> initialPresences = new ArrayList<Presence>();

    private SubRosterMode mode;
    
    /**
     * Constructs a PresenceAndSubManager object with subscribe/roster default mode 
     * set to SubRosterMode.NOSUB_NOROSTER
     * @param remoteService 
     */
    public PresenceAndSubManager(XMPPManager remoteService) {
        // With this default mode, every presence packet, subscription requests included, is
        // forwarded to the application listener, and roster changes trigger nothing.
        manager = remoteService;
        mode = SubRosterMode.NOSUB_NOROSTER;
    }

    
    /** 
     * Constructs a PresenceAndSubManager object and sets the subscribe/roster mode
     * according to parameter
     * 
     * @param remoteService
     * @param subMode
     */
    public PresenceAndSubManager(XMPPManager remoteService, SubRosterMode subMode) {
        manager = remoteService;
        mode = subMode;
    }
    
    /**
     *  Sets the mode with which the manager deals with roster.
	 * 
     * @param mode
     */
    void setSubRosterMode(SubRosterMode mode) {
        // The mode is read again on each processPacket and manageRosterChanges call, so a change
        // applies from the next event onward.
        this.mode = mode;
	}

    /** 
     * A series of new roster events are grouped together and so finally a
     *   single method will be fired.
     * This method is used to manage interactions between roster and other Address Books.
     * @param addresses 
     */
    public void entriesAdded(Collection<String> addresses) {
        // The addresses are only logged. manageRosterChanges re-reads the whole roster, so even an
        // empty collection triggers a full pass.
        StringBuffer buddies  = new StringBuffer("BUDDIES CREATED:");
        for (String adr : addresses) {
        	buddies.append(adr).append(',');
        }
       XMPPManager.logi("PresenceAndSubManager","Got text [" + buddies + "]");
       manageRosterChanges();
    }

    /**
     * A series of roster events are grouped together and so finally a
     *   single method will be fired.
     * This method is used to manage interactions between roster and other Address Books.
     * @param addresses
     */
    public void entriesUpdated(Collection<String> addresses) {
        StringBuffer buddies  = new StringBuffer("BUDDIES UPDATED:");
        for (String adr : addresses) {
        	buddies.append(adr).append(',');
        }
        XMPPManager.logi("PresenceAndSubManager","Got text [" + buddies + "]");
        manageRosterChanges();
    }
    
    /**
     * A series of roster events are grouped together and so finally a
     *   single method will be fired.
     * This method is used to manage interactions between roster and other Address Books.
     * @param addresses
     */
    public void entriesDeleted(Collection<String> addresses) {
        StringBuffer buddies  = new StringBuffer("BUDDIES DELETED:");
        for (String adr : addresses) {
        	buddies.append(adr).append(',');
        }
        XMPPManager.logi("PresenceAndSubManager","Got text [" + buddies + "]");
        manageRosterChanges();
    }
    
    /**
     * A simple logging method
     * @param presence
     */
    public void presenceChanged(Presence presence) {                
        // This only logs. The application is notified of presence through processPacket instead.
        XMPPManager.logi("PresenceAndSubManager"
                ,"Got text [" + presence + "]" + presence.getFrom());
    }

    /**
     * Accept given subscription only if user exists in the user address book.
     * @param subscriberJid jid to accept subscription for
     * @pre jid != null
     */
    public void acceptIfContactBelongsToAb(String subscriberJid) {
    	// A contact missing from the address book gets an unsubscribed reply, which refuses the
    	// request. subscriberJid must not be null.
    	acceptSubscription(subscriberJid,
    			(manager.getContactManager().contactExists(subscriberJid)));
    }
    
    /**
     * Feature of sending the nickname along with the invitation packet
	 *  nick is 
	 * <CODE>
	 * 	<pre>
	 * 		<presence>
	 * 			<nick xmlns="http://jabber.org/protocol/nick">usrname</nick> 
	 * 		</presence>
     * 	</pre>
	 * </CODE>
	 * 
     * @param presence the presence message
     * @return name of the sender
     */
    private String getBuddyNameFromExtension(Presence presence) {
    	String nameOfTheBuddy = null;
        // A "name" property is matched case-insensitively first. A "nick" extension found
        // afterwards overrides it. The result is null when neither is present.
        Iterator<String> iterator = presence.getPropertyNames().iterator();
        while(iterator.hasNext()) {
        	String attribut = iterator.next();
	        String value = (String) presence.getProperty(attribut);
	        XMPPManager.logi("PresenceAndSubManager", "Presence props: " + attribut + ":" + value);
	        if(attribut.equalsIgnoreCase("name")) {
	        	nameOfTheBuddy = value;
	        	break;
	        }
        }
        
	    for(PacketExtension extension : presence.getExtensions() ) {
	        // Extensions with their own provider (e.g. muc#user on room presences) are not read
	        if (!(extension instanceof DefaultPacketExtension)) {
	        	continue;
	        }
	        DefaultPacketExtension ext = (DefaultPacketExtension) extension;
	        String value = ext.getValue("CDATA");
	        XMPPManager.logi("PresenceAndSubManager", "Presence ext: " + ext.getElementName()  + ":" + value);
	        if(ext.getElementName().equalsIgnoreCase("nick")) {
	        	nameOfTheBuddy = value;
	        	break;
	        }
	    }
        return nameOfTheBuddy;
	}
    /**
     * Managing the receipt of all kind of presence packets
     * The subscribe, unsubscribe scenario depend on the mode.
     */
	@Override
	public void processPacket(Packet packet) {
		// Only Presence packets may be delivered here; any other packet type makes this cast throw
		// ClassCastException.
		Presence presence = (Presence)packet;
		// The nickname may be null. It is used only when adding a contact to the address book.
		String nickname = getBuddyNameFromExtension(presence);	
		// subscription events are only handled when the roster mode is enabled
        //  subscription notification scenario: the other participant want to subscribe to us
		if (mode != SubRosterMode.NOSUB_NOROSTER && 
	            presence.getType() == Presence.Type.subscribe) {
	        // Open invite accepts first and then subscribes back, so that both sides end up
	        // receiving each other's presence.
	        if (mode == SubRosterMode.OPEN_INVITE) {
	        	// the open invite mode is set, so we will :
	        	// accept the request subscription 
				sendEnhancedPresencePacket(presence.getFrom(), Presence.Type.subscribed);
				XMPPManager.logi("PresenceAndSubManager", "ACCEPTED INVITE FROM:" + presence.getFrom());
				
				// if automatic roster queries are set, we will query our roster, and see what to do next
		        if (manager.getQueryRoster()) {
		            Roster roster = manager.getConnection().getRoster();
		            RosterEntry entry = roster.getEntry(presence.getFrom());
		            // Types "to" and "both" mean we already receive this peer's presence. A
		            // missing entry or any other type leads to subscribing back.
		            if (entry == null || (entry != null && 
		            		(entry.getType() != RosterPacket.ItemType.to) &&
							(entry.getType() != RosterPacket.ItemType.both))){
		            	//  the new peer is NOT in our subscription list...
		            	
						// lets subscribe back (so subscribe TO this buddy)
		        		sendEnhancedPresencePacket(presence.getFrom(), Presence.Type.subscribe);
		        		XMPPManager.logi("PresenceAndSubManager"
										,"Since I didn't yet, SUBSCRIBE TO:" + presence.getFrom());
		        	}
		        } else {
		        	// roster auto queries not set. Relying on the contact manager to avoid 
					// dupes. NOT an accurate way
					if(!manager.getContactManager().contactExists(presence.getFrom())) {
						sendEnhancedPresencePacket(presence.getFrom(), Presence.Type.subscribe);
						manager.getContactManager().addContact(presence.getFrom(), nickname);
						 XMPPManager.logi("PresenceAndSubManager"
										,"Since I didn't yet, SUBSCRIBE TO:" + presence.getFrom());
					}
				}
	        } else {
	        	// limited mode is set
	            acceptIfContactBelongsToAb(presence.getFrom());
	        }
		} else if (mode != SubRosterMode.NOSUB_NOROSTER &&
				presence.getType() == Presence.Type.unsubscribe) {
			// sending a response to their unsubscription request
			sendEnhancedPresencePacket(presence.getFrom(), Presence.Type.unsubscribed);
			XMPPManager.logi("PresenceAndSubManager",
					"RESPONSE TO UNSUBSCRIBE sent TO  :" + presence.getFrom());
			
			// remove roster entries if roster is enabled
	        if (manager.getQueryRoster()) {
	            // The unsubscribed reply has already been sent at this point. A failure to remove
	            // the entry below is only logged.
	            Roster roster = manager.getConnection().getRoster();
	            RosterEntry entry = roster.getEntry(presence.getFrom());
	            if(entry != null) {
	            	try {
						roster.removeEntry(entry);
						XMPPManager.logi("PresenceAndSubManager"
										,"REMOVE ENTRY FROM ROSTER:" + presence.getFrom());
					} catch (XMPPException e) {
						XMPPManager.loge("PresenceAndSubManager"
										,"error while removing entry from roster" , e);
					}
	            }
	        }       
		} else if (mode != SubRosterMode.NOSUB_NOROSTER &&
				presence.getType() == Presence.Type.subscribed) {
			// response to subscribe request
			
			String jid = presence.getFrom();
			// An existing contact is left untouched, so its stored name is not replaced by the
			// nickname.
			if(!manager.getContactManager().contactExists(jid)) {
				manager.getContactManager().addContact(jid, nickname);
				XMPPManager.logi("PresenceAndSubManager"
						,"ADDED TO AB :" + jid
						+ "- " + nickname);
			}
			
			// roster queries
	        if (manager.getQueryRoster()) {
	            Roster roster = manager.getConnection().getRoster();
	            RosterEntry entry = roster.getEntry(jid);
	            if (entry != null) {
	            			            	
	            	// Anything short of "both" gets another subscribe, so the subscription can
	            	// become mutual.
	            	if (entry.getType() != RosterPacket.ItemType.both) {
						sendEnhancedPresencePacket(presence.getFrom(), Presence.Type.subscribe);
						XMPPManager.logi("PresenceAndSubManager"
										,"After SUBCRIPTION RESP, send INVITE to :" + jid);
	            	}
	             }
	        }
			
		} else if (mode != SubRosterMode.NOSUB_NOROSTER &&
				presence.getType() == Presence.Type.unsubscribed) {
			
	        // An unsubscribed notice only removes the roster entry. The address book contact is
	        // kept.
	        if (manager.getQueryRoster()) {
	            Roster roster = manager.getConnection().getRoster();
	            RosterEntry entry = roster.getEntry(presence.getFrom());
	            if(entry != null) {
	            	try {
						roster.removeEntry(entry);
						XMPPManager.loge("PresenceAndSubManager"
										,"Removed entry from roster:" + presence.getFrom());
					} catch (XMPPException e) {
						XMPPManager.loge("PresenceAndSubManager"
										,"error while removing entry from roster" , e);
					}
	            }
	        }			

		} else {
			// we reach here if the roster mode is disabled
			// or  the event is NOT a subscription event
			// in all cases we are sending this to our application 
			try {
				String xmmpPresence;
				// Subscription types reach this branch only in NOSUB_NOROSTER mode, and they are
				// reported as "unknown".
				if (presence.getType() == Presence.Type.available) {
					xmmpPresence = "available";
				} else if (presence.getType() == Presence.Type.unavailable) {
					xmmpPresence = "unavailable";
				} else if (presence.getType() == Presence.Type.error) {
					xmmpPresence = "error";                    } else {
					xmmpPresence = "unknown";
				}
				
				// the presence may carry an <x xmlns='vcard-temp:x:update'> extension
				// whose <photo> element holds the avatar hash
				PacketExtension pe = presence.getExtension("vcard-temp:x:update");
				/**
				 * Avatar hash is sent with the presence in a specific packet extension.
				 */
				String[] argTab = new String[3];
				argTab[0] = xmmpPresence;
				// A null mode is sent as "available", the default meaning of a presence without a
				// show element.
				argTab[1] = (presence.getMode() == null) ? Presence.Mode.available.toString() : presence.getMode().toString();
				argTab[2] = presence.getStatus();

				// argTab has 3 elements: type, mode, status. It has 4 when the vcard-temp:x:update
				// extension is present, and the photo hash in the last slot may be null. Listeners
				// must check the length.
				if (pe != null) {
				   DefaultPacketExtension dfpe = (DefaultPacketExtension) pe;
				   String avatarHash = dfpe.getValue("photo");
				   argTab = new String[4];
				   argTab[0] = xmmpPresence;
				   argTab[1] = (presence.getMode() == null) ? Presence.Mode.available.toString() : presence.getMode().toString();
				   argTab[2] = presence.getStatus();
				   argTab[3] = avatarHash;
				}                    
				manager.getAggregatedEventListener().stateChanged(
							IMPAggregatedEventListener.EventType.XMPP_PRESENCE_CHANGED.intValue(), 
						presence.getFrom(), 
						argTab);
			} catch (Exception e) {
				// Any exception, including one thrown by the listener, is logged and swallowed
				// here, so it never propagates to the caller.
				XMPPManager.loge("PresenceAndSubManager"
						,"error on reception of presence packets" , e);
			}
			
		}   
	}
	
	/**
	 * Sends a subscription response.
	 * @param subscriberJid For who the response is for
	 * @param accept Is it an accept ?
	 */
    public void acceptSubscription(String subscriberJid, boolean accept) {
    	// No nick extension is attached here, unlike sendEnhancedPresencePacket. accept=false
    	// sends unsubscribed.
    	Presence response;
    	if (accept) {
    		response = new Presence(Presence.Type.subscribed);
    	} else {
    		response = new Presence(Presence.Type.unsubscribed);
    	}
    	response.setTo(subscriberJid);
        manager.getConnection().sendPacket(response);
    }
    
    /**
     * Called every time the roster changes i.e. AB is altered, or subscriptions are edited.
     */
    void manageRosterChanges() {
        // mode must not be null, because switching on a null enum throws NullPointerException.
        switch (mode) {
        	case NOSUB_NOROSTER :
        		break;

        	case OPEN_INVITE :
        		syncAbAndRoster();
        		break;

        	case LIMITED :
        		acceptSubscriptionsIfContactBelongToAb();
        		break;
        }
    }
    
    /**
     * Ensure that all users in the roster exist in AB.
     * Otherwise add them.
     */
    void syncAbAndRoster() {
        XMPPManager.logi("PresenceAndSubManager"," Roster SYNC");
        Roster roster = null;
        // A null connection skips the sync without any error. Unlike the limited path, this path
        // does not check getQueryRoster.
        if (manager.getConnection() != null) {
            roster = manager.getConnection().getRoster();
        }
        if (roster != null) {
            for (RosterEntry entry : roster.getEntries()) {
                // Types "from" and "both" mean the peer receives our presence. Such peers are
                // added to the address book when missing. Contacts are never removed here.
                if ((entry.getType() == RosterPacket.ItemType.from) || 
                        (entry.getType() == RosterPacket.ItemType.both)) {
                    if (!manager.getContactManager().contactExists(entry.getUser())) {
                        manager.getContactManager().addContact(
                        		entry.getUser(), entry.getName());
                    }

                } else if (entry.getType() == RosterPacket.ItemType.remove) {
                    // removed entries are ignored

                }
            }
        }

    }
    
    /**
     * Checks if the pending subscribe request is from a user who is in
     * user's AB, if so accepts it.
     * This will cause to automatically add user to Roster.
     */
    void acceptSubscriptionsIfContactBelongToAb() {
        Roster roster = null;
        // Nothing is done unless a connection exists and roster queries are enabled.
        if ((manager.getConnection() != null) && manager.getQueryRoster()) {
            roster = manager.getConnection().getRoster();
        }

        if (roster != null) {
            for (RosterEntry entry : roster.getEntries()) {
                // The pending check does not depend on the group. It runs once per entry,
                // whatever groups the entry belongs to.
                // look for an entry in the pending state
                if (entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
                    // check if the entry can be accepted
                    // The reply for the entry's user is subscribed or unsubscribed, depending
                    // on the address book.
                    acceptIfContactBelongsToAb(entry.getUser());
                }
            }
        }
    }
    
    /**
     * Sends a subscribe request to the specified buddies.
     * @param jids
     */
    void subscribeToBuddies(String [] jids) {

        // When not connected nothing is sent and no error is raised. jids must not be null,
        // otherwise the loop throws.
        if (manager.isConnected()) {
            for (int i = 0; i < jids.length; i++) {
            	sendEnhancedPresencePacket(jids[i],
            			Presence.Type.subscribe);
            	XMPPManager.logi("PresenceAndSubManager"
            			,"SEND UNSUBSCRIBE  TO  :" + jids[i]);
            }
        }
    }
    
    /**
     * Creates a packet to be sent placing user's nick 
     * on the extension of the data structure.
     * @param to Who it should be sent to.
     * @param type Type of the presence stanza.
     */
    public void sendEnhancedPresencePacket(String to, Presence.Type type) {
		Presence msg = new Presence(type);
		msg.setTo(to);
		String fromNick = manager.getContactManager().getUserName();

		// The nick extension is added only when a user name is known. The value is stored under
		// the "CDATA" key of a nick element in the nick namespace.
		if (fromNick != null) {
			DefaultPacketExtension pe =
				new DefaultPacketExtension("nick"
										, "http://jabber.org/protocol/nick");
			pe.setValue("CDATA", fromNick);
			msg.addExtension(pe);
		}

		manager.getConnection().sendPacket(msg);    	
    }
    
}
