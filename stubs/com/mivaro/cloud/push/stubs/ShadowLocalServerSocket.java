package com.mivaro.cloud.push.stubs;

import android.net.LocalServerSocket;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for android.net.LocalServerSocket under Robolectric, whose own constructor always
 * fails there: as on a device, a socket name is held from the constructor until close(), and
 * binding a name that is held throws IOException.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Set<String> HELD_NAMES = new HashSet<>();
    private String mName;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        synchronized (HELD_NAMES) {
            if (!HELD_NAMES.add(name)) {
                throw new IOException("Address already in use: " + name);
            }
        }
        mName = name;
    }

    @Implementation
    protected void close() throws IOException {
        synchronized (HELD_NAMES) {
            HELD_NAMES.remove(mName);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (HELD_NAMES) {
            HELD_NAMES.clear();
        }
    }
}
