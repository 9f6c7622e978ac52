package com.drarilia.dialog;

public final class UrlInputDialog {

    /**
     * Called by UrlInputDialog$1 without a null check, so set it before clicks.
     */
    public UrlListener listener;

    public interface UrlListener {
        void onUrlSelected(String url);
    }
}
