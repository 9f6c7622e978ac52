package com.drarilia.callback;

import java.util.List;

/** Callback to notify that playlist parsed */

public interface PlaylistCallback {
    /**
     * Receives the output file name, source url, segment urls and chosen quality.
     */
    void onPlaylistParsed(String fileName, String url, List<String> urls, int quality);
}
