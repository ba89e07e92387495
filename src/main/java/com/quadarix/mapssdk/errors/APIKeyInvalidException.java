/*
 * Unchecked exception that carries only a message.
 */
package com.quadarix.mapssdk.errors;

public class APIKeyInvalidException extends RuntimeException {
    public APIKeyInvalidException(String message) {
        super(message);
    }
}
