/*
 * Opens, when asked, a TCP connection to a device's data port, optionally bound to a host
 * interface, and reads the stream so that every successful read hands back an even number of
 * bytes. An odd trailing byte is kept in mPendingByte and put at the front of the next read, so a
 * 16-bit sample is never split between two reads. The calls go in order: construct, connect,
 * optionally setSocketTimeout, then readData repeatedly; stopReading makes the next pass of the
 * read loop return NETCONNECTIONFAILED, and release closes the socket.
 */
package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * The TCP connection on which an Ethernet device streams scan data (16-bit samples, little-endian,
 * channels interleaved) on the port after its command port. Reads hand out whole samples only.
 */
class NetTcpDataSocket {

    private static final String TAG = "UL->" + NetTcpDataSocket.class.getSimpleName();

    private final InterfaceAddress mIfcAddr;
    private final InetAddress mIpAddr;
    private final int mPort;
    private final int mConnTimeoutMs;

    private Socket mSocket = null;
    private InputStream mInput;
    /**
     * volatile so that a stopReading call from another thread is seen by the reading loop.
     */
    private volatile boolean mStopReading = false;
    private boolean mHasPendingByte = false;
    private byte mPendingByte;

    NetTcpDataSocket(NetDaqDevice daqDevice, InterfaceAddress ifcAddr, InetAddress ipAddr, int port,
                     int connTimeoutMs) {
        mIfcAddr = ifcAddr;
        mIpAddr = ipAddr;
        mPort = port;
        mConnTimeoutMs = connTimeoutMs;
    }

    boolean connect() {
        try {
            mSocket = new Socket();
            // Binding is skipped for a loopback target or when no interface was given, which
            // leaves the choice of route to the system.
            if (mIfcAddr != null && !mIpAddr.isLoopbackAddress())
                mSocket.bind(new InetSocketAddress(mIfcAddr.getAddress(), 0));
            mSocket.connect(new InetSocketAddress(mIpAddr, mPort), mConnTimeoutMs);
            mInput = mSocket.getInputStream();
            return true;
        } catch (IOException e) {
            ULLog.d(TAG, "Data connection failed: " + e);
            // Closes the socket so that a failed attempt holds nothing open.
            release();
            return false;
        }
    }

    /**
     * Has no effect before connect, because mSocket is still null then; 0 means an unbounded wait
     * for java.net.Socket.
     */
    void setSocketTimeout(int timeoutMs) {
        try {
            if (mSocket != null)
                mSocket.setSoTimeout(timeoutMs);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads what has arrived, up to the buffer's capacity, to the start of buffer; its position
     * then counts the bytes, always an even number. NETTIMEOUT when nothing came within the
     * socket timeout.
     */
    ErrorInfo readData(ByteBuffer buffer) {
        byte[] data = buffer.array();
        try {
            int count;
            do {
                if (mStopReading || mSocket == null)
                    return ErrorInfo.NETCONNECTIONFAILED;
                int start = 0;
                if (mHasPendingByte) {
                    // The byte held back from the last read goes first, so it pairs with the first
                    // new byte.
                    data[0] = mPendingByte;
                    start = 1;
                }
                // Reads at most the capacity minus the carried byte, so the array never overflows.
                int n = mInput.read(data, start, buffer.capacity() - start);
                if (n < 0)
                    return ErrorInfo.NETCONNECTIONFAILED;
                // Example: a carried byte plus 7 new bytes gives 8, and all 8 are handed out; no
                // carried byte and 7 new bytes gives 7, so the last byte is held back and 6 are
                // returned.
                count = start + n;
                mHasPendingByte = (count % 2) != 0;
                if (mHasPendingByte) {
                    count--;
                    mPendingByte = data[count];
                }
            } while (count == 0);
            // clear resets the limit to the capacity, so the caller can read all count bytes after
            // flipping.
            buffer.clear();
            buffer.position(count);
            return ErrorInfo.NOERROR;
        } catch (SocketTimeoutException e) {
            return ErrorInfo.NETTIMEOUT;
        } catch (IOException e) {
            return ErrorInfo.NETCONNECTIONFAILED;
        }
    }

    void stopReading() {
        mStopReading = true;
    }

    void release() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
