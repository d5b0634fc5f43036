/*
 * Walks a BLE advertisement's length-type-data structures and collects the service UUIDs and the
 * complete local name. Each length byte also counts the type byte, so a structure's data spans
 * length-1 bytes.
 */
package com.spark.halo.sleepsure.scan;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ScanRecordParser {
    private static final String TAG = "b";
    public static ScanRecordData parse(byte[] bytes){

        List<UUID> uuids = new ArrayList<>();
        if(bytes ==null){
            return new ScanRecordData(uuids,null);
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        //当前缓冲区未读数据大于2时循环
        String name = null;
        // Stops at a zero length, which marks trailing padding, or when two or fewer bytes remain.
        while (buffer.remaining() > 2) {
            byte length = buffer.get();
            if (length == 0) break;
            byte type = buffer.get();
            switch (type) {
                case 0x02:
                case 0x03:
                    while (length >= 2) {
                        // Each 16-bit UUID is widened with the Bluetooth base UUID. Bytes 0D 18
                        // read little-endian as 0x180D give 0000180d-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",
                                buffer.getShort())));
                        length -= 2;
                    }
                    break;
                case 0x06:
                case 0x07:
                    while (length >= 16) {
                        // 128-bit UUIDs are stored byte-reversed, so the low half comes first.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
                case 0x09:
                    // Type 0x09 is the complete local name, whose text is the length-1 bytes after
                    // the type byte.
                    byte[] nameBytes = new byte[length-1];
                    buffer.get(nameBytes);
                    try {
                        name = new String(nameBytes, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // Any other type is skipped by moving past its length-1 data bytes.
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }
        return new ScanRecordData(uuids,name);
    }
}
