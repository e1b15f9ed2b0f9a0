/*
 * Finds peers on the local network by UDP broadcast. BroadcastConnectStruct objects are
 * Java-serialized behind a four-byte marker and sent to the subnet broadcast address. Received
 * packets are decoded and passed to a registered callback together with the sender's address,
 * except those coming from this device's own first non-loopback IPv4 address. start opens the
 * shared socket on a background thread and loops on receive; send uses that same socket and port
 * from a new thread, so it does nothing until start has opened the socket. close shuts the socket,
 * which ends a pending receive with a SocketException that the thread catches before exiting.
 */
package com.solvolor.babymonitor;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class UdpBroadcast {
    private DatagramPacket rxPacket;
    private DatagramSocket socket;
    /**
     * 65535 bytes is at least the largest UDP payload, so an incoming datagram always fits.
     */
    private byte[] bufRx = new byte[65535];
    private int mPort;
    private boolean run = false;
    private CallBackUdpBroadcast callBackUdpBroadcast;


    /**
     * Set this before start: the receive loop calls the callback for each accepted packet without
     * a null check.
     */
    public void registerCallback(CallBackUdpBroadcast cb){
        callBackUdpBroadcast = cb;
    }

    public UdpBroadcast() {}

    public void start(int port) {

        mPort = port;

        Thread threadServer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new DatagramSocket(mPort);
                    // Broadcast must be enabled on this socket because send uses the same socket
                    // to reach the broadcast address.
                    socket.setBroadcast(true);
                    rxPacket = new DatagramPacket(bufRx, bufRx.length);
                    run = true;

                    while (run) {
                        if (socket != null)
                        {
                            socket.receive(rxPacket);
                            String address = rxPacket.getAddress().getHostAddress();
                            // get only broadcast except our
                            if (!address.equals(getLocalIpAddress()))
                            {
                                // deserialize returns null when the marker is missing or decoding
                                // fails, so the callback can receive null.
                                callBackUdpBroadcast.udpBroadcastReceive(deserialize(rxPacket.getData()), address);
                            }
                        }
                    }
                    // Reached only when close cleared run between packets; a close during a
                    // blocked receive lands in the SocketException branch instead, which ends the
                    // thread silently.
                    Thread.currentThread().interrupt();
                } catch (BindException ex) {
                    ex.printStackTrace();
                } catch (SocketException ex) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        threadServer.start();
    }

    public void send(final Context context, final byte [] data) {

        Thread threadClient = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int len = data.length;
                    InetAddress broadcastAddr = getBroadcastAddress(context);
                    // The destination port equals the listening port, so peers must call start
                    // with the same port to hear this broadcast.
                    DatagramPacket packet =
                            new DatagramPacket(data, len, broadcastAddr, mPort);
                    if (socket != null)
                        socket.send(packet);
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        threadClient.start();
    }

    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        run = false;
    }


    private String getLocalIpAddress() {
        // Returns the first non-loopback IPv4 address found across all interfaces, or null if
        // there is none or enumeration fails; it is queried again for every received packet.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("ServerActivity", ex.toString());
        }
        return null;
    }

    /* local network connected info */

    InetAddress getBroadcastAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
        return InetAddress.getByAddress(quads);
    }



    /* serialising join codes to bytes and back */

    public BroadcastConnectStruct connectData = new BroadcastConnectStruct();

    // add sync UDP head  {0xB, 0x3, 0x14. 0x13}
    public byte[] serialise(BroadcastConnectStruct joinCodes) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(joinCodes);
            objectOutputStream.flush();
        }catch (Exception ex )
        {
            ex.fillInStackTrace();
        }

        // The output is the serialized bytes with the four marker bytes in front, so a 120-byte
        // stream gives a 124-byte array.
        byte [] resultCodes = new byte[byteArrayOutputStream.toByteArray().length + 4];
        //  {0xB, 0x3, 0x14. 0x13}
        resultCodes[0] = 0xB;
        resultCodes[1] = 0x3;
        resultCodes[2] = 0x14;
        resultCodes[3] = 0x13;

        System.arraycopy(byteArrayOutputStream.toByteArray(), 0, resultCodes, 4, byteArrayOutputStream.toByteArray().length );

        return resultCodes;
    }

    // check packet to true sync sequence
    public BroadcastConnectStruct deserialize(byte [] codes) {

        // Any packet that does not start with the four marker bytes is rejected before object
        // decoding is attempted.
        if (!(codes[0] == 0xB & codes[1] == 0x3 & codes[2] == 0x14 & codes[3] == 0x13))
            return null;

        BroadcastConnectStruct result = null;

        byte [] buf = new byte[codes.length - 4];
        System.arraycopy(codes, 4, buf, 0, codes.length - 4);

        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(buf);
            ObjectInputStream objectInputStream = new NetworkProtocolParsing.FilteredObjectInputStream(
                    byteArrayInputStream, BroadcastConnectStruct.class);
            // The stream reads one object from the bytes after the marker; any decoding failure or
            // a wrong type in the cast leaves result null.
            result = (BroadcastConnectStruct) objectInputStream.readObject();
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        return result;
    }

    interface CallBackUdpBroadcast {
        public void udpBroadcastReceive(BroadcastConnectStruct connectCode, String ip);
    }
}
