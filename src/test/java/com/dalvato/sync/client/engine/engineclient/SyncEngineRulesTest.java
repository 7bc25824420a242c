package com.dalvato.sync.client.engine.engineclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.connection.BConnectionFactory;
import com.dalvato.sync.client.connector.sncredential.BSNCredentialObjectEncoder;
import com.dalvato.sync.client.connector.sncredential.BSNCredentialObjectParser;
import com.dalvato.sync.client.connector.sncredential.TSNAccount;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.encoder.pim.contact.BContactObjectEncoder;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.pim20.BContact;
import com.dalvato.sync.client.pim20.BContactList;
import com.dalvato.utils.BBasicTransportParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * The rules of the sync engine: the WBXML codec (SyncML pages, page switches, opaque data, the
 * numbered credential documents) and the mapping of server answers to return codes.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineRulesTest {

	@Test
	public void syncMlMessageSurvivesTheWbxmlRoundTrip() throws Exception {
		byte[] vcard = "BEGIN:VCARD\r\nN:Ärcher;Ann\r\nEND:VCARD\r\n".getBytes("UTF-8");
		WbXmlWriter w = new WbXmlWriter(100);
		w.startDocument(SYNCMLENUM.PAGE_SYNCML, 0, false);
		w.startElement(SYNCMLENUM.SyncML.SyncML);
		w.startElement(SYNCMLENUM.SyncML.Add);
		w.startElement(SYNCMLENUM.SyncML.Meta);
		w.element(SYNCMLENUM.MetInf.Type, "text/x-vcard");
		w.endElement(SYNCMLENUM.SyncML.Meta);
		w.startElement(SYNCMLENUM.SyncML.Item);
		w.startElement(SYNCMLENUM.SyncML.Source);
		w.element(SYNCMLENUM.SyncML.LocURI, "42");
		w.endElement(SYNCMLENUM.SyncML.Source);
		w.opaqueElement(SYNCMLENUM.SyncML.Data, vcard);
		w.endElement(SYNCMLENUM.SyncML.Item);
		w.endElement(SYNCMLENUM.SyncML.Add);
		w.emptyElement(SYNCMLENUM.SyncML.Final);
		w.endElement(SYNCMLENUM.SyncML.SyncML);
		byte[] data = w.getData();
		// a reused, bigger buffer: only the given size is read
		byte[] buffer = new byte[data.length + 20];
		System.arraycopy(data, 0, buffer, 0, data.length);
		buffer[data.length] = 0x45;

		BSyncMLNode root = BSyncMLNode.parse(buffer, data.length);
		assertEquals(SYNCMLENUM.SyncML.SyncML, root.Tag);
		BSyncMLNode add = root.child(SYNCMLENUM.SyncML.Add);
		assertEquals("text/x-vcard", add.text(SYNCMLENUM.SyncML.Meta, SYNCMLENUM.MetInf.Type));
		assertEquals("42", add.text(SYNCMLENUM.SyncML.Item, SYNCMLENUM.SyncML.Source, SYNCMLENUM.SyncML.LocURI));
		assertArrayEquals(vcard, add.child(SYNCMLENUM.SyncML.Item).child(SYNCMLENUM.SyncML.Data).getBytes());
		assertEquals(2, root.Children.size());
	}

	@Test
	public void opaqueDataCutByTheBufferEndGoesToTheElementStream() throws Exception {
		final byte[] vcard = "BEGIN:VCARD\r\nN:Archer;Ann\r\nEND:VCARD\r\n".getBytes("UTF-8");
		WbXmlWriter w = new WbXmlWriter(100);
		w.startDocument(SYNCMLENUM.PAGE_SYNCML, 0, false);
		w.startElement(SYNCMLENUM.SyncML.SyncML);
		w.opaqueElement(SYNCMLENUM.SyncML.Data, vcard);
		w.endElement(SYNCMLENUM.SyncML.SyncML);
		byte[] data = w.getData();
		final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		final ByteArrayOutputStream rest = new ByteArrayOutputStream();
		WbXmlParser parser = new WbXmlParser(new IWbXmlEvent() {
			public TOutputStream startElement(int a_Page, boolean a_RootExtension, int a_Token, Hashtable a_Attributes) {
				if (SYNCMLENUM.TagTable.getSyncMlId(a_Page, a_Token) != SYNCMLENUM.SyncML.Data) {
					return null;
				}
				TOutputStream out = new TOutputStream();
				out.totalSize = vcard.length;
				out.outputStream = streamed;
				return out;
			}
			public void endElement(int a_Page, int a_Token) {
			}
			public boolean dataElement(String a_Data) {
				return false;
			}
			public void dataElement(byte[] a_Data) throws IOException {
				rest.write(a_Data);
			}
			public void dataElement(byte[] a_Data, int a_Total) {
			}
		}, null);
		// the first buffer ends 10 bytes into the vcard
		int cut = data.length - 2 - vcard.length + 10;
		parser.parseBuffer(data, cut);
		parser.resume(Arrays.copyOfRange(data, cut, data.length));
		assertEquals("BEGIN:VCAR", streamed.toString("UTF-8"));
		assertArrayEquals(Arrays.copyOfRange(vcard, 10, vcard.length), rest.toByteArray());
	}

	@Test
	public void socialNetworkAccountSurvivesItsNumberedDocument() throws Exception {
		TSNAccount account = new TSNAccount();
		account.mType = 3;
		account.mCredential1 = "login";
		account.mCredential2 = "secret";
		account.mServerID = 77;
		account.mModificationDate = 1700000000000L;
		account.mAccoundId = "acc-1";
		byte[] data = new BSNCredentialObjectEncoder(account).encode(false);

		TSNAccount read = new TSNAccount();
		BSNCredentialObjectParser parser = new BSNCredentialObjectParser(read);
		parser.parse(data);
		assertEquals(3, read.mType);
		assertEquals("login", read.mCredential1);
		assertEquals("secret", read.mCredential2);
		assertEquals(77, read.mServerID);
		assertEquals(1700000000000L, read.mModificationDate);
	}

	@Test
	public void vcardValueEndingWithAnEqualsSignKeepsTheNextField() throws Exception {
		DeviceFactory.createInstance(RuntimeEnvironment.getApplication(), "phonebook", false);
		BContactList list = new BContactList(1, RuntimeEnvironment.getApplication(), AndroidDeviceFactory.createDevice(RuntimeEnvironment.getApplication()));
		BContact contact = new BContact(RuntimeEnvironment.getApplication(), -1, list);
		contact.addString(Contact.NOTE, 0, "1+1=");
		contact.addString(Contact.TEL, Contact.ATTR_MOBILE, "0601020304");
		BContactObjectEncoder encoder = new BContactObjectEncoder(list, null);
		byte[] data = encoder.encode(contact);

		BContact read = new BContact(RuntimeEnvironment.getApplication(), -1, list);
		encoder.decode(false, data, read);
		assertEquals("1+1=", read.getString(Contact.NOTE, 0));
		assertEquals(1, read.countValues(Contact.TEL));
		assertEquals("0601020304", read.getString(Contact.TEL, 0));
	}

	@Test
	public void serverAnswersMapToReturnCodes() {
		assertEquals(0, BSyncManager.headerStatusToRetCode(212));
		assertEquals(0, BSyncManager.headerStatusToRetCode(200));
		assertEquals(8209, BSyncManager.headerStatusToRetCode(401));
		assertEquals(8209, BSyncManager.headerStatusToRetCode(407));
		assertEquals(8206, BSyncManager.headerStatusToRetCode(403));
		assertEquals(8226, BSyncManager.headerStatusToRetCode(503));
		assertEquals(8231, BSyncManager.headerStatusToRetCode(504));
		assertEquals(8221, BSyncManager.headerStatusToRetCode(602));
		assertEquals(8229, BSyncManager.headerStatusToRetCode(603));
		// HTTP refusals and broken connections
		assertEquals(8209, BSyncManager.exceptionToRetCode(new SyncException(24)));
		assertEquals(8206, BSyncManager.exceptionToRetCode(new SyncException(25)));
		assertEquals(8196, BSyncManager.exceptionToRetCode(new SyncException(22)));
		assertEquals(8196, BSyncManager.exceptionToRetCode(new SyncException(16)));
	}

	@Test
	public void aStreamedReplyIsReadWhole() throws Exception {
		// a server that streams its reply: chunked, no length
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", a_Exchange -> {
			a_Exchange.sendResponseHeaders(200, 0);
			a_Exchange.getResponseBody().write("<ok/>".getBytes("UTF-8"));
			a_Exchange.close();
		});
		server.start();
		try {
			DeviceFactory.createInstance(RuntimeEnvironment.getApplication(), "phonebook", false);
			BConnectionManager connection = BConnectionFactory.createConnectionManager(null, null, null, new BBasicTransportParams());
			int size = connection.sendPackage("http://127.0.0.1:" + server.getAddress().getPort() + "/", "<ask/>".getBytes("UTF-8"));
			assertEquals("<ok/>", new String(connection.getResult(), 0, size, "UTF-8"));
		} finally {
			server.stop(0);
		}
	}
}
