package com.drarilia.event;

/**
 * Posted from saveDownload after a row is saved; enabled is always true.
 */
public class Options {
    public final boolean enabled;

    public Options() {
        this.enabled = true;
    }
}
