/*
 * Spring applies this advice to exceptions thrown from any controller. Only
 * GraphDBWorkbenchException is handled here and becomes a plain-text 400 response whose body is
 * the exception message; other exception types go to the default handling.
 */
package com.zenvatra.forest.core.error;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers a failed workbench operation with 400 and its message.
 */
@RestControllerAdvice
public class WorkbenchExceptionHandler {

	@ExceptionHandler(GraphDBWorkbenchException.class)
	public ResponseEntity<String> handle(GraphDBWorkbenchException e) {
		return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(MediaType.TEXT_PLAIN).body(e.getMessage());
	}
}
