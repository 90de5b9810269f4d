package com.zenvatra.forest.core;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Starts the whole program once per test run, on a random HTTP port, with graphdb.home in a fresh
 * temporary folder.
 */
@SpringBootTest(classes = WorkbenchApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class WorkbenchTestBase {
	static {
		try {
			System.setProperty("graphdb.home", Files.createTempDirectory("graphdb-home").toString());
			System.setProperty("graphdb.rpc.port", String.valueOf(freePort()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Autowired
	protected TestRestTemplate http;

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
