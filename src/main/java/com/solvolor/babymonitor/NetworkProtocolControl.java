/*
 * Plain Serializable holders for one control block and its battery, Wi-Fi and orientation parts,
 * written as part of each NetworkProtocol. Flags are ints. Each nested class has to appear in
 * NetworkProtocolParsing's class list, or packets carrying it are read as null.
 */
package com.solvolor.babymonitor;

import java.io.Serializable;

// Control block each side sends: commands and state of the sender
public class NetworkProtocolControl implements Serializable {
    private static final long serialVersionUID = 1L;

    public int numPacket;
    public Control control = new Control();
    public Battery battery = new Battery();
    public Wifi wifi = new Wifi();
    public Orientation orientation = new Orientation();

    public static class Control implements Serializable {
        private static final long serialVersionUID = 1L;

        public int cameraNum;
        public int videoEnabled;
        public int fft;
        public int smartMode;
        /**
         * Starts as an empty string rather than null.
         */
        public String ip = "";
        public int role;
        public int enableTransmit;
        public int timeUpdate;
        public int flash;
        public int payment;
    }

    public static class Battery implements Serializable {
        private static final long serialVersionUID = 1L;

        public int level;
        public int charge;
    }

    public static class Wifi implements Serializable {
        private static final long serialVersionUID = 1L;

        public int level;
    }

    public static class Orientation implements Serializable {
        private static final long serialVersionUID = 1L;

        public int angle;
    }
}
