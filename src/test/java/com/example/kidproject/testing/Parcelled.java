package com.example.kidproject.testing;

import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * On a device a broadcast's Intent is parcelled when it is sent, so the sender may change and send the
 * same Intent object again. Robolectric hands receivers the sender's object itself; this shadow sends
 * a copy, as the device would. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Parcelled extends ShadowContextImpl {
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }
}
