// Bare stand-in type, so that zzka$1.java compiles: the proxy API of play-services-auth, which no
// registry serves.
package com.google.android.gms.internal;

class zzka {
}
