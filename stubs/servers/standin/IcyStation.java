/*
 * Stand-in for the radio station: a small SHOUTcast-style server on this machine.
 * Start: java stubs/servers/standin/IcyStation.java PORT AUDIO_FILE "Artist - Track" ...
 * It answers any GET with "ICY 200 OK", icy-name, content-type and, when asked with
 * "Icy-MetaData: 1", icy-metaint; then it streams the file's bytes in a loop at a steady rate, with
 * a StreamTitle metadata block after every METAINT bytes that moves on to the next title every
 * BLOCKS_PER_TITLE blocks (an unchanged title is sent as an empty block).
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IcyStation implements Closeable {

    public static final int METAINT = 4096;
    static final int BYTES_PER_SECOND = 16000;
    static final int BLOCKS_PER_TITLE = 8;

    private final ServerSocket server;
    private final byte[] audio;
    private final String[] titles;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    /**
     * @param port 0 for any free port
     */
    public IcyStation(int port, byte[] audio, String... titles) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.audio = audio;
        this.titles = titles;
        new Thread(this::accept, "IcyStation").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client), "IcyStation client").start();
            }
        } catch (IOException closed) {
            // The station was stopped.
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean metadata = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                metadata |= line.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
            }
            OutputStream out = client.getOutputStream();
            out.write(("ICY 200 OK\r\nicy-name: Stand-in station\r\ncontent-type: audio/aacp\r\n"
                    + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String sentTitle = null;
            for (long sent = 0, block = 0; ; block++) {
                for (int i = 0; i < METAINT; i++) {
                    out.write(audio[(int) (sent++ % audio.length)]);
                }
                if (metadata) {
                    String title = titles.length == 0 ? null : titles[(int) (block / BLOCKS_PER_TITLE % titles.length)];
                    out.write(metadataBlock(title == null || title.equals(sentTitle) ? null : title));
                    sentTitle = title;
                }
                out.flush();
                Thread.sleep(1000L * METAINT / BYTES_PER_SECOND);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener went away or the station was stopped.
        } finally {
            clients.remove(client);
        }
    }

    public static byte[] metadataBlock(String title) {
        byte[] text = title == null ? new byte[0] : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + 16 * blocks];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /**
     * Stops the station: its listeners' connections are reset, as when a station goes down.
     */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            if (!client.isClosed()) {
                client.setSoLinger(true, 0);
                client.close();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        IcyStation station = new IcyStation(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Station stand-in on icy://localhost:" + station.getPort() + "/");
    }
}
