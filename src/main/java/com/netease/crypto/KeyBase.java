/*
 * Common base for keys; it makes every subclass a KeyMarker.
 */
package com.netease.crypto;

public class KeyBase implements KeyMarker {
    private boolean ready = false;
}
