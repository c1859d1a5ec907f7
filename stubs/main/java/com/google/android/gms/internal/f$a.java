// Stands in for com.google.android.gms.internal.f$a, an obfuscated internal interface of an older Google Play services
// build (no served play-services jar holds it). Only the method f$h and f$m implement.
package com.google.android.gms.internal;

/** One processing step over an f. */
interface f$a {
    void a(byte[] input, byte[] key);
}
