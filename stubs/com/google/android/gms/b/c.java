/* Stand-in for the Play services object wrapper (not served here): c.a(object) wraps the object. */
package com.google.android.gms.b;

public final class c {
    public final Object wrapped;

    private c(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static c a(Object object) {
        return new c(object);
    }
}
