/* Stand-in for the Firebase database path (not served here): ge.a() is the root, child(name) a path below. */
package com.google.android.gms.internal;

public final class ge {
    public final String path;

    private ge(String path) {
        this.path = path;
    }

    public static ge a() {
        return new ge("");
    }

    public ge child(String name) {
        return new ge(path + "/" + name);
    }
}
