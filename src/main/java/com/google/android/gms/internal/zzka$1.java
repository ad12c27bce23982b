/*
 * Holds one ProxyRequest and its enclosing zzka, and when a is called forwards that request to the
 * given zzjy together with a zzka$1$1 built from this object.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.auth.api.proxy.ProxyRequest;
import com.google.android.gms.common.api.GoogleApiClient;

class zzka$1 extends d {
    final zzka this$0;
    final ProxyRequest val$a;

    /**
     * The client goes to the d constructor. The request is kept for the later call to a.
     */
    zzka$1(zzka proxyApiImpl, GoogleApiClient googleApiClient, ProxyRequest proxyRequest) {
        super(googleApiClient);
        this.this$0 = proxyApiImpl;
        this.val$a = proxyRequest;
    }

    // Sends the stored proxy request through the connected service.
    @Override
    protected void a(Context context, zzjy proxyClient) throws RemoteException {
        // Passing this lets the zzka$1$1 refer back to this object.
        proxyClient.zza(new zzka$1$1(this), this.val$a);
    }
}
