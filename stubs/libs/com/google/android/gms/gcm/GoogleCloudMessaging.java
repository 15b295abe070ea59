/*
 * Plain stand-in for the GoogleCloudMessaging class of play-services-gcm, which no registry here
 * serves (the push service itself can't be had on this host). Written for this project from its
 * callers. getMessageType reads the type that the push service's broadcast carries in its
 * "message_type" extra, where a broadcast without one is an ordinary message. There is no push
 * service to register with, so register fails as it does on a device without one.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
