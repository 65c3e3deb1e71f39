package com.jalrivio.transport;

import java.io.IOException;

/**
 * Thrown when a transport cannot be used as asked, e.g. when it is not open, is already open or
 * cannot connect.
 */
public class TransportException extends IOException {

    public TransportException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, such as the ConnectException from a failed
     * connect.
     */
    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }

}
