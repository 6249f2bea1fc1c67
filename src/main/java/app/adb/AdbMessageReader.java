package app.adb;

import app.ThrowHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AdbMessageReader {
    public volatile Set features;
    public byte[] header;
    public int headerPos;
    public int command;
    public int payloadLength;
    public byte[] payload;
    public int payloadPos;

    public final void feed(byte[] bytes, int offset, int length) {
        byte[] headerArr = header;
        for (int i = offset; i < offset + length; i++) {
            if (headerPos < 24) {
                headerArr[headerPos++] = bytes[i];
                if (headerPos == 24) {
                    int cmd = 0;
                    for (int h = 0; h < 4; h++) cmd |= (headerArr[h] & 0xFF) << (h * 8);
                    command = cmd;
                    int len = 0;
                    for (int h = 0; h < 4; h++) len |= (headerArr[12 + h] & 0xFF) << (h * 8);
                    payloadLength = len;
                    if (payloadLength < 0 || payloadLength > 1048576) {
                        ThrowHelper.throwIoUnchecked("Invalid ADB payload size");
                        return;
                    }
                    // Only the CNXN payload is kept; it carries the device features.
                    payload = command == 0x4E584E43 ? new byte[payloadLength] : null;
                    payloadPos = 0;
                    if (payloadLength == 0) completePayload();
                }
            } else {
                if (payload != null) payload[payloadPos++] = bytes[i];
                payloadLength--;
                if (payloadLength == 0) completePayload();
            }
        }
    }

    public final void completePayload() {
        if (payload != null) {
            String text = new String(payload, StandardCharsets.UTF_8).replace("\u0000", "");
            Set found = new HashSet();
            for (String segment : text.split("[;:]")) {
                if (segment.startsWith("features=")) {
                    found.addAll(Arrays.asList(segment.substring(9).split(",")));
                }
            }
            features = Set.copyOf(found);
        }
        headerPos = 0;
        payload = null;
    }
}
