package com.renravio.stream.player.spoledge.aacdecoder.callback;

/**
 * Receives the ICY metadata of a stream: the icy-name and icy-description headers, and each
 * StreamTitle of the stream's metadata blocks.
 */
public interface IcyStreamMetaDataCallback {

    void onPlayerMetadata(String key, String value);
}
