/*
 * A mutable view of a slice of a byte array, given by offset and length, plus a receipt time; the
 * copy constructor shares the same array reference rather than copying its bytes.
 */
package com.dalvato.rtcp;

public class Packet {

	public byte[] data;
	public int offset;
	public int length;
	public long receiptAt;
	
	public Packet() {
		
	}
	
	public Packet(Packet packet) {
		this.data = packet.data;
		this.length = packet.length;
		this.offset = packet.offset;
		this.receiptAt = packet.receiptAt;
	}
	
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("receiptAt = ").append(this.receiptAt).append(" ");
		builder.append("offset = ").append(this.offset).append(" ");
		builder.append("length = ").append(this.length);
		
		return builder.toString();
	}
}
