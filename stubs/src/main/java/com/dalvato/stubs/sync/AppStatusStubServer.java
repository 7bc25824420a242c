package com.dalvato.stubs.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the operator's application-status server, on 127.0.0.1: a GET answers the status
 * of the device (header x-vox-deviceid, else tmo-imei) as a plain integer, "4" (normal) unless
 * another status was set for it (0 error, 1 not found, 2 blacklisted, 100 roaming, 101 renew
 * token, 102 token expired).
 */
public class AppStatusStubServer {
	public static final int NORMAL = 4;

	private HttpServer mServer;
	private final Map<String, Integer> mStatuses = new HashMap<String, Integer>();

	public AppStatusStubServer start(int a_Port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", a_Port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange a_Exchange) throws IOException {
				String device = a_Exchange.getRequestHeaders().getFirst("x-vox-deviceid");
				if (device == null) {
					device = a_Exchange.getRequestHeaders().getFirst("tmo-imei");
				}
				byte[] body = Integer.toString(getStatus(device)).getBytes(StandardCharsets.US_ASCII);
				a_Exchange.sendResponseHeaders(200, body.length);
				OutputStream out = a_Exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mServer.start();
		return this;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/appstatus";
	}

	public synchronized void setStatus(String a_Device, int a_Status) {
		mStatuses.put(a_Device, a_Status);
	}

	public synchronized int getStatus(String a_Device) {
		Integer status = (a_Device == null) ? null : mStatuses.get(a_Device);
		return status == null ? NORMAL : status.intValue();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** Runs the server: argument port. */
	public static void main(String[] a_Args) throws IOException {
		int port = a_Args.length > 0 ? Integer.parseInt(a_Args[0]) : 18381;
		new AppStatusStubServer().start(port);
		System.out.println("App-status stand-in server on http://127.0.0.1:" + port + "/appstatus");
	}
}
