/*
 * Checks the /getproperty endpoint of the program started by WorkbenchTestBase. A known setting
 * comes back as its value with 200, an unknown name gives 404, and a path prefixed with
 * /v/<version> answers like the plain one.
 */
package com.zenvatra.forest.core;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class PropertiesControllerTest extends WorkbenchTestBase {

	@Test
	void getPropertyAnswersTheSettingOr404() {
		ResponseEntity<String> answer = http.getForEntity("/getproperty?name=graphdb.workbench.maxConnections", String.class);
		assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(answer.getBody()).isEqualTo("200");
		assertThat(http.getForEntity("/getproperty?name=no.such.setting", String.class).getStatusCode())
			.isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void versionedUrlIsForwardedToThePlainOne() {
		ResponseEntity<String> answer =
			http.getForEntity("/v/1.0.0/getproperty?name=graphdb.workbench.importDirectory", String.class);
		assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.OK);
		// The expected import directory is graphdb.home plus /graphdb-import, where graphdb.home
		// is the temporary folder WorkbenchTestBase sets.
		assertThat(answer.getBody()).isEqualTo(System.getProperty("graphdb.home") + "/graphdb-import");
	}
}
