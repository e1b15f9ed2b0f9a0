package com.solvolor.babymonitor;

import java.io.Serializable;

// What each phone broadcasts: its mode (0 menu, 1 camera, 2 monitor), its IP and whether it is bought
public class BroadcastConnectStruct implements Serializable {
    /**
     * Kept fixed so both phones read each other's broadcasts as the same class version.
     */
    private static final long serialVersionUID = 1L;

    public int mode;
    public String ip;
    public boolean buy;
}
