// Bare stand-in type, so that zzka$1.java compiles: the proxy service client of play-services-auth,
// which no registry serves.
package com.google.android.gms.internal;

import android.os.RemoteException;

import com.google.android.gms.auth.api.proxy.ProxyRequest;

interface zzjy {
    void zza(zzka$1$1 callback, ProxyRequest request) throws RemoteException;
}
