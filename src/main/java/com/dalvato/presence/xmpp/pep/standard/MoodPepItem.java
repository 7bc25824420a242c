package com.dalvato.presence.xmpp.pep.standard;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PEPItemBridge;

/**
 * User mood (XEP-0107) as a PEP item:
 * <item id='...'><mood xmlns='http://jabber.org/protocol/mood'><happy/><text>...</text></mood></item>
 */
public class MoodPepItem extends PEPItemBridge {

	/**
	 * The mood values of XEP-0107; the element name is the constant name.
	 */
	public enum PublicMoodElement {
		afraid, amazed, angry, amorous, annoyed, anxious, aroused, ashamed, bored, brave, calm,
		cautious, cold, confident, confused, contemplative, contented, cranky, crazy, creative,
		curious, dejected, depressed, disappointed, disgusted, dismayed, distracted, embarrassed,
		envious, excited, flirtatious, frustrated, grumpy, guilty, happy, hopeful, hot, humbled,
		humiliated, hungry, hurt, impressed, in_awe, in_love, indignant, interested, intoxicated,
		invincible, jealous, lonely, lucky, mean, moody, nervous, neutral, offended, outraged,
		playful, proud, relaxed, relieved, remorseful, restless, sad, sarcastic, serious, shocked,
		shy, sick, sleepy, spontaneous, stressed, strong, surprised, thankful, thirsty, tired,
		undefined, weak, worried
	}

	private String itemId;
	private PublicMoodElement moodElement;
	private String moodText;

	/**
	 * @param id the Id of the PEP item
	 * @param moodElement the mood, may be null
	 * @param moodText free text, may be null
	 */
	public MoodPepItem(String id, PublicMoodElement moodElement, String moodText) {
		super(id);
		this.itemId = id;
		this.moodElement = moodElement;
		this.moodText = moodText;
	}

	public String getItemId() {
		return itemId;
	}

	public PublicMoodElement getMoodElement() {
		return moodElement;
	}

	public String getMoodText() {
		return moodText;
	}

	@Override
	public String getNode() {
		return "http://jabber.org/protocol/mood";
	}

	@Override
	public String getItemDetailsXML() {
		return "not-used";
	}

	@Override
	public String getElementName() {
		return "event";
	}

	@Override
	public String getNamespace() {
		return "http://jabber.org/protocol/pubsub#event";
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<item id=\"").append(StringUtils.escapeForXML(itemId)).append("\" >");
		buf.append("<mood xmlns=\"http://jabber.org/protocol/mood\">");
		if (moodElement != null) buf.append("<").append(moodElement.name()).append("/>");
		if (moodText != null) buf.append("<text>").append(StringUtils.escapeForXML(moodText)).append("</text>");
		buf.append("</mood>");
		buf.append("</item>");
		return buf.toString();
	}

	@Override
	public String toString() {
		return "Mood/" + itemId + ":" + moodElement + ":" + moodText;
	}

}
