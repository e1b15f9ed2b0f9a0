package com.solvolor.babymonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// NetworkProtocol to bytes and back; a whole datagram buffer may be given, bytes after the packet are ignored
public class NetworkProtocolParsing {

    public byte[] serialise(NetworkProtocol np) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(np);
            objectOutputStream.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    // null when the bytes hold no packet
    public NetworkProtocol deserialize(byte[] data) {
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(data));
            return (NetworkProtocol) objectInputStream.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
