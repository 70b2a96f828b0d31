package com.renravio.stream;

/**
 * An anomaly reported to the service with ACTION_ANOMOLY and passed on to its listeners.
 */
public class AnomalyException extends Exception {

    public AnomalyException(String message) {
        super(message);
    }
}
