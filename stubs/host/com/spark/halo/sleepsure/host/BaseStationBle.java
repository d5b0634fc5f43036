package com.spark.halo.sleepsure.host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.BleDevice;

/**
 * Stand-in for the base station over BLE (a device, not rebuilt): a standin.BleDevice named
 * "SleepSureBS_" + its 6-character code. It answers what the app writes as the station does: the
 * handshake D0 D0, its network list (CC 09: one DD 0A frame per piece of a name, the next one on each
 * CC 0A, then DD 0B), and the Wi-Fi credentials
 * (CC 01 lengths, CC 02 SSID pieces, CC 03 password pieces, CC 04 end, each acknowledged DD 01..DD 04);
 * names and passwords are UTF-8 bytes.
 * Three seconds after DD 04 it reports joining: DD 10 01 and its 6-byte id when the SSID is one of its
 * networks and the password that network's, DD 0C 02 (wrong password) when only the SSID is, DD 0C 03
 * (network not found) otherwise.
 */
public class BaseStationBle extends BleDevice {
    private final byte[] id;
    private final Map<String, String> networks;
    private final List<byte[]> listFrames = new ArrayList<>();
    private final StringBuilder ssid = new StringBuilder(), password = new StringBuilder();

    /** address "AA:BB:CC:DD:EE:FF"; id = the station id (6 bytes); networks = SSID to password. */
    public BaseStationBle(String address, String code, byte[] id, Map<String, String> networks) {
        super(address, "SleepSureBS_" + code);
        this.id = id;
        this.networks = networks;
    }

    @Override
    protected void received(byte[] b) {
        int cmd = (b[0] & 0xff) << 8 | (b.length > 1 ? b[1] & 0xff : 0);
        switch (cmd) {
            case 0xD0D0: notify(0xD0, 0xD0, 6, 5, 4, 3, 2, 1); break;
            case 0xCC09: listFrames(); notify(0xDD, 0x09); nextListFrame(); break;
            case 0xCC0A: nextListFrame(); break;
            case 0xCC01: ssid.setLength(0); password.setLength(0); notify(0xDD, 0x01); break;
            case 0xCC02: ssid.append(new String(b, 4, b[3], StandardCharsets.ISO_8859_1)); notify(0xDD, 0x02); break;
            case 0xCC03: password.append(new String(b, 4, b[3], StandardCharsets.ISO_8859_1)); notify(0xDD, 0x03); break;
            case 0xCC04:
                notify(0xDD, 0x04);
                String pw = networks.get(utf8(ssid));
                if (pw == null) notifyAfter(3000, 0xDD, 0x0C, 3);
                else if (!pw.equals(utf8(password))) notifyAfter(3000, 0xDD, 0x0C, 2);
                else notifyAfter(3000, 0xDD, 0x10, 1, id[0], id[1], id[2], id[3], id[4], id[5]);
                break;
            default: // CC 07 (start), CC 0B / CC 0C (acks): nothing to answer
        }
    }

    /** The pieces were kept one char a byte; the name and password are UTF-8. */
    private static String utf8(StringBuilder bytes) {
        return new String(bytes.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private void listFrames() {
        listFrames.clear();
        int index = 0;
        for (String name : networks.keySet()) {
            byte[] chars = name.getBytes(StandardCharsets.UTF_8);
            for (int from = 0; from < chars.length; from += 14) {
                int n = Math.min(14, chars.length - from);
                byte[] frame = new byte[6 + n];
                frame[0] = (byte) 0xDD;
                frame[1] = 0x0A;
                frame[3] = (byte) index;
                System.arraycopy(chars, from, frame, 6, n);
                listFrames.add(frame);
            }
            index++;
        }
        listFrames.add(new byte[]{(byte) 0xDD, 0x0B});
    }

    private void nextListFrame() {
        if (listFrames.isEmpty()) return;
        byte[] frame = listFrames.remove(0);
        int[] values = new int[frame.length];
        for (int i = 0; i < frame.length; i++) values[i] = frame[i] & 0xff;
        notify(values);
    }
}
