/*
 * Serves GET /getproperty by looking up the "name" parameter through the injected ResourceUtils
 * and returning the value's string form, or 404 when the lookup yields null.
 */
package com.zenvatra.forest.core;

import com.zenvatra.forest.core.util.ResourceUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping(value = "/getproperty")
@Controller
public class PropertiesController {

	@Autowired
	ResourceUtils resourceUtils;

	/**
	 * Because of params = "name", only requests carrying that parameter reach this handler.
	 */
	@RequestMapping(method = RequestMethod.GET, params = "name")
	public ResponseEntity<String> get(@RequestParam("name") String name) {
		Object property = resourceUtils.getProperty(name);
		// A found value is sent with 200; null yields 404 with an empty body.
		if (property != null)
			return new ResponseEntity<String>(property.toString(), HttpStatus.OK);
		else
			return new ResponseEntity<String>(HttpStatus.NOT_FOUND);

	}
}
