package com.solvolor.babymonitor;

// CameraActivity keeps one; the control block travels inside NetworkProtocol (NetworkProtocolParsing)
public class ControlParsing {
}
