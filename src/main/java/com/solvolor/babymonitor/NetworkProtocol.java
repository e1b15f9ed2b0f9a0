package com.solvolor.babymonitor;

import java.io.Serializable;
import java.util.ArrayList;

// One packet between camera and monitor: a video frame, the audio frames sent with it and the control block
public class NetworkProtocol implements Serializable {
    private static final long serialVersionUID = 1L;

    // the camera sends above 1: the monitor shows the cry graph and smart mode only then
    public int verProtocol = 2;
    public int timeConfig;
    /**
     * Every class reachable from here must be Serializable and listed in
     * NetworkProtocolParsing.deserialize. Otherwise every received packet reads as null.
     */
    public Frame video = new Frame();
    public ArrayList<Frame> audio = new ArrayList<>();
    public NetworkProtocolControl control = new NetworkProtocolControl();

    /**
     * clone is shallow: the copy shares the data and config_frame arrays.
     */
    public static class Frame implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        public int numFrame;
        public int flags;
        public byte[] data = new byte[0];
        public byte[] config_frame;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
