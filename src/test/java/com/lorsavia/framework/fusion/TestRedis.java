package com.lorsavia.framework.fusion;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * Test helper: starts real redis-server processes on 127.0.0.1 ports and stops them.
 */
public class TestRedis {

	private final int port;
	private Process process;
	private File dir;

	public TestRedis(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Starts the server (extra args are passed on, e.g. "--databases", "4") and waits for PING. It
	 * keeps its dumps (a replica's among them) in its own temporary directory, never in the cwd.
	 */
	public TestRedis start(String... extraArgs) throws Exception {
		dir = Files.createTempDirectory("redis-" + port).toFile();
		List<String> cmd = new ArrayList<String>(Arrays.asList("redis-server", "--port", "" + port,
				"--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--dir", dir.toString()));
		cmd.addAll(Arrays.asList(extraArgs));
		// Output goes to /dev/null, so this helper needs a Unix-like system.
		process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("/dev/null")).start();
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Retries every 50 ms for up to 10 s until a PING succeeds; each try closes its
			// connection.
			try (Jedis j = new Jedis("127.0.0.1", port)) {
				j.ping();
				return this;
			} catch (Exception e) {
				if (System.currentTimeMillis() > deadline)
					throw new IllegalStateException("redis-server on " + port + " did not start", e);
				Thread.sleep(50);
			}
		}
	}

	public void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			// Waiting for exit frees the port before a later start reuses it.
			process.waitFor();
			process = null;
			for (File file : dir.listFiles())
				file.delete();
			dir.delete();
		}
	}

	public Jedis jedis() {
		return new Jedis("127.0.0.1", port);
	}
}
