// Stand-in (stubs/): the sensor worn by the baby, paired straight to the phone (on-the-go), as a
// BleDevice. It answers the handshake (D0 D0), the calibration start (D1 A2 F1 AD 01 -> D0 A5 F1 AD)
// and the history requests (index D1 A2 F1 AA, fragment headers and records D1 A1 E6 type i j) from
// the record counts it is given, and sends readings (D0 B2, 20 bytes) built from given values.
// A silent sensor answers nothing.
package standin;

public class Sensor extends BleDevice {
    /** History record counts by request type: 3 sleep, 4 heart, 5 temperature, 6 activity, 7 position, 0x0F alerts. */
    private final int[] records = new int[16];
    public volatile boolean silent;

    public Sensor(String address, String name) {
        super(address, name);
    }

    /** Records kept for the history sync; each non-empty type is one fragment. */
    public void history(int sleep, int heart, int temperature, int position, int activity, int alerts) {
        records[3] = sleep;
        records[4] = heart;
        records[5] = temperature;
        records[6] = activity;
        records[7] = position;
        records[0x0F] = alerts;
    }

    /** One reading; skin temperature in tenths of a degree. */
    public void reading(int wear, int heartMax, int heartAvg, int heartMin, int skinStatus, int skinTenths,
                        int position, int activity, int lowBattery, int battery, int charging) {
        notify(0xD0, 0xB2, 0, 0, 0, 0, 0, 0, wear, heartMax, heartAvg, heartMin, skinStatus,
                skinTenths & 0xFF, skinTenths >> 8, position, activity, lowBattery, battery, charging);
    }

    @Override
    protected void received(byte[] f) {
        if (silent || f.length < 2) {
            return;
        }
        int a = f[0] & 0xFF, b = f[1] & 0xFF;
        if (a == 0xD0 && b == 0xD0) {
            notify(0xD0, 0xD0, 6, 5, 4, 3, 2, 1);
        } else if (f.length == 5 && a == 0xD1 && b == 0xA2 && (f[3] & 0xFF) == 0xAD) {
            notify(0xD0, 0xA5, 0xF1, 0xAD);
        } else if (f.length == 4 && a == 0xD1 && b == 0xA2 && (f[3] & 0xFF) == 0xAA) {
            notify(0xD0, 0xA6, 0xF1, 0xAA, frag(4), frag(5), frag(7), frag(3), frag(6), frag(0x0F));
        } else if (f.length == 6 && a == 0xD1 && b == 0xA1 && (f[2] & 0xFF) == 0xE6) {
            int type = f[3] & 0x0F, index = f[4], record = f[5];
            if (records[type] == 0) {
                notify(0xD0, 0xA4);
            } else if (record > 0) {
                int[] frame = new int[20];
                frame[0] = header(type) + 1;
                frame[1] = index;
                frame[2] = record;
                notify(frame);
            } else {
                notify(fragmentHeader(type, index));
            }
        } else {
            notify(0xD0, 0xA4);
        }
    }

    private int frag(int type) {
        return records[type] > 0 ? 1 : 0;
    }

    private static int header(int type) {
        switch (type) {
            case 3: return 0x6A;
            case 4: return 0x6C;
            case 5: return 0x6E;
            case 7: return 0x70;
            case 6: return 0x72;
            default: return 0x74;
        }
    }

    /** Dates as minute, hour, day, month, two-digit year; counts where the app reads them. */
    private int[] fragmentHeader(int type, int index) {
        int n = records[type];
        int h = header(type);
        switch (type) {
            case 3: return new int[]{h, index, 0, 21, 14, 3, 25, 30, 6, 15, 3, 25, n & 0xFF, n >> 8};
            case 4: return new int[]{h, index, 14, 3, 25, 0, 0, 0, n};
            case 6: return new int[]{h, index, 14, 3, 25, 0, n};
            default: return new int[]{h, index, 14, 3, 25, n};
        }
    }
}
