/* Stand-in for the Play services object wrapper (not served here): ObjectWrapper.wrap(object) wraps the object. */
package com.google.android.gms.dynamic;

public final class ObjectWrapper {
    public final Object wrapped;

    private ObjectWrapper(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static ObjectWrapper wrap(Object object) {
        return new ObjectWrapper(object);
    }
}
