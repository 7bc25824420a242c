/*
 * Parses a SIP NOTIFY from a resource list server into an RLSNotify by splitting its multipart
 * body and passing the rlmi+xml and pidf+xml parts to RLMIParser. The caller passes the whole
 * request text as UTF-8 bytes, and parse runs a MultipartParser over it. It then walks the parts
 * in order and creates the RLSNotify on the first part it recognizes. Failures inside the
 * multipart parser are rethrown as RLMIParserException, while unknown part or body types are only
 * logged. Two constant strings hold example messages of the accepted shape.
 */
package com.dalvato.presence.simple.rls;

import com.dalvato.presence.AbstractIMPManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Iterator;

import org.simpleframework.http.Part;
import org.simpleframework.http.core.MultipartParser;
import org.simpleframework.http.core.PartList;
import org.xmlpull.v1.XmlPullParserException;

public class RLSNotifyParser {
	
	/**
	 * A bare multipart body: one rlmi+xml list part naming two resources, then one pidf+xml part
	 * per resource, tied together by Content-ID values and ending with the closing boundary.
	 */
	public static final String SAMPLE_NOTIFY_BODY="--tuLLl3lDyPZX0GMr2YOo\n" +
	"Content-Transfer-Encoding: binary\n" +
	"Content-ID: <Cvjpeo@stockholm.example.org>\n" +
	"Content-Type: application/rlmi+xml;charset=\"UTF-8\"\n" +
	"\n" +
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	"<list xmlns=\"urn:ietf:params:xml:ns:rlmi\"\n" +
	"      uri=\"sip:adam-friends@stockholm.example.org\" version=\"1\"\n" +
	"      fullState=\"true\">\n" +
	"  <name xml:lang=\"en\">Buddy List at COM</name>\n" +
	"  <resource uri=\"sip:joe@stockholm.example.org\">\n" +
	"    <name>Joe Thomas</name>\n" +
	"    <instance id=\"1\" state=\"active\"\n" +
	"              cid=\"mrEakg@stockholm.example.org\"/>\n" +
	"  </resource>\n" +
	"  <resource uri=\"sip:mark@stockholm.example.org\">\n" +
	"    <name>Mark Edwards</name>\n" +
	"    <instance id=\"1\" state=\"active\"\n" +
	"              cid=\"KKMDmv@stockholm.example.org\"/>\n" +
	"  </resource>\n" +
	"</list>\n" +
	"\n" +
	"--tuLLl3lDyPZX0GMr2YOo\n" +
	"Content-Transfer-Encoding: binary\n" +
	"Content-ID: <mrEakg@stockholm.example.org>\n" +
	"Content-Type: application/pidf+xml;charset=\"UTF-8\"\n" +
	"\n" +
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	"<presence xmlns=\"urn:ietf:params:xml:ns:pidf\"\n" +
	"    entity=\"sip:joe@stockholm.example.org\">\n" +
	"  <tuple id=\"x823a4\">\n" +
	"    <status>\n" +
	"      <basic>open</basic>\n" +
	"    </status>\n" +
	"    <contact priority=\"1.0\">sip:joe@stockholm.example.org</contact>\n" +
	"  </tuple>\n" +
	"</presence>\n" +
	"\n" +
	"--tuLLl3lDyPZX0GMr2YOo\n" +
	"Content-Transfer-Encoding: binary\n" +
	"Content-ID: <KKMDmv@stockholm.example.org>\n" +
	"Content-Type: application/pidf+xml;charset=\"UTF-8\"\n" +
	"\n" +
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	"<presence xmlns=\"urn:ietf:params:xml:ns:pidf\"\n" +
	"    entity=\"sip:mark@stockholm.example.org\">\n" +
	"  <tuple id=\"z98075\">\n" +
	"    <status>\n" +
	"      <basic>closed</basic>\n" +
	"    </status>\n" +
	"  </tuple>\n" +
	"</presence>\n" +
	"\n" +
	"--tuLLl3lDyPZX0GMr2YOo--";
	
	/**
	 * A complete NOTIFY, with start line and headers, whose Content-Type declares
	 * multipart/related with a boundary; this is the same form parse receives, since
	 * RLSNotifyManager feeds it request.toString().
	 */
	public static final String SAMPLE_NOTIFY1="NOTIFY sip:user1@10.62.2.68:5061 SIP/2.0\n" +
	"Via: SIP/2.0/UDP 10.62.0.155;branch=z9hG4bKaa0a.357463e4.0\n" +
	"To: <sip:user1@presence.example>;tag=4376e350\n" +
	"From: <sip:user1-list@presence.example>;tag=ed12218c16bd6d71eb5dfb881f21af6d-f1bc\n" +
	"CSeq: 1 NOTIFY\n" +
	"Call-ID: a7fbaf98ffd3d8518b331e2f6894c068@10.0.2.15\n" +
	"Content-Length: 484\n" +
	"User-Agent: OpenSIPS (1.6.0-notls (i386/linux))\n" +
	"Max-Forwards: 70\n" +
	"Event: presence\n" +
	"Contact: <sip:10.62.0.155:5060>\n" +
	"Subscription-State: active;expires=120\n" +
	"Require: eventlist\n" +
	"Content-Type: multipart/related;type=\"application/rlmi+xml\";start= \"<1270736753.sip:user1-list@presence.example.2030581004>\";boundary=\"ItJiRoWyhbOXBZyt4ZcksLOI\"\n" +
	"\n" +
	"\n" +
	"--ItJiRoWyhbOXBZyt4ZcksLOI\n" +
	"Content-Transfer-Encoding: binary\n" +
	"Content-ID: <1270736753.sip:user1-list@presence.example.2030581004>\n" +
	"Content-Type: application/rlmi+xml;charset=\"UTF-8r\"\n" +
	"\n" +
	"\n" +
	"<?xml version=\"1.0\"?>\n" +
	"<list uri=\"sip:user1-list@presence.example\" xmlns=\"urn:ietf:params:xml:ns:rlmi\" version=\"1\" fullState=\"true\">\n" +
	"  <resource uri=\"user2@presence.example\"/>\n" +
	"  <resource uri=\" user3@presence.example \"/>\n" +
	"</list>\n" +
	"\n" +
	"--ItJiRoWyhbOXBZyt4ZcksLOI--";
	
	/**
	 * Returns null when the body is not multipart or no part is rlmi+xml or pidf+xml;
	 * RLSNotifyManager then skips the presenceChanged call.
	 */
	public RLSNotify parse(InputStream in) throws IOException, RLMIParserException, XmlPullParserException, ParseException {
		RLSNotify notifyMessage=null;
		MultipartParser mpParser = new MultipartParser();
		
		// Any failure of the multipart parser, checked or runtime, is wrapped so callers see one
		// exception type with the cause kept.
		try{
			mpParser.parse(in);
        }catch(Exception e){
        	throw new RLMIParserException("Error in multipart parser",e);
        }
		String contentType=mpParser.getContentType();
		// Exact match on the primary type: "multipart/related" gives "multipart", but a top-level
		// "application/pidf+xml" body falls to the else branch and the method returns null.
		if(contentType.equals("multipart")){
			AbstractIMPManager.logd("RLSNotifyParser", "Main Notify body is multipart/related");
			PartList parts=mpParser.getParts();
			for (Iterator iterator = parts.iterator(); iterator.hasNext();) {
				Part bodyPart = (Part) iterator.next();
				// The secondary type is the subtype after the slash, e.g. "rlmi+xml" from
				// "application/rlmi+xml"; the contains checks below also accept subtypes that
				// merely include that text.
				String partContentType=bodyPart.getContentType().getSecondary();
				
				
				RLMIParser parser=new RLMIParser();
				AbstractIMPManager.logd("RLSNotifyParser", "part in multipart");
				if ( partContentType.contains("rlmi+xml")){
					RLMIDocument rlmiDocument=parser.parseRlmi(new StringReader(bodyPart.getContent().toString()));
					// The result object is created only once a part is recognized, so a body whose
					// parts are all unknown still returns null.
					if (notifyMessage==null){
						notifyMessage=new RLSNotify();
					}
					// If the body holds more than one rlmi part, each is passed here in turn.
					notifyMessage.setRlmiDocument(rlmiDocument);
				}else if (partContentType.contains("pidf+xml")){
					IPidfDocument pidf=parser.parsePidf(new StringReader(bodyPart.getContent().toString()));
					if (notifyMessage==null){
						notifyMessage=new RLSNotify();
					}	
					// Every pidf part is added whatever its position relative to the rlmi part; no
					// Content-ID matching against the list is done here.
					notifyMessage.addPresence(pidf);
				}
				else{
					// The unknown part is skipped and the loop goes on with the next part.
					AbstractIMPManager.loge("RLSNotifyParser", "Unknown part in multipart:"+partContentType);
				}
			}
		}else{
			AbstractIMPManager.loge("RLSNotifyParser", "Unknown Notify body conten-type (expected: multipart, rmi or pidf) found:"+contentType);
		}
		return notifyMessage;
	}
}
