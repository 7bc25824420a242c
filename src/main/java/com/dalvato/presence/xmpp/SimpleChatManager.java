/*
 * Keeps one smack chat per peer and relays one-to-one messages between the connection and the
 * application. The constructor registers this object as the chat manager's listener, so
 * chatCreated files each chat under the peer's bare address and subscribes to its messages.
 * Incoming messages with a body are wrapped, stored when local keeping is on, and handed to the
 * aggregated event listener. Outgoing text goes through talk, which reuses the chat filed for that
 * peer or opens a new one.
 */
package com.dalvato.presence.xmpp;

import com.dalvato.presence.IMPMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * One-to-one conversation manager based on smack chat event listeners.
 */
public class SimpleChatManager extends ConversationMgr implements 
MessageListener, ChatManagerListener {
	private ChatManager chatmanager;
	private boolean keepMessagesLocally = true;
	private ArrayList<XMPPMessage> messages;
	/**
	 * Chats keyed by peer address, mostly the bare JID (user@domain without resource), so messages
	 * from any resource of one peer share an entry.
	 */
	private HashMap<String, Chat> chats;
	private XMPPManager manager;

	public SimpleChatManager(XMPPManager manager, String userJID,
			String userNick, boolean keepMessagesLocally) {
		this.manager = manager;
		chatmanager = manager.getConnection().getChatManager();
		chatmanager.addChatListener(this);
		chats = new HashMap<String, Chat>();
		this.keepMessagesLocally = keepMessagesLocally;
		if (keepMessagesLocally) {
			// The list exists only when local keeping is on and is otherwise null, which is why
			// destroy checks for null and processMessage checks the flag first.
			messages = new ArrayList<XMPPMessage>();
		}
	}

	public int invite(String who) {
		Chat ch = createChat(who);
		return (ch != null) ? 0 : -1;
	}

	public void destroy() {
		chatmanager.removeChatListener(this);
		if (messages != null) {
			messages.clear();
		}
		Iterator<Map.Entry<String, Chat>> iterator = chats.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Chat> entry = iterator.next();
			Chat chat = entry.getValue();
			// Only the listeners are detached; the map keeps its chats.
			chat.removeMessageListener(this);
		}
	}

	@Override
	public void processMessage(Chat chat, Message msg) {
		XMPPManager.logd("SimpleChatManager", "Received message: " + msg);

		// Refreshes the entry with the chat the message arrived on, so later replies from ptalk to
		// this sender go out on that chat.
		chats.put(StringUtils.parseBareAddress(msg.getFrom()), chat);

		// Bodiless messages only update the map and are neither stored nor forwarded.
		if (msg.getBody() != null) {

			XMPPMessage message = new XMPPMessage(msg);

			if (keepMessagesLocally) {
				messages.add(message);
			}

			if (message.getType() == IMPMessage.Type.error)
				XMPPManager.loge("SimpleChatManager", "Received error: "
						+ chat.getThreadID());

			manager.getAggregatedEventListener().messageReceived(message, null);
		}
	}

	/**
	 * Called by smack when a chat is created; registers the chat and
	 * listens to its messages.
	 */
	
	public void chatCreated(Chat chat, boolean createdLocally) {
		XMPPManager.logi("SimpleChatManager", "chat created threadid: "
				+ chat.getThreadID());
		chats.put(StringUtils.parseBareAddress(chat.getParticipant()), chat);
		chat.addMessageListener(this);
	}

	private Chat createChat(String recipientJid) {
		Chat newChat = chatmanager.createChat(recipientJid, this);
		// Stored under the JID exactly as given, while the other paths key by bare address.
		chats.put(recipientJid, newChat);
		XMPPManager.logi("SimpleChatManager", "Created chat with " + recipientJid);
		return newChat;
	}
	/**
	 * Send message to recipient.
	 */
	@Override
	public String talk(String toJid, String message, String room) {
		// The room argument is ignored, the nick extension is never added on this path, and the
		// result is always null.
		ptalk(toJid, message, false);
		return null;
	}

	/**
	 * Sends a message, optionally with an extension carrying the user's
	 * nick to the remotes.
	 */
	private void ptalk(String toJid, String message, boolean addUserInfo) {
		Chat chat = chats.get(StringUtils.parseBareAddress(toJid));
		if (chat == null) { // if there is no chat we start one
			XMPPManager.logd("SimpleChatManager", "Chat does not exist for one2one chat with "
					+ toJid + "...inviting...");
			chat = createChat(toJid);
		}
		if (!addUserInfo) {
			// common normal case
			try {
				chat.sendMessage(message);
			} catch (XMPPException e) {
				XMPPManager.loge("SimpleChatManager", "Error while sending message", e);
			}

		} else {
			try {
				// The stanza is built by hand so the nick extension can be attached, and it reuses
				// the chat's thread ID to stay in the same conversation.
				Message msg = new Message(toJid, Message.Type.chat);
				String fromNick = manager.getContactManager().getUserName();
				if (fromNick != null) {
					DefaultPacketExtension pe = new DefaultPacketExtension(
							"nick", "http://jabber.org/protocol/nick");
					pe.setValue("CDATA", fromNick);
					msg.addExtension(pe);
				}
				msg.setThread(chat.getThreadID());
				msg.setBody(message);
				chat.sendMessage(msg);				
			} catch (XMPPException e) {
				XMPPManager.loge("SimpleChatManager", "Error while sending message", e);
			}
		}
	}
}
