package com.nortafen.m2m.internal.radiusnetworks.ibeacon.service;

// SHELL (issue 5)
public class MonitorState {
    public static long INSIDE_EXPIRATION_MILLIS = 30000L;
}
