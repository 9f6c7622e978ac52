/* Stand-in for the Firebase database path (not served here): Path.getEmptyPath() is the root, child(name) a path below. */
package com.google.firebase.database.core;

public final class Path {
    public final String path;

    private Path(String path) {
        this.path = path;
    }

    public static Path getEmptyPath() {
        return new Path("");
    }

    public Path child(String name) {
        return new Path(path + "/" + name);
    }
}
