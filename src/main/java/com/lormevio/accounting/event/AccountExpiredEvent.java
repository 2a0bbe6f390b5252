/*
 * An immutable result of a signed server request; receivers treat a failure whose code is -5555 as
 * an expired sign-in.
 */
package com.lormevio.accounting.event;

/**
 * Posted after the server answered a signed request: failed with code -5555 means the sign-in
 * expired.
 */
public class AccountExpiredEvent {
    public final boolean failed;
    public final int code;

    public AccountExpiredEvent(boolean failed, int code) {
        this.failed = failed;
        this.code = code;
    }
}
