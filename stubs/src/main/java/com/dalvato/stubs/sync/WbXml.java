package com.dalvato.stubs.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in helper for the replacement SyncML server: a small WBXML 1.2 codec for SyncML 1.2
 * messages (code page 0 SyncML, page 1 MetInf), reading into and writing from element trees.
 */
public class WbXml {

	static final String[] SYNCML = ("Add Alert Archive Atomic Chal Cmd CmdID CmdRef Copy Cred Data Delete Exec Final Get Item Lang "
			+ "LocName LocURI Map MapItem Meta MsgID MsgRef NoResp NoResults Put Replace RespURI Results Search Sequence SessionID "
			+ "SftDel Source SourceRef Status Sync SyncBody SyncHdr SyncML Target TargetRef Reserved VerDTD VerProto NumberOfChanges "
			+ "MoreData Field Filter Record FilterType SourceParent TargetParent Move Correlator").split(" ");
	static final String[] METINF = ("Anchor EMI Format FreeID FreeMem Last Mark MaxMsgSize Mem MetInf Next NextNonce SharedMem Size "
			+ "Type Version MaxObjSize FieldLevel").split(" ");
	static final String PUBLIC_ID = "-//SYNCML//DTD SyncML 1.2//EN";

	/** One element: a name ("Meta", or "MetInf:Type" on page 1), text or opaque data, children. */
	public static class Node {
		public String name;
		public String text;
		public byte[] data;
		public List<Node> children = new ArrayList<Node>();

		public Node(String a_Name) {
			name = a_Name;
		}

		public Node(String a_Name, String a_Text) {
			name = a_Name;
			text = a_Text;
		}

		public Node add(Node a_Child) {
			children.add(a_Child);
			return this;
		}

		public Node add(String a_Name, String a_Text) {
			if (a_Text != null) {
				children.add(new Node(a_Name, a_Text));
			}
			return this;
		}

		public Node child(String a_Name) {
			for (Node n : children) {
				if (n.name.equals(a_Name)) {
					return n;
				}
			}
			return null;
		}

		public List<Node> all(String a_Name) {
			List<Node> list = new ArrayList<Node>();
			for (Node n : children) {
				if (n.name.equals(a_Name)) {
					list.add(n);
				}
			}
			return list;
		}

		/** @return the text at a path of names, null when missing */
		public String text(String... a_Path) {
			Node node = this;
			for (String name : a_Path) {
				node = node.child(name);
				if (node == null) {
					return null;
				}
			}
			if (node.text == null && node.data != null) {
				return new String(node.data, StandardCharsets.UTF_8);
			}
			return node.text == null ? null : node.text.trim();
		}

		public byte[] bytes() {
			return data != null ? data : (text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
		}
	}

	// ------------------------------------------------------------------ reading

	private static class Reader {
		byte[] b;
		int pos;
		int page;

		int u8() throws IOException {
			if (pos >= b.length) {
				throw new IOException("end of wbxml");
			}
			return b[pos++] & 0xFF;
		}

		int mb() throws IOException {
			int v = 0;
			int c;
			do {
				c = u8();
				v = (v << 7) | (c & 0x7F);
			} while ((c & 0x80) != 0);
			return v;
		}

		String str() throws IOException {
			int start = pos;
			while (u8() != 0) {
				// to the terminator
			}
			return new String(b, start, pos - start - 1, StandardCharsets.UTF_8);
		}
	}

	static String name(int a_Page, int a_Token) {
		String[] table = a_Page == 1 ? METINF : SYNCML;
		int i = a_Token - 5;
		String n = (i >= 0 && i < table.length) ? table[i] : ("Unknown" + a_Token);
		return a_Page == 1 ? "MetInf:" + n : n;
	}

	/** Reads a WBXML SyncML document. */
	public static Node parse(byte[] a_Data) throws IOException {
		Reader r = new Reader();
		r.b = a_Data;
		r.u8(); // version
		int publicId = r.mb();
		if (publicId == 0) {
			r.mb();
		}
		r.mb(); // charset
		int tableLength = r.mb();
		r.pos += tableLength;
		Node root = new Node("#document");
		readContent(r, root);
		return root.children.isEmpty() ? null : root.children.get(0);
	}

	private static void readContent(Reader r, Node a_Parent) throws IOException {
		while (r.pos < r.b.length) {
			int token = r.u8();
			switch (token) {
			case 0x00:
				r.page = r.u8();
				break;
			case 0x01:
				return;
			case 0x03:
				a_Parent.text = (a_Parent.text == null ? "" : a_Parent.text) + r.str();
				break;
			case 0xC3: {
				int length = r.mb();
				byte[] data = new byte[length];
				System.arraycopy(r.b, r.pos, data, 0, length);
				r.pos += length;
				a_Parent.data = data;
				break;
			}
			default: {
				Node node = new Node(name(r.page, token & 0x3F));
				a_Parent.children.add(node);
				if ((token & 0x40) != 0) {
					readContent(r, node);
				}
			}
			}
		}
	}

	// ------------------------------------------------------------------ writing

	/** Writes a SyncML document: public id 0 with the SyncML 1.2 id in the string table, UTF-8. */
	public static byte[] write(Node a_Root) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] publicId = PUBLIC_ID.getBytes(StandardCharsets.US_ASCII);
		out.write(0x02);
		out.write(0);
		out.write(0);
		out.write(106);
		out.write(publicId.length + 1);
		out.write(publicId, 0, publicId.length);
		out.write(0);
		int[] page = { 0 };
		writeNode(out, a_Root, page);
		return out.toByteArray();
	}

	private static int token(String a_Name, int[] a_Page) {
		int p = a_Name.startsWith("MetInf:") ? 1 : 0;
		String n = p == 1 ? a_Name.substring(7) : a_Name;
		String[] table = p == 1 ? METINF : SYNCML;
		for (int i = 0; i < table.length; i++) {
			if (table[i].equals(n)) {
				a_Page[0] = p;
				return i + 5;
			}
		}
		throw new IllegalArgumentException(a_Name);
	}

	private static void writeNode(ByteArrayOutputStream a_Out, Node a_Node, int[] a_Page) {
		int current = a_Page[0];
		int token = token(a_Node.name, a_Page);
		if (a_Page[0] != current) {
			a_Out.write(0x00);
			a_Out.write(a_Page[0]);
		}
		boolean content = a_Node.text != null || a_Node.data != null || !a_Node.children.isEmpty();
		a_Out.write(content ? (token | 0x40) : token);
		if (!content) {
			return;
		}
		if (a_Node.text != null) {
			byte[] text = a_Node.text.getBytes(StandardCharsets.UTF_8);
			a_Out.write(0x03);
			a_Out.write(text, 0, text.length);
			a_Out.write(0);
		}
		if (a_Node.data != null) {
			a_Out.write(0xC3);
			writeMb(a_Out, a_Node.data.length);
			a_Out.write(a_Node.data, 0, a_Node.data.length);
		}
		for (Node child : a_Node.children) {
			writeNode(a_Out, child, a_Page);
		}
		a_Out.write(0x01);
	}

	private static void writeMb(ByteArrayOutputStream a_Out, int a_Value) {
		byte[] buf = new byte[5];
		int i = 4;
		buf[i] = (byte) (a_Value & 0x7F);
		int v = a_Value >>> 7;
		while (v != 0) {
			buf[--i] = (byte) ((v & 0x7F) | 0x80);
			v >>>= 7;
		}
		a_Out.write(buf, i, 5 - i);
	}
}
