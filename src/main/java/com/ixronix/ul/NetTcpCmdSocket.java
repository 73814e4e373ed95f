package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * The TCP command connection to an Ethernet device, on its discovery port.
 *
 * Connecting: the connection code goes to the device over UDP first; once it is accepted the TCP
 * connection is made, and the device must then report itself in use.
 * Commands and replies travel in CmdFrame frames; the device skips bytes outside a frame, such
 * as the lone 0x00 sent after a scan start.
 */
class NetTcpCmdSocket {

    private static final String TAG = "UL->" + NetTcpCmdSocket.class.getSimpleName();

    private Socket mSocket = null;
    private InputStream mInput;
    private OutputStream mOutput;
    private ErrorInfo mConnectionError = ErrorInfo.NOERROR;

    NetTcpCmdSocket(NetDaqDevice daqDevice, InterfaceAddress ifcAddr, InetAddress ipAddr, int port,
                    int connTimeoutMs) {
        mConnectionError = daqDevice.sendConnectionCode();
        if (mConnectionError != ErrorInfo.NOERROR)
            return;
        try {
            mSocket = new Socket();
            if (ifcAddr != null && !ipAddr.isLoopbackAddress())
                mSocket.bind(new InetSocketAddress(ifcAddr.getAddress(), 0));
            mSocket.setTcpNoDelay(true);
            mSocket.connect(new InetSocketAddress(ipAddr, port), connTimeoutMs);
            mInput = mSocket.getInputStream();
            mOutput = mSocket.getOutputStream();
        } catch (IOException e) {
            ULLog.d(TAG, "TCP connection failed: " + e);
            mConnectionError = ErrorInfo.NETCONNECTIONFAILED;
            release();
            return;
        }
        if (!daqDevice.isDevSocketConnected()) {
            mConnectionError = ErrorInfo.NETCONNECTIONFAILED;
            release();
        }
    }

    boolean isConnected() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    ErrorInfo getConnectionError() {
        return mConnectionError;
    }

    /**
     * Sends cmd with the bytes of params up to its position and waits up to timeoutMs for the
     * reply to that command. The reply data goes to the start of reply, whose position then
     * counts the bytes received; status, if given, receives the device's status byte.
     */
    synchronized ErrorInfo query(byte cmd, ByteBuffer params, ByteBuffer reply, LongRef status, int timeoutMs) {
        if (!isConnected())
            return ErrorInfo.NETCONNECTIONFAILED;
        try {
            mSocket.setSoTimeout(timeoutMs);
            mOutput.write(CmdFrame.build(cmd, params));
            mOutput.flush();
            return CmdFrame.readReply(mInput, cmd, reply, status);
        } catch (SocketTimeoutException e) {
            return ErrorInfo.NETTIMEOUT;
        } catch (IOException e) {
            ULLog.d(TAG, "Command failed: " + e);
            return ErrorInfo.NETCONNECTIONFAILED;
        }
    }

    /**
     * Writes the bytes of data up to its position as they are, outside any frame.
     */
    synchronized void sendData(ByteBuffer data) {
        if (!isConnected())
            return;
        try {
            mOutput.write(data.array(), 0, data.position());
            mOutput.flush();
        } catch (IOException e) {
            ULLog.d(TAG, "Send failed: " + e);
        }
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
