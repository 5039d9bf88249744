/*
 * Stand-in for the Millennial Media Android SDK, which is an ad service: no ad network is reachable
 * here.
 */
package com.millennialmedia.android;

public class MMException extends Exception {

    public MMException(String message) {
        super(message);
    }
}
