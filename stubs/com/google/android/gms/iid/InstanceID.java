package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import standin.GcmDelivery;

import java.io.IOException;

/**
 * Stand-in for play-services-iid's InstanceID (registration tokens, which the Play services app
 * gets from Google's servers): one token per device, "standin-gcm-" + the device's ANDROID_ID (the
 * launcher sets it from its device-id setting), for any sender and scope. Getting it starts this
 * process's delivery of the token's messages ({@link GcmDelivery}). Deleting the instance id keeps
 * the token: the next getToken gives the same one.
 */
public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String token = "standin-gcm-" + (androidId == null ? "device" : androidId.replace('/', '_'));
        GcmDelivery.start(context, token);
        return token;
    }

    public void deleteInstanceID() throws IOException {
    }
}
