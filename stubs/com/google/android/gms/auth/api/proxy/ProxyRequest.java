// Bare stand-in type, so that zzka$1.java compiles: play-services-auth's proxy request, which no
// registry serves.
package com.google.android.gms.auth.api.proxy;

/**
 * Has no members here; the library's ProxyRequest carries a URL, HTTP method, headers and body.
 */
public class ProxyRequest {
}
