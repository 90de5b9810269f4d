/*
 * Launches the program in a child JVM that uses the test class path, a new temporary graphdb.home,
 * and HTTP and RPC ports from freePort, then blocks until the HTTP port answers. Each extra
 * setting is a name=value string passed on as a -D system property. close stops the process and
 * waits for it to exit.
 */
package com.zenvatra.forest.core;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Another instance of the program, started as its own process with a fresh graphdb.home and its
 * own HTTP and RPC ports, as the README's start command starts it.
 */
public class ProgramInstance implements AutoCloseable {
	public final int httpPort;
	public final int rpcPort;
	public final Path home;
	private final Process process;

	public ProgramInstance(String... settings) throws Exception {
		httpPort = WorkbenchTestBase.freePort();
		rpcPort = WorkbenchTestBase.freePort();
		home = Files.createTempDirectory("graphdb-instance");
		// The child process runs the same java binary and class path as the tests, so it gets the
		// program's classes without a separate build.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "-Dgraphdb.home=" + home,
			"-Dgraphdb.connector.port=" + httpPort, "-Dgraphdb.rpc.port=" + rpcPort));
		for (String setting : settings) {
			command.add("-D" + setting);
		}
		command.add(WorkbenchApplication.class.getName());
		process = new ProcessBuilder(command).redirectErrorStream(true)
			.redirectOutput(home.resolve("out.log").toFile()).start();
		HttpClient client = HttpClient.newHttpClient();
		// Polls up to 120 times, 500 ms apart (about a minute). Any HTTP answer, even 404, counts
		// as started, while an IOException means the port is not open yet.
		for (int i = 0; i < 120; i++) {
			try {
				client.send(HttpRequest.newBuilder(URI.create(url() + "/getproperty?name=x")).build(),
					HttpResponse.BodyHandlers.discarding());
				return;
			} catch (IOException e) {
				// A process that has already exited will never answer, so polling stops early and
				// the log is thrown with the error.
				if (!process.isAlive()) {
					break;
				}
				Thread.sleep(500);
			}
		}
		close();
		throw new IllegalStateException("The program did not start: " + Files.readString(home.resolve("out.log")));
	}

	public String url() {
		return "http://localhost:" + httpPort;
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
