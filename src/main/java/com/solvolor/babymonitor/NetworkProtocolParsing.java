/*
 * Turns a NetworkProtocol into Java serialisation bytes and back. deserialize reads through
 * FilteredObjectInputStream, which resolves only the listed packet classes, so any other class in
 * the stream makes the read fail and the method return null. A new Serializable type placed inside
 * NetworkProtocol or NetworkProtocolControl has to join that list, or every packet carrying it is
 * rejected.
 */
package com.solvolor.babymonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// NetworkProtocol to bytes and back; a whole datagram buffer may be given, bytes after the packet are ignored
public class NetworkProtocolParsing {

    public byte[] serialise(NetworkProtocol np) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(np);
            // Moves the stream's buffered bytes into the array before toByteArray reads it.
            objectOutputStream.flush();
        } catch (Exception ex) {
            // After a failure, the bytes written so far are still returned, which may be an
            // incomplete stream or an empty array.
            ex.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    // null when the bytes hold no packet
    public NetworkProtocol deserialize(byte[] data) {
        try {
            ObjectInputStream objectInputStream = new FilteredObjectInputStream(new ByteArrayInputStream(data),
                    NetworkProtocol.class, NetworkProtocol.Frame.class, ArrayList.class, byte[].class,
                    NetworkProtocolControl.class, NetworkProtocolControl.Control.class,
                    NetworkProtocolControl.Battery.class, NetworkProtocolControl.Wifi.class,
                    NetworkProtocolControl.Orientation.class);
            // readObject reads one object only, which is why bytes after the packet are left
            // unread.
            return (NetworkProtocol) objectInputStream.readObject();
        } catch (Exception e) {
            // Catches the rejected class as well as short or corrupt data, so callers need only
            // the null check.
            return null;
        }
    }

    // Reads only objects of the given classes: bytes from the network may name no other class
    static class FilteredObjectInputStream extends ObjectInputStream {
        private final List<Class<?>> allowed;

        FilteredObjectInputStream(InputStream in, Class<?>... allowed) throws IOException {
            super(in);
            this.allowed = Arrays.asList(allowed);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            for (Class<?> c : allowed)
                if (c.getName().equals(desc.getName())) return c;
            throw new InvalidClassException(desc.getName(), "not allowed in a packet");
        }
    }
}
