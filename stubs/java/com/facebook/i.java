// Stand-in for Facebook's FacebookException (sign-in service, not rebuilt).
package com.facebook;

public class i extends RuntimeException {
    public i(String message) {
        super(message);
    }
}
