/*
 * Talks to SHOUTcast-style servers over a plain socket. connect opens the socket to the url's host
 * and port, or the handler's default port when the url gives none. It then sends a GET line, a
 * Host header and every request property, and reads the status line and headers. The body is left
 * unread in the buffered stream. getHeaderField and getInputStream both connect first, so either
 * may be called first.
 */
package com.renravio.stream.player.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A connection to a SHOUTcast-style server: an HTTP/1.0 GET with the request properties sent over
 * a socket, whose answer may begin "ICY 200 OK" as well as "HTTP/1.x 200".
 */
public class IcyURLConnection extends URLConnection {

    /**
     * Matches e.g. "ICY 200 OK", "HTTP/1.1 200 OK" or a bare "HTTP/1.0 200". "HTTP/1.1 404 Not
     * Found" and "ICY 2000" fail.
     */
    private static final Pattern STATUS_OK = Pattern.compile("(ICY|HTTP/1\\.[01]) 200( .*)?");

    /**
     * The case-insensitive order makes "Icy-MetaInt" and "icy-metaint" the same key.
     */
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private InputStream inputStream;

    public IcyURLConnection(URL url) {
        super(url);
    }

    @Override
    public synchronized void connect() throws IOException {
        // Together with synchronized, a repeated or concurrent call returns here instead of
        // opening a second socket.
        if (connected) {
            return;
        }
        Socket socket = new Socket();
        // The timeouts come from URLConnection's settings, where 0 means waiting without limit.
        socket.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()), getConnectTimeout());
        socket.setSoTimeout(getReadTimeout());

        StringBuilder request = new StringBuilder("GET ").append(url.getFile().isEmpty() ? "/" : url.getFile())
                .append(" HTTP/1.0\r\nHost: ").append(url.getHost()).append("\r\n");
        for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
            for (String value : property.getValue()) {
                request.append(property.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        OutputStream out = socket.getOutputStream();
        // ISO-8859-1 gives one byte per char. The appended empty line ends the request.
        out.write(request.append("\r\n").toString().getBytes("ISO-8859-1"));
        out.flush();

        // The header lines and the body are read from this one buffered stream, so bytes read
        // ahead while parsing headers stay for the body.
        inputStream = new BufferedInputStream(socket.getInputStream());
        String status = readLine();
        // The socket is closed before throwing, and connected stays false.
        if (status == null || !STATUS_OK.matcher(status).matches()) {
            socket.close();
            throw new IOException("Unexpected response from " + url + ": " + status);
        }
        // Headers end at the empty line or at the end of the stream. A line with no colon, or one
        // that starts with a colon, is skipped.
        for (String line = readLine(); line != null && !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim();
                if (!headers.containsKey(name)) {
                    headers.put(name, new ArrayList<String>());
                }
                headers.get(name).add(line.substring(colon + 1).trim());
            }
        }
        connected = true;
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads a byte at a time and drops '\r', so both "\r\n" and "\n" end a line. Each byte
        // becomes one char.
        for (int c = inputStream.read(); c != '\n'; c = inputStream.read()) {
            if (c == -1) {
                // At the end of the stream a partial line is still returned; null comes only when
                // nothing was read.
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * The last value of the response header, whatever its case, or null.
     */
    @Override
    public String getHeaderField(String name) {
        try {
            connect();
        } catch (IOException e) {
            // A failed connect shows up as a missing header, not an exception.
            return null;
        }
        List<String> values = headers.get(name);
        // Two "icy-br" lines "64" and "128" give "128".
        return values == null ? null : values.get(values.size() - 1);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return inputStream;
    }
}
