package com.cyvevex.orchestration.client.internal.cddc.exceptions;

/**
 * The device data could not be collected.
 */
public class OCDDCException extends Exception {

    private static final long serialVersionUID = 1L;

    public OCDDCException(Throwable cause) {
        super(cause);
    }
}
