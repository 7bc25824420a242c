package com.dalvato.service.im;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Debian's prosody (the XMPP server of the xmpp and fb IM modes) on 127.0.0.1 and a free port,
 * run with the project's src/test/resources/prosody/prosody.cfg.lua, its data in target/prosody-<port>.
 * Run as the prosody user when the tests run as root, its files then in a new temp dir, which that
 * user can reach wherever the checkout is.
 */
public class ProsodyServer {

	public final int port;
	private final Process mProcess;

	public ProsodyServer() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		boolean root = "root".equals(System.getProperty("user.name"));
		File dir = root ? Files.createTempDirectory("prosody-" + port).toFile()
				: new File("target/prosody-" + port).getAbsoluteFile();
		new File(dir, "data").mkdirs();
		File config = new File(dir, "prosody.cfg.lua");
		Files.copy(Paths.get(getClass().getResource("/prosody/prosody.cfg.lua").toURI()), config.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		ProcessBuilder pb;
		if (root) {
			dir.setReadable(true, false);
			dir.setExecutable(true, false);
			dir.setWritable(true, false);
			new File(dir, "data").setWritable(true, false);
			pb = new ProcessBuilder("setpriv", "--reuid=prosody", "--regid=prosody", "--clear-groups",
					"prosody", "-F", "--config", config.getPath());
		} else {
			pb = new ProcessBuilder("prosody", "-F", "--config", config.getPath());
		}
		pb.environment().put("PROSODY_DIR", dir.getPath());
		pb.environment().put("PROSODY_PORT", Integer.toString(port));
		pb.redirectErrorStream(true).redirectOutput(new File(dir, "console.log"));
		mProcess = pb.start();
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		stop();
		throw new IllegalStateException("prosody did not start, see " + dir);
	}

	public void stop() throws InterruptedException {
		mProcess.destroy();
		mProcess.waitFor();
	}
}
