package com.zenvatra.forest.core.semantic;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * What another instance asks of this one when this one is its remote location or a node it pings:
 * this installation's id and a ping.
 */
@RestController
public class LocationsController {
	private final SemanticLocationManagement locationManagement;
	private final SemanticDataManagement dataManagement;

	public LocationsController(SemanticLocationManagement locationManagement, SemanticDataManagement dataManagement) {
		this.locationManagement = locationManagement;
		this.dataManagement = dataManagement;
	}

	/**
	 * The id, with X-GraphDB-Has-Active telling whether this instance has a location to work on.
	 */
	@GetMapping("/rest/locations/id")
	public ResponseEntity<String> getId() {
		return ResponseEntity.ok()
			.header(SemanticLocation.HAS_ACTIVE_LOCATION_HEADER, String.valueOf(dataManagement.getCurrentLocation() != null))
			.body(locationManagement.getUniqueLocationId());
	}

	/**
	 * Without a url this instance answers that it is reachable; with one it pings that node as
	 * {@link SemanticLocation#pingLocationWithSigningHttpClient} does (sendURL: asking it to ping
	 * back) and answers that ping's status and message.
	 */
	@GetMapping(SemanticLocation.REST_LOCATIONS_PING_LOCATION)
	public ResponseEntity<String> pingLocation(@RequestParam(required = false) String url,
		@RequestParam(defaultValue = "false") boolean sendURL) {
		if (url == null) {
			return ResponseEntity.ok("");
		}
		LocationPingResult result = dataManagement.getLocationFromHeaderOrThrow("")
			.pingLocationWithSigningHttpClient(url, sendURL);
		return ResponseEntity.status(result.getStatus()).body(result.getMessage());
	}
}
