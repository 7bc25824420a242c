package com.dalvato.presence.simple.rls;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * RLS NOTIFY parsing as RLSNotifyManager feeds it: the whole SIP message, start line and headers
 * included, split into the RLMI part and one PIDF part per buddy.
 */
public class RLSNotifyParserTest {

	private static final String NOTIFY = "NOTIFY sip:alice@192.0.2.2:5061;transport=tcp SIP/2.0\r\n"
			+ "Event: presence\r\n"
			+ "Subscription-State: active;expires=3600\r\n"
			+ "Content-Type: multipart/related;type=\"application/rlmi+xml\";boundary=\"zz1\"\r\n"
			+ "\r\n"
			+ "--zz1\r\n"
			+ "Content-Type: application/rlmi+xml;charset=\"UTF-8\"\r\n\r\n"
			+ "<?xml version=\"1.0\"?>\r\n"
			+ "<list xmlns=\"urn:ietf:params:xml:ns:rlmi\" uri=\"sip:alice@rcs.test;pres-list=rcs\" version=\"3\" fullState=\"true\">"
			+ "<resource uri=\"sip:bob@rcs.test\"><instance id=\"i1\" state=\"active\" cid=\"p1@rcs.test\"/></resource>"
			+ "<resource uri=\"sip:carol@rcs.test\"><instance id=\"i2\" state=\"terminated\" reason=\"rejected\"/></resource>"
			+ "</list>\r\n"
			+ "--zz1\r\n"
			+ "Content-ID: <p1@rcs.test>\r\n"
			+ "Content-Type: application/pidf+xml\r\n\r\n"
			+ "<?xml version=\"1.0\"?>\r\n"
			+ "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"sip:bob@rcs.test\"></presence>\r\n"
			+ "--zz1--\r\n";

	@Test
	public void wholeMessageGivesListAndPresences() throws Exception {
		IRLSPresenceInfo info = new RLSNotifyParser().parse(new ByteArrayInputStream(NOTIFY.getBytes("UTF-8")));
		assertEquals(2, info.getRlmiDocument().resources.size());
		assertEquals("rejected", info.getRlmiDocument().resources.get(1).instanceReason);
		assertEquals(1, info.getPresenceSet().size());
		assertEquals("sip:bob@rcs.test", info.getPresenceSet().get(0).getEntity());
	}
}
