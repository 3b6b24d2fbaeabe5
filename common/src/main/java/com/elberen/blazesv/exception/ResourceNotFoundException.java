/*
 * Unchecked exception that Spring MVC turns into an HTTP 404 response when a handler throws it.
 */
package com.elberen.blazesv.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {

  public ResourceNotFoundException(String message) {
    super(message);
  }
}
