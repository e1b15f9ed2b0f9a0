/*
 * Sends and receives raw UDP datagrams on one port. start binds a reusable socket and launches
 * this thread, whose run loop hands each received datagram to the registered callback until
 * release clears the flag and closes the socket. send posts one datagram from a short-lived
 * thread, while sendThread drains a static queue shared by all instances until release. All sends
 * go to the bound port number at the given host. They are skipped while the socket is null, which
 * is the case before start and after the loop ends.
 */
package com.solvolor.babymonitor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.Queue;

public class UdpTransport extends Thread {

    interface UdpCallbackInterface {
        void UdpDataReceiveCallBack(byte[] data, int len);
    }

    private UdpCallbackInterface udpCallback;
    private DatagramPacket packetRx;
    private DatagramSocket socket;
    private int port;
    /**
     * Volatile because release sets these flags on one thread while the loops read them on others.
     */
    volatile boolean isReceiveRunning = false;
    volatile boolean isTransmitRunning = false;

    // packet waiting to be sent
    static private class SendPack {
        byte[] data;
        int len;
        String ip;
    }

    // packets sent by sendThread
    static private final Queue<SendPack> sendQueue = new LinkedList<>();

    public UdpTransport() {
    }

    // set udp callback
    void registerCallBack(UdpCallbackInterface cb) {
        udpCallback = cb;
    }

    // start listen udp
    public void start(int port) {
        byte[] bufRx = new byte[65536];
        this.port = port;

        try {
            // Binding separately lets SO_REUSEADDR be set before the bind, which it must be to
            // take effect.
            socket = new DatagramSocket(null); // allow inner bind
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(this.port));
            packetRx = new DatagramPacket(bufRx, bufRx.length);
            isReceiveRunning = true;
            // This calls the no-argument Thread.start, which runs run() below on this thread
            // object. A Thread can be started only once, so a second start(int) call on the same
            // instance ends in the catch block.
            this.start();
        } catch (Exception e) {
            e.printStackTrace();
            // not listening: the socket is closed and sends are skipped
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    // send one packet in a separate thread
    public void send(final byte[] data, final int len, final String ip) {

        final SendPack sp = new SendPack();

        sp.data = data;
        sp.len = len;
        sp.ip = ip;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket != null) {
                        // The destination port is this instance's own listening port, so the peer
                        // must listen on the same number; getByName accepts either a host name or
                        // a dotted address.
                        DatagramPacket packet = new DatagramPacket(sp.data, sp.len, InetAddress.getByName(sp.ip), port);
                        socket.send(packet);
                    }
                } catch (SocketException e) {
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // send queued packets until released
    public void sendThread() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                isTransmitRunning = true;
                SendPack pack;

                while (isTransmitRunning) {
                    if (sendQueue.size() > 0) {
                        while (sendQueue.size() > 0) {
                            pack = sendQueue.poll();
                            try {
                                if (socket != null) {
                                    DatagramPacket packet = new DatagramPacket(pack.data, pack.len, InetAddress.getByName(pack.ip), port);
                                    socket.send(packet);
                                }
                            } catch (SocketException e) {
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    @Override
    public void run() {

        try {
            while (isReceiveRunning) {

                if (socket != null) {
                    socket.receive(packetRx);
                    if (udpCallback != null)
                        udpCallback.UdpDataReceiveCallBack(packetRx.getData(), packetRx.getLength());
                }
            }
        } catch (SocketException e) {
            e.fillInStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing here also covers receive errors, so after a failure the socket is null and
            // later sends are skipped.
            if (socket != null) {
                socket.close();
                socket = null;
                packetRx = null;
            }
        }
    }

    public void release(){
        isReceiveRunning = false;
        isTransmitRunning = false;
        // closing the socket ends a receive that is waiting for a packet
        DatagramSocket s = socket;
        if (s != null) s.close();
        // The close above is what unblocks a waiting receive; the loop then exits because its flag
        // is already false.
        this.interrupt();
    }
}
