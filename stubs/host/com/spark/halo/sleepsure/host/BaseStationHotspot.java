package com.spark.halo.sleepsure.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Stand-in for the base station in access-point mode (a device, not rebuilt): a TCP peer on 127.0.0.1
 * taking the frames the app sends to the station's hotspot. A frame is its length (uint16 little-endian,
 * the 6 header bytes included), the CRC32 of its payload (uint32 little-endian), then the payload. To the
 * Wi-Fi frame (10 00 01, SSID length and bytes, password length and bytes, server name length and
 * bytes, server port) it answers 10 00 with status 1 and its MAC when the SSID and password are one of
 * its networks, status 0 otherwise; to the exit frame (11 00 01) it answers 11 00 01 and closes. A frame
 * whose length or CRC is wrong gets no answer. What it was sent stays readable (ssid, password, serverName, serverPort).
 */
public class BaseStationHotspot implements AutoCloseable {
    private final ServerSocket server;
    private final byte[] mac;
    private final Map<String, String> networks;
    public volatile String ssid, password, serverName;
    public volatile int serverPort;
    public volatile boolean joined, exited;

    public BaseStationHotspot(byte[] mac, Map<String, String> networks) throws IOException {
        this.mac = mac;
        this.networks = networks;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "station-hotspot");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (!exited) {
                byte[] head = in.readNBytes(6);
                if (head.length < 6) return;
                int length = (head[0] & 0xff) | (head[1] & 0xff) << 8;
                byte[] payload = in.readNBytes(Math.max(0, length - 6));
                CRC32 crc = new CRC32();
                crc.update(payload);
                long sent = (head[2] & 0xffL) | (head[3] & 0xffL) << 8 | (head[4] & 0xffL) << 16 | (head[5] & 0xffL) << 24;
                if (payload.length != length - 6 || sent != crc.getValue()) continue;
                if (payload[0] == 0x10 && payload[1] == 0) {
                    int at = 3;
                    ssid = new String(payload, at + 1, payload[at], StandardCharsets.UTF_8);
                    at += 1 + payload[at];
                    password = new String(payload, at + 1, payload[at], StandardCharsets.UTF_8);
                    at += 1 + payload[at];
                    serverName = new String(payload, at + 1, payload[at], StandardCharsets.UTF_8);
                    at += 1 + payload[at];
                    serverPort = (payload[at] & 0xff) << 8 | (payload[at + 1] & 0xff);
                    joined = password.equals(networks.get(ssid));
                    byte[] reply = new byte[9];
                    reply[0] = 0x10;
                    reply[2] = (byte) (joined ? 1 : 0);
                    System.arraycopy(mac, 0, reply, 3, 6);
                    out.write(frame(reply));
                } else if (payload[0] == 0x11 && payload[1] == 0) {
                    out.write(frame(new byte[]{0x11, 0, 1}));
                    exited = true;
                }
            }
        } catch (IOException ignored) {
            // the app went away
        }
    }

    static byte[] frame(byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(payload);
        long value = crc.getValue();
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) frame.length;
        frame[1] = (byte) (frame.length >> 8);
        for (int i = 0; i < 4; i++) frame[2 + i] = (byte) (value >> (8 * i));
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
