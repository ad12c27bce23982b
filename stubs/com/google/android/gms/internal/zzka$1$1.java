// Bare stand-in type, so that zzka$1.java compiles: the proxy call's callback of play-services-auth,
// which no registry serves.
package com.google.android.gms.internal;

class zzka$1$1 {
    zzka$1$1(zzka$1 call) {
    }
}
