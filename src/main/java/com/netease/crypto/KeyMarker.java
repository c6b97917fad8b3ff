/*
 * Empty marker type taken by RsaCipher.init, which casts it to RsaKey.
 */
package com.netease.crypto;

public interface KeyMarker {
}
