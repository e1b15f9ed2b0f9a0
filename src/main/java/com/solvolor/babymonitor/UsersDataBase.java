package com.solvolor.babymonitor;

// RemoteCameraActivity releases it when it closes; nothing is stored in it yet
public class UsersDataBase {

    /**
     * Does nothing; it may be called any number of times.
     */
    public void release() {
    }
}
