package com.renravio.stream;

/**
 * The outcome of a play or stop command.
 */
public enum CommandResult {
    Success,
    Failure,
    /**
     * Play refused: wifi-only mode is on and the device is on mobile data.
     */
    WifiOnly
}
