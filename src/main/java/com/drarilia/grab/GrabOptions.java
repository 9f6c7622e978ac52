package com.drarilia.grab;

/** Options for grab service */

public final class GrabOptions {
    /**
     * Plain mutable holder; label starts empty and selected starts false.
     */
    public boolean enabled; // Is options enabled
    public String label = ""; // Label text for options
    public boolean selected = false; // Is selected
}
