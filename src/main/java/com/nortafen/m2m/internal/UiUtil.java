package com.nortafen.m2m.internal;

// SHELL (issue 3)
public class UiUtil {
    public static int soundResId;
}
