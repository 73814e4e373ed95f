package com.ixronix.ul;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The command frames the library exchanges with Ethernet and Bluetooth devices (multi-byte fields
 * little-endian):
 * command  0xDB, cmd, length u16, parameters[length], checksum
 * reply    0xDB, cmd, status, length u16, data[length], checksum
 * The checksum is the low byte of the sum of all bytes before it. A device skips bytes until 0xDB,
 * so stray bytes between frames are ignored. Reply status: 0 done, 1 bad parameters, 2 busy; a
 * scan data reply may carry its own status (4 overrun).
 */
final class CmdFrame {

    static final int START = 0xDB;

    private CmdFrame() {
    }

    /** The frame for cmd with the bytes of params up to its position (params may be null). */
    static byte[] build(byte cmd, ByteBuffer params) {
        int count = (params == null) ? 0 : params.position();
        byte[] frame = new byte[count + 5];
        frame[0] = (byte) START;
        frame[1] = cmd;
        frame[2] = (byte) count;
        frame[3] = (byte) (count >> 8);
        if (count > 0)
            System.arraycopy(params.array(), 0, frame, 4, count);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    /**
     * Reads the reply to cmd, skipping replies to other commands. Its data goes to the start of
     * reply (position = bytes received) and its status byte to status. Returns NOERROR for
     * status 0 (or whenever status is asked for, the caller then judging it), BADARG for 1,
     * ALREADYACTIVE for 2, DEADDEV otherwise or for a bad checksum. Timeouts and a closed
     * connection come as IOExceptions from the stream.
     */
    static ErrorInfo readReply(InputStream input, byte cmd, ByteBuffer reply, LongRef status) throws IOException {
        while (true) {
            while (readByte(input) != START) {
                // skip to the start of a frame
            }
            byte[] header = new byte[5];
            header[0] = (byte) START;
            readFully(input, header, 1, 4);
            int length = (header[3] & 0xFF) | ((header[4] & 0xFF) << 8);
            byte[] data = new byte[length + 1];
            readFully(input, data, 0, length + 1);

            if ((byte) (checksum(header, 5) + checksum(data, length)) != data[length])
                return ErrorInfo.DEADDEV;
            if (header[1] != cmd)
                continue;   // a late reply to an earlier command

            int deviceStatus = header[2] & 0xFF;
            if (reply != null) {
                reply.clear();
                reply.put(data, 0, Math.min(length, reply.capacity()));
            }
            if (status != null) {
                status.setValue(deviceStatus);
                return ErrorInfo.NOERROR;
            }
            if (deviceStatus == 0)
                return ErrorInfo.NOERROR;
            return deviceStatus == 1 ? ErrorInfo.BADARG
                    : deviceStatus == 2 ? ErrorInfo.ALREADYACTIVE : ErrorInfo.DEADDEV;
        }
    }

    private static int readByte(InputStream input) throws IOException {
        int b = input.read();
        if (b < 0)
            throw new IOException("connection closed by the device");
        return b;
    }

    private static void readFully(InputStream input, byte[] buf, int offset, int count) throws IOException {
        while (count > 0) {
            int n = input.read(buf, offset, count);
            if (n < 0)
                throw new IOException("connection closed by the device");
            offset += n;
            count -= n;
        }
    }

    private static byte checksum(byte[] buf, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++)
            sum += buf[i] & 0xFF;
        return (byte) sum;
    }
}
