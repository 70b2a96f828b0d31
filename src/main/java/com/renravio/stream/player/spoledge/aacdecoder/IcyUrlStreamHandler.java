package com.renravio.stream.player.spoledge.aacdecoder;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens icy:// urls as IcyURLConnections, on port 80 unless the url gives one.
 */
public class IcyUrlStreamHandler extends URLStreamHandler {

    @Override
    protected int getDefaultPort() {
        return 80;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new IcyURLConnection(url);
    }
}
