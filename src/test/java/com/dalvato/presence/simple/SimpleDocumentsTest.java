package com.dalvato.presence.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvato.presence.simple.conference.ConferenceInfo;
import com.dalvato.presence.simple.conference.ConferenceInfoParser;
import com.dalvato.presence.simple.rls.IPidfDocument;
import com.dalvato.presence.simple.rls.IPidfPersonInfo;
import com.dalvato.presence.simple.rls.RLMIParser;
import com.dalvato.presence.simple.watcher.IWIWatcher;
import com.dalvato.presence.simple.watcher.WIDocument;
import com.dalvato.presence.simple.watcher.WIParser;
import com.dalvato.service.rcs.RcsVideoEngine;

import java.io.StringReader;

import javax2.sdp.SdpFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The documents the RCS client reads from the SIP/IMS side: PIDF, watcherinfo, conference-info,
 * CPIM and the video call's SDP answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleDocumentsTest {

	@Test
	public void pidfPersonGivesWillingnessNoteIconAndTimestamp() throws Exception {
		IPidfDocument doc = new RLMIParser().parsePidf(new StringReader("<?xml version=\"1.0\"?>"
				+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\""
				+ " xmlns:op=\"urn:oma:xml:prs:pidf:oma-pres\" xmlns:opd=\"urn:oma:xml:pde:pidf:ext\""
				+ " xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\"sip:bob@rcs.test\">"
				+ "<tuple id=\"t1\"><status><basic>open</basic></status><contact>sip:bob@rcs.test</contact></tuple>"
				+ "<dm:person id=\"p1\"><op:overriding-willingness opd:until=\"2030-01-01T10:00:00Z\">"
				+ "<op:basic>open</op:basic></op:overriding-willingness>"
				+ "<rpid:status-icon opd:etag=\"e42\">http://127.0.0.1/icon</rpid:status-icon>"
				+ "<dm:note>at the beach</dm:note><dm:timestamp>2029-12-31T10:00:00Z</dm:timestamp>"
				+ "</dm:person></presence>"));
		assertEquals("sip:bob@rcs.test", doc.getEntity());
		IPidfPersonInfo person = doc.getPersons().get(0);
		assertEquals("open", person.getOverridingWillingness());
		assertEquals("2030-01-01T10:00:00Z", person.getOverridingWillingnessUntil());
		assertEquals("e42", person.getStatusIconEtag());
		assertEquals("http://127.0.0.1/icon", person.getStatusIcon());
		assertEquals("at the beach", person.getNote()[0]);
		assertEquals("2029-12-31T10:00:00Z", person.getTimestamp());
	}

	@Test
	public void pidfPersonKeepsUserInputAndTimeOffsetApart() throws Exception {
		IPidfDocument doc = new RLMIParser().parsePidf(new StringReader("<?xml version=\"1.0\"?>"
				+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\""
				+ " xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\"sip:bob@rcs.test\">"
				+ "<dm:person id=\"p1\"><rpid:time-offset>60</rpid:time-offset>"
				+ "<rpid:user-input>idle</rpid:user-input></dm:person></presence>"));
		IPidfPersonInfo person = doc.getPersons().get(0);
		assertEquals("60", person.getTimeOffset());
		assertEquals("idle", person.getUserInput());
	}

	@Test
	public void watcherInfoListsPendingWatchers() throws Exception {
		WIDocument doc = new WIParser().parse(new StringReader("<?xml version=\"1.0\"?>"
				+ "<watcherinfo xmlns=\"urn:ietf:params:xml:ns:watcherinfo\" version=\"3\" state=\"full\">"
				+ "<watcher-list resource=\"sip:alice@rcs.test\" package=\"presence\">"
				+ "<watcher id=\"w1\" status=\"pending\" event=\"subscribe\" display-name=\"Bob\" expiration=\"600\">"
				+ "sip:bob@rcs.test</watcher>"
				+ "<watcher id=\"w2\" status=\"active\" event=\"approved\">sip:carol@rcs.test</watcher>"
				+ "</watcher-list></watcherinfo>"));
		assertEquals("sip:alice@rcs.test", doc.getWatcherLists().get(0).getResource());
		assertEquals(2, doc.getWatcherLists().get(0).getWatchers().size());
		IWIWatcher bob = doc.getWatcherLists().get(0).getWatchers().get(0);
		assertEquals("sip:bob@rcs.test", bob.getUri());
		assertEquals("pending", bob.getStatus());
		assertEquals("subscribe", bob.getEvent());
	}

	@Test
	public void conferenceInfoKeysParticipantsByEndpoint() throws Exception {
		ConferenceInfo info = new ConferenceInfoParser().parse(new StringReader("<?xml version=\"1.0\"?>"
				+ "<conference-info xmlns=\"urn:ietf:params:xml:ns:conference-info\" entity=\"sip:conf1@rcs.test\""
				+ " state=\"full\" version=\"1\"><users state=\"full\">"
				+ "<user entity=\"sip:bob@rcs.test\"><display-text>Bob</display-text>"
				+ "<endpoint entity=\"sip:bob@rcs.test\"><status>connected</status></endpoint></user>"
				+ "<user entity=\"sip:carol@rcs.test\"><endpoint entity=\"sip:carol@rcs.test\">"
				+ "<status>disconnected</status></endpoint></user>"
				+ "</users></conference-info>"));
		assertEquals(2, info.getParticipants().size());
		assertEquals("connected", info.getParticipant("sip:bob@rcs.test").getEndpointStatus());
		assertEquals("Bob", info.getParticipant("sip:bob@rcs.test").getDisplayName());
		assertEquals("disconnected", info.getParticipant("sip:carol@rcs.test").getEndpointStatus());
	}

	@Test
	public void cpimGivesSenderAndTheWholeBody() throws Exception {
		CpimMessage m = CpimMessage.readFromString("From: <sip:bob@rcs.test>\r\nTo: <sip:alice@rcs.test>\r\n"
				+ "DateTime: 2010-05-01T12:00:00Z\r\n\r\nContent-Type: text/plain\r\n\r\nhello alice");
		assertEquals("hello alice", m.getBody());
		assertEquals("<sip:bob@rcs.test>", m.getFrom().trim());
		// 'Z': UTC, whatever the phone's time zone
		assertEquals(1272715200000L, m.getSentDateMillis());
	}

	@Test
	public void cpimReadsADateWithAZoneOffset() throws Exception {
		CpimMessage m = CpimMessage.readFromString("From: <sip:bob@rcs.test>\r\nTo: <sip:alice@rcs.test>\r\n"
				+ "DateTime: 2010-05-01T12:00:00-04:00\r\n\r\nContent-Type: text/plain\r\n\r\nhello alice");
		// 12:00 at -04:00 is 16:00 UTC
		assertEquals(1272729600000L, m.getSentDateMillis());
	}

	@Test
	public void cpimKeepsTheLinesOfTheBody() throws Exception {
		CpimMessage m = CpimMessage.readFromString("From: <sip:bob@rcs.test>\r\nTo: <sip:alice@rcs.test>\r\n\r\n"
				+ "Content-Type: text/plain\r\n\r\nhello alice\r\nsee you at 8");
		assertEquals("hello alice\nsee you at 8", m.getBody());
	}

	@Test
	public void sdpAnswerGivesTheVideoPortNotTheAudioOne() throws Exception {
		RcsVideoEngine engine = new RcsVideoEngine(true);
		engine.init(SdpFactory.getInstance().createSessionDescription("v=0\r\n"
				+ "o=- 1 1 IN IP4 192.0.2.7\r\ns=-\r\nc=IN IP4 192.0.2.7\r\nt=0 0\r\n"
				+ "m=audio 40000 RTP/AVP 0\r\nm=video 40002 RTP/AVP 96\r\na=rtpmap:96 H263-2000/90000\r\n"));
		assertEquals("192.0.2.7", engine.getRemoteId());
		assertEquals(40002, engine.getRemotePort());
	}

	@Test
	public void sdpAnswerGivesTheConnectionAddressNotTheOriginOne() throws Exception {
		RcsVideoEngine engine = new RcsVideoEngine(true);
		engine.init(SdpFactory.getInstance().createSessionDescription("v=0\r\n"
				+ "o=- 1 1 IN IP4 10.0.0.5\r\ns=-\r\nc=IN IP4 192.0.2.7\r\nt=0 0\r\n"
				+ "m=video 40002 RTP/AVP 96\r\na=rtpmap:96 H263-2000/90000\r\n"));
		assertEquals("192.0.2.7", engine.getRemoteId());
	}
}
