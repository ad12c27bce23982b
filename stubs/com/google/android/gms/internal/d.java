// Bare stand-in type, so that src/main/java/com/google/android/gms/internal/zzka$1.java compiles:
// the proxy call's base class of play-services-auth, which no registry serves.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;

abstract class d {
    d(GoogleApiClient client) {
    }

    protected abstract void a(Context context, zzjy proxyClient) throws RemoteException;
}
