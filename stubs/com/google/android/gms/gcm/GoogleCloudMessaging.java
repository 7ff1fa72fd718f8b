// Stand-in for the Google Cloud Messaging client (com.google.android.gms.gcm), which no registry
// serves. A push service is not rebuilt here: register() hands back a new registration id made on
// this device, and no message is ever delivered through it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Registers for the given sender ids and returns a new registration id.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        return "gcm-" + UUID.randomUUID();
    }
}
