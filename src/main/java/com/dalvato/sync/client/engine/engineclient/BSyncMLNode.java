package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

/**
 * One element of a SyncML message read from WBXML: its TagTable id, its text or opaque data,
 * and its children.
 */
public class BSyncMLNode {
	public int Tag;
	public String Text;
	public byte[] Bytes;
	public ArrayList<BSyncMLNode> Children = new ArrayList<BSyncMLNode>();

	public BSyncMLNode(int a_Tag) {
		Tag = a_Tag;
	}

	/** @return the first child with that tag, null when none */
	public BSyncMLNode child(int a_Tag) {
		for (BSyncMLNode node : Children) {
			if (node.Tag == a_Tag) {
				return node;
			}
		}
		return null;
	}

	/** @return the children with that tag */
	public ArrayList<BSyncMLNode> children(int a_Tag) {
		ArrayList<BSyncMLNode> list = new ArrayList<BSyncMLNode>();
		for (BSyncMLNode node : Children) {
			if (node.Tag == a_Tag) {
				list.add(node);
			}
		}
		return list;
	}

	/** @return the text of the node at that path of tags, null when missing */
	public String text(int... a_Path) {
		BSyncMLNode node = this;
		for (int tag : a_Path) {
			node = node.child(tag);
			if (node == null) {
				return null;
			}
		}
		return node.getText();
	}

	/** @return the content as text (opaque data read as UTF-8) */
	public String getText() {
		if (Text == null && Bytes != null) {
			try {
				return new String(Bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		return (Text == null) ? null : Text.trim();
	}

	/** @return the content as bytes (text written as UTF-8) */
	public byte[] getBytes() {
		if (Bytes == null && Text != null) {
			try {
				return Text.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		return Bytes;
	}

	/**
	 * Reads a WBXML document into a tree.
	 *
	 * @return the root element
	 */
	public static BSyncMLNode parse(byte[] a_Data, int a_Size) throws IOException {
		final Stack<BSyncMLNode> stack = new Stack<BSyncMLNode>();
		final BSyncMLNode document = new BSyncMLNode(0);
		stack.push(document);
		WbXmlParser parser = new WbXmlParser(new IWbXmlEvent() {
			public TOutputStream startElement(int a_Page, boolean a_RootExtension, int a_Token, Hashtable a_Attributes) {
				BSyncMLNode node = new BSyncMLNode(SYNCMLENUM.TagTable.getSyncMlId(a_Page, a_Token));
				stack.peek().Children.add(node);
				stack.push(node);
				return null;
			}

			public void endElement(int a_Page, int a_Token) {
				stack.pop();
			}

			public boolean dataElement(String a_Data) {
				BSyncMLNode node = stack.peek();
				node.Text = (node.Text == null) ? a_Data : node.Text + a_Data;
				return false;
			}

			public void dataElement(byte[] a_Data) {
				stack.peek().Bytes = a_Data;
			}

			public void dataElement(byte[] a_Data, int a_Total) {
				stack.peek().Bytes = a_Data;
			}
		}, null);
		parser.parseBuffer(a_Data, a_Size);
		return document.Children.isEmpty() ? null : document.Children.get(0);
	}
}
