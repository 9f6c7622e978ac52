/*
 * A notice without payload that saveDownload posts; enabled is always true.
 */
package com.drarilia.event;

public class DownloadsChangedEvent {
    public final boolean enabled;

    public DownloadsChangedEvent() {
        this.enabled = true;
    }
}
