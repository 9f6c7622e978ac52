package com.drarilia.dda.data;

import com.drarilia.dda.core.PathSync;

/**
 * One remembered folder of a list (type 2: recent download folders). Making one adds it to the
 * list and keeps it.
 */
public class PathEntry {
    public final int type;
    public final String path;
    public final String name;

    public PathEntry(int type, String path, String name) {
        this.type = type;
        this.path = path;
        this.name = name;
        PathStore.add(this);
        PathSync.save(this);
    }
}
