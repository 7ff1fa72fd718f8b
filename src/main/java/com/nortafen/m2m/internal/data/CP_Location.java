package com.nortafen.m2m.internal.data;

import java.io.Serializable;

// SHELL (issue 4)
public class CP_Location implements Serializable {
    public String id;

    public enum Field {
        location_id, chain_name, lat, lon;

        public void apply(String value, CP_Location loc) {
        }
    }
}
