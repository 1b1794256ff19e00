package org.galreto.jade;

/** Raised when a library file or one of its parts cannot be read. */

public class LoadException extends Exception {
    public LoadException(String message) {
        super(message);
    }

    public LoadException(Exception cause) {
        super(cause);
    }
}
