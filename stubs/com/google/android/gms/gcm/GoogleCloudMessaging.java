package com.google.android.gms.gcm;

/**
 * Stand-in for play-services-gcm's GoogleCloudMessaging (the GCM client, which needs the Play
 * services app, a host program these machines lack): only the scope the app asks a token for.
 * Tokens come from the InstanceID stand-in, messages from {@link standin.GcmDelivery}.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
