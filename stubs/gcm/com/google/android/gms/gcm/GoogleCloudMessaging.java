package com.google.android.gms.gcm;

/**
 * Stands in for play-services-gcm's GoogleCloudMessaging, which is not served here: only the
 * scope constant MelberenRegistrationServiceIntent passes to InstanceID.getToken.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
