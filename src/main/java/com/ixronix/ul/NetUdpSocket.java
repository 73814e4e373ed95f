package com.ixronix.ul;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * UDP exchange with an Ethernet device on its discovery port: one datagram out, one back. The
 * socket leaves from the host interface the device was discovered on (a loopback device is
 * reached from the loopback address).
 */
class NetUdpSocket {

    private DatagramSocket mSocket = null;

    NetUdpSocket(InterfaceAddress ifcAddr, InetAddress ipAddr, int port) {
        try {
            InetAddress localAddr = (ifcAddr == null || ipAddr.isLoopbackAddress()) ? null : ifcAddr.getAddress();
            mSocket = new DatagramSocket(0, localAddr);
            mSocket.connect(ipAddr, port);
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    /**
     * Sends the bytes of send up to its position and puts the reply at the start of recv, leaving
     * recv's position after the last byte received.
     */
    synchronized ErrorInfo query(ByteBuffer send, ByteBuffer recv, int timeoutMs) {
        if (!isConnected())
            return ErrorInfo.NETCONNECTIONFAILED;
        try {
            mSocket.setSoTimeout(timeoutMs);
            mSocket.send(new DatagramPacket(send.array(), send.position()));
            DatagramPacket reply = new DatagramPacket(recv.array(), recv.capacity());
            mSocket.receive(reply);
            recv.clear();
            recv.position(reply.getLength());
            return ErrorInfo.NOERROR;
        } catch (SocketTimeoutException e) {
            return ErrorInfo.NETTIMEOUT;
        } catch (IOException e) {
            e.printStackTrace();
            return ErrorInfo.NETCONNECTIONFAILED;
        }
    }

    void release() {
        if (mSocket != null)
            mSocket.close();
        mSocket = null;
    }
}
