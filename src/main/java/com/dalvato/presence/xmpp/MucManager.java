package com.dalvato.presence.xmpp;

import com.dalvato.presence.IMPAggregatedEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.RoomInfo;

public class MucManager extends ConversationMgr implements InvitationRejectionListener, InvitationListener, PacketListener, ParticipantStatusListener {

	private static final String TAGMUC = "MucManager";

	private HashMap<String, RoomInfo> rooms;
	private int historyMaxStanzas = 10;
	private String currentRoom, room = null;
	private MultiUserChat muc;
	private DiscussionHistory history = null;
	private XMPPManager manager;
	private XMPPConnection connection;
	private String userJID, userNick;
	private String conferenceServer;
	private boolean keepMessagesLocally;
	

	public String getCurrentRoom() {
		return currentRoom;
	}

	private ArrayList<XMPPMessage> messages;

	public MucManager(XMPPManager manager, String userJid, String userNick, String conferenceServer, boolean keepMessagesLocally, int historyMaxStanzas) {
		this.manager = manager;
		this.connection = manager.getConnection();
		this.userJID = userJid;
		this.userNick = userNick;
		this.historyMaxStanzas = historyMaxStanzas;
		if (historyMaxStanzas > 0) {
			history = new DiscussionHistory();
			history.setMaxStanzas(historyMaxStanzas);
		}
		MultiUserChat.addInvitationListener(connection, this);
		this.conferenceServer = conferenceServer;
		this.keepMessagesLocally = keepMessagesLocally;
		if (this.keepMessagesLocally) {
			messages = new ArrayList<XMPPMessage>();
		}
	}

	/**
	 * create the room
	 * @param inviterJid
	 * @param inviterNickname
	 * @param instant
	 * @throws XMPPException
	 */
	public void createRoom(String inviterJid, String inviterNickname, boolean instant) throws XMPPException {
		muc.create(inviterNickname);
		XMPPManager.logi(TAGMUC, "MUC created ");
		if (!instant) {
			Form form = muc.getConfigurationForm();
			Form submitForm = form.createAnswerForm();

			submitForm.setTitle("chat created by " + inviterJid);
			
			FormField muc_publicroom_field = submitForm.getField("muc#roomconfig_publicroom");
			if (muc_publicroom_field == null) {
				muc_publicroom_field = new FormField("muc#roomconfig_publicroom");
				muc_publicroom_field.setType("boolean");
				submitForm.addField(muc_publicroom_field);

			}
			submitForm.setAnswer("muc#roomconfig_publicroom", false);
			
			if (submitForm.getField("muc#roomconfig_membersonly")==null) {
				muc_publicroom_field = new FormField("muc#roomconfig_membersonly");
				muc_publicroom_field.setType("boolean");
				submitForm.addField(muc_publicroom_field);
			}
			submitForm.setAnswer("muc#roomconfig_membersonly", true);

			if (submitForm.getField("muc#roomconfig_moderatedroom")==null) {
				muc_publicroom_field = new FormField("muc#roomconfig_moderatedroom");
				muc_publicroom_field.setType("boolean");
				submitForm.addField(muc_publicroom_field);
			}
			submitForm.setAnswer("muc#roomconfig_moderatedroom", true);

			if (submitForm.getField("muc#roomconfig_moderatedroom")==null) {
				muc_publicroom_field = new FormField("muc#roomconfig_moderatedroom");
				muc_publicroom_field.setType("boolean");
				submitForm.addField(muc_publicroom_field);
			}
			submitForm.setAnswer("muc#roomconfig_moderatedroom", true);

			muc.sendConfigurationForm(submitForm);
		} else {
			// instant room
			XMPPManager.logi(TAGMUC, "Instnat MUC does not exist, creating one ");
			Form submitForm = new Form(Form.TYPE_SUBMIT);
			this.muc.sendConfigurationForm(submitForm);
		}
	}


	private boolean roomExists(MultiUserChat theMuc, String roomName) {
		try {
			RoomInfo info;
			info = MultiUserChat.getRoomInfo(connection, roomName);
			if (info==null) {
				return false;
			}
		} catch (XMPPException e) {
			if (e.getXMPPError()!=null && e.getXMPPError().getCode()==404) {
				XMPPManager.logi(TAGMUC, "room "+roomName+" does not exist");
				return false;
			}
		} catch (RuntimeException e) {
			// Smack 3.1.0's RoomInfo throws on a room form without a subject field: the room answered, so it exists
			XMPPManager.logi(TAGMUC, "room "+roomName+" info unreadable", e);
		}
		return true;
	}

	/**
	 * generate a room with  a personal unique appart to it's creator, because it's temporary
	 * @param inviterNickName
	 * @return
	 */
	private String generateInstantRoomName(String inviterNickName) {
		return inviterNickName + 
		System.currentTimeMillis() +
		"@" + this.conferenceServer;
	}


	/**
	 * Join a Multi User Chat according to the parameters
	 * @param requireRoomCreation If true the room is created when it does not exist
	 */
	public String extendedJoinRoom(String jid,String nickname, String roomName, boolean instantMuc, boolean requireRoomCreation) {
		if (roomName != null && !roomName.equals("") && currentRoom!=null && currentRoom.equals(roomName)) {
			//this is the current muc, so no need to detect for existence or creation !
			XMPPManager.logi(TAGMUC, "Joining the current room, so no need to access server ");
		} else {
			if (roomName != null && !roomName.equals("")) {
				room = roomName;
			} else {
				room = generateInstantRoomName(nickname);
			}
			try {
				if (muc==null || !room.equals(muc.getRoom())) {
					muc = new MultiUserChat(connection, room);
					muc.addParticipantStatusListener(this);
				}
			if (roomExists(muc,room)) {
				try {
					muc.join(nickname, "password", history, SmackConfiguration.getPacketReplyTimeout());
					XMPPManager.logi(TAGMUC, "MUC joined");
				} catch (XMPPException e) {
					if (e.getXMPPError() != null && e.getXMPPError().getCode() == 404) {
						if (requireRoomCreation) {
							XMPPManager.logw(TAGMUC, "MUC does not exist - shoudl have been detected by room info, creating one ");
							createRoom(jid, nickname, instantMuc);
						} else {
							XMPPManager.loge(TAGMUC, "MUC does not exist, cannot join and cration was not required ");
						}
					} else {
						XMPPManager.loge(TAGMUC, "Cannot join MUC ", e);
						return null;
					}
				}					
			} else {
				if (requireRoomCreation) {
					XMPPManager.logi(TAGMUC, "MUC does not exist, creating one ");
					createRoom(jid, nickname, instantMuc);
				}  else {
					XMPPManager.loge(TAGMUC, "Cannot join, room does not exist, and cration was not required ");
				}
			}
			} catch (XMPPException e) {
				XMPPManager.loge(TAGMUC, "Cannot create MUC ",e);
				return null;
			}
			muc.addMessageListener(this);
			muc.addInvitationRejectionListener(this);
			XMPPManager.loge(TAGMUC, "Joined (cretaed if necessary) room "+ this.room);
			currentRoom = this.room;
			return room;
		}
		return roomName;
	}

	@Override
	public void invitationDeclined(String invitee, String reason) {
		XMPPManager.logi(TAGMUC, "your invitation Declined by "+ invitee+"with reason "+reason);
	}

	@Override
	public void invitationReceived(XMPPConnection conn, String room, String inviter, String reason, String password, Message message ) {
		// TODO i18n 
		manager.getAggregatedEventListener().stateChanged(IMPAggregatedEventListener.EventType.ROOM_INVITATION_RECEIVED.intValue(), inviter, new String[]{message.getBody()});
		
		if (currentRoom!=null){
			XMPPManager.logi(TAGMUC, "invitation DECLINED (chat running) received room:"+room+" inviter:"+inviter+" reason:"+reason);
			MultiUserChat.decline(conn, room, inviter, "I'm busy right now");
		} else {
			
			XMPPManager.logi(TAGMUC, "invitation received room AND ACCEPTED:"+room+" inviter:"+inviter+" reason:"+reason);
			try {
				XMPPManager.logi(TAGMUC, "waiting...");
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				XMPPManager.logi(TAGMUC, "interrupted while sleeping...",e);
				// do nothing
			}
			extendedJoinRoom(userJID, userNick, room, true, false);
		}
	}

	/** return code: 0 on success, smack's xmpperror code otherwise
	 * @param who
	 */
	@Override
	public int invite(String who) {
		int error = 0;
		muc.invite(who, "Meet me in this excellent room");
		// TODO i18n 
		try {
			muc.grantOwnership(who);
		} catch (XMPPException e) {
			XMPPManager.loge(TAGMUC, "Error while inviting "+who,e);
			error = e.getXMPPError().getCode();
		}
		return error;
	}

	/**
	 * This method is used to sent a message in a muc
	 * @param receipient This argument is ignored because this method is supposed to be used in muc context
	 * @param muc name of the muc if the muc is set : this is a hint to support muc in ongoing chats 
	 */
	@Override
	public String talk(String receipient, String message, String muc) {
		try {
			// coherence checks
			if (muc != null) {
				// now let's check
				if (currentRoom!=null && currentRoom.equals(muc)) {
					// we are in the right room
					this.muc.sendMessage(message);
				} else {
					// a message has to be sent to another MUC than the current one
					
					//we, first leave the current room
					leaveRoom(currentRoom);
					
					// then join the room for which we have a message that needs a response
					extendedJoinRoom(userJID, userNick, muc, true, false);
					// finally send the mesage
					this.muc.sendMessage(message);
				}
			} else {
				XMPPManager.loge(TAGMUC, "talk invoked on multi user chat manager, should be one to one chat" );
			}
		} catch (XMPPException e) {
			XMPPManager.loge(TAGMUC, "Error in muc talk()-.", e);
		}
		return null;
	}

	@Override
	public void processPacket(Packet p) {
		Message msg = (Message) p;

		if (msg.getBody() != null) {
			XMPPMessage newMsg = new XMPPMessage(msg);

			if (keepMessagesLocally) {
				messages.add(newMsg);
			}

			// get the user from the string
			int posSlash = newMsg.getFrom().indexOf('/');
			if (posSlash==-1) {
				XMPPManager.loge(TAGMUC, "Received muc message with malformed from, slash character not found, message ignored. From:"+newMsg.getFrom());
			} else {
				String room = newMsg.getFrom().substring(0, posSlash);
				String from = newMsg.getFrom().substring(posSlash+1);
				
				manager.getAggregatedEventListener().messageReceived(from, newMsg.getBody(), newMsg.getSentDateMillis(), room);
			}
			
		}
	

	}

	/** @return local messages list */
	public ArrayList<XMPPMessage> getMucMessages() {
		return this.messages;
	}

	/** return the muc occupants count
	 *@return -1 if not in a muc (or not in this muc instance) 
	 */
	public int getOccupantsCount() {
		if (muc==null) {
			return -1;
		} else {
			return muc.getOccupantsCount();
		}
	}

	/**
	 * returns the current room's participants
	 * @return null if not in room, the list from the muc otherwise
	 * @throws XMPPException
	 */
	public ArrayList<IMucOccupant> getParticipants() throws XMPPException{
		ArrayList<IMucOccupant> occupants = new ArrayList<IMucOccupant>();
		if (muc==null) {
			return null;
		} else {
			for (Occupant occupant : muc.getParticipants()) {
				occupants.add(new MucOccupant(occupant));
			}
			return occupants;
		}
	}

	/**
	 * leave the room
	 * @return null if muc was null, the current room name value otherwise
	 */
	public String leaveRoom(String roomName) {
		if (roomName != null && roomName.equals("")) {
			roomName = currentRoom;
		}
		String leftRoom;
		if (muc == null) {
			leftRoom = null;
		} else {
			muc.leave();
			leftRoom = currentRoom;
			currentRoom = null;
			if (leftRoom != null && roomName != null && !leftRoom.equals(roomName)) {
				XMPPManager.logw(TAGMUC, "Left room "+roomName+" that was actually not joined." );
			}
		}
		return leftRoom;
	}



	/**
	 * return the members of the muc
	 * @return an array of member of the muc. null if an error occured
	 */
	public String[] getMembers() {
		String[] theMembers = null;
		try {
			Collection<Affiliate> mbrs = muc.getMembers();
			int count = 0;
			theMembers = new String[mbrs.size()];
			Iterator<Affiliate> itr = mbrs.iterator();
			while (itr.hasNext()) {
				theMembers[count++] = itr.next().getJid();
			}
		} catch (XMPPException e) {
			XMPPManager.loge(TAGMUC, "Error in muc getMembers()-.", e);
		}
		return theMembers;
	}

	/** leave the muc */
	public void closeMuc() {
		if (muc!=null) {			
			muc.leave();
			currentRoom = null;
		}
	}

	/**
	 * returns the list of rooms joined by the connected user
	 * @return 
	 */
	public ArrayList<String> getJoinedRooms() {
		Iterator<String> iter;
		iter = MultiUserChat.getJoinedRooms(connection, connection.getUser());
		ArrayList<String> arr = new ArrayList<String>();
		while (iter.hasNext()) {
			arr.add(iter.next());
		}
		return arr;
	}


	public void destroy() {
		this.connection = null;
		if (this.messages!=null) {
			this.messages.clear();
		} 
		this.messages = null;
		this.currentRoom = null;
	}

	@Override
	public void adminGranted(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event adminGranted on "+ participant );
	}

	@Override
	public void adminRevoked(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event adminRevoked on "+ participant );
	}

	@Override
	public void banned(String participant, String actor, String reason) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event banned on "+ participant );
	}

	@Override
	public void joined(String participant) {
		manager.getAggregatedEventListener().stateChanged(IMPAggregatedEventListener.EventType.ROOM_PRESENCE_CHANGED.intValue(), participant, new String[]{"available"});
	}

	@Override
	public void kicked(String participant, String actor, String reason) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event kicked on "+ participant );
	}

	@Override
	public void left(String participant) {
		manager.getAggregatedEventListener().stateChanged(IMPAggregatedEventListener.EventType.ROOM_PRESENCE_CHANGED.intValue(), participant, new String[]{"unavailable"});
	}

	@Override
	public void membershipGranted(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event membershipGranted on "+ participant );	
	}

	@Override
	public void membershipRevoked(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event membershipRevoked on "+ participant );
	}

	@Override
	public void moderatorGranted(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event moderatorGranted on "+ participant );
	}

	@Override
	public void moderatorRevoked(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event moderatorRevoked on "+ participant );
	}

	@Override
	public void nicknameChanged(String participant, String newNickname) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event nicknameChanged on "+ participant );
	}

	@Override
	public void ownershipGranted(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event ownershipGranted on "+ participant );
	}

	@Override
	public void ownershipRevoked(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event ownershipRevoked on "+ participant );
	}

	@Override
	public void voiceGranted(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event voiceGranted on "+ participant );
	}

	@Override
	public void voiceRevoked(String participant) {
		XMPPManager.logi(TAGMUC, "Received IGNORED event voiceRevoked on "+ participant );
	}

	void setHistoryMaxStanzas(int historyMaxStanzas) {
		this.historyMaxStanzas = historyMaxStanzas;
		if (history==null) {
			history = new DiscussionHistory();
		}
		history.setMaxStanzas(this.historyMaxStanzas);
	}

	/**
	 * Removes a user from the member's list of the chatters
	 * @param jid The userto remove from the list 
	 * @return true if the chatter was removed
	 */
	public boolean removeMember(String jid) {
		try {
			muc.revokeMembership(jid);
			return true;
		} catch (XMPPException e) {
			XMPPManager.logi(TAGMUC, "Error while trying to remove member "+jid, e);
			return false;
		}
	}

	/** destroy the current room 
	 * @param reason why the room is being destroyed 
	 * @return the room that was destroyed, null if an error occurred while destroying it
	 * */
	String destroyRoom(String reason) {
		String theRoom = this.getCurrentRoom();
		try {
			muc.destroy(reason,null);
		} catch (XMPPException e) {
			XMPPManager.logi(TAGMUC, "Error while trying to destroy room "+theRoom,e);
			theRoom = null;
		}
		return theRoom;
	}

	/**
	 * Allows the application to set update its muc account's user name, at any time after the connection creation
	 * @param jid new muc user name
	 */
	public void setUsername(String jid) {
		this.userJID=jid;
		// the nickname given at construction is the username, null before the first login
		if (userNick == null) {
			userNick = StringUtils.parseName(jid);
		}
	}
	
}
