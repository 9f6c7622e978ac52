/*
 * Fetches an M3U8 playlist on a background thread, parses it leniently, and turns it into a list
 * of absolute segment links delivered to a PlaylistCallback through the handler. A master playlist
 * is narrowed to one variant, at once when a stream's height equals quality or else through a
 * quality dialog, and that variant is read by calling loadPlaylist again on a new thread.
 * Construct the loader on a thread with a Looper, normally the main one, because the handler binds
 * there and both the dialog and the callback are posted through it.
 */
package com.drarilia.grab;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarilia.callback.PlaylistCallback;
import com.drarilia.dda.R;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Downloads M3U playlist file and provide callback */

public final class PlaylistLoader {
    final Handler handler; // For invoking UI elements on main thread

    /**
     * Height in pixels to pick without asking; it stays 0 with the three-argument constructor and
     * is set to the picked height after a dialog choice, so the callback reports it.
     */
    int quality; // Selected quality
    final String url; // Playlist url
    QualityAdapter adapter; // List adapter for quality list
    final PlaylistCallback listener; // Callback to notify about parsed playlist
    final Context context; // Context

    // Returns scheme, host and port for absolute paths, otherwise the url without its last path segment
    static String getBaseUrl(String url, boolean absolutePath) {
        Uri uri = Uri.parse(url);
        if (absolutePath) {
            url = uri.getScheme() + "://" + uri.getEncodedAuthority();
        } else if (uri.getLastPathSegment() != null) {
            // The encoded path is searched, since the last segment comes back decoded.
            url = url.substring(0, url.indexOf(uri.getEncodedPath()) + uri.getEncodedPath().lastIndexOf('/') + 1);
        }
        return url;
    }

    public PlaylistLoader(Context context, String url, PlaylistCallback listener) {
        this.context = context;
        this.listener = listener;
        // One adapter serves the loader for its whole life and is cleared before each refill, so a
        // later master playlist replaces the earlier choices.
        this.adapter = new QualityAdapter(this.context);
        this.url = url;
        this.handler = new Handler();
    }

    public PlaylistLoader(Context context, String url, PlaylistCallback listener, int quality) {
        this(context, url, listener);
        this.quality = quality;
    }

    /**
     * Starts from the constructor's link, which later also names the output file.
     */
    public final void load() {
        this.loadPlaylist(this.url);
    }

    // Starts new thread and downloads playlist
    public final void loadPlaylist(final String playlistUrl) {
        (new Thread() {
            @Override
            public final void run() {
                try {
                    // Reading and parsing run off the main thread; the stream is closed even when
                    // parsing throws.
                    InputStream is = (new URL(playlistUrl)).openStream();
                    final Playlist playlist;
                    try {
                        playlist = (new PlaylistParser(is, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT)).parse();
                    } finally {
                        is.close();
                    }

                    // Master playlist: variants with stream info are checked in order, and the
                    // first whose height equals quality is followed straight away, returning so no
                    // dialog is shown. Variants without stream info are left out.
                    if (playlist.hasMasterPlaylist()) {
                        List data = playlist.getMasterPlaylist().getPlaylists();
                        final ArrayList list = new ArrayList();
                        Iterator iterator = data.iterator();

                        while(iterator.hasNext()) {
                            PlaylistData item = (PlaylistData)iterator.next();
                            if(item.hasStreamInfo()) {
                                if(item.getStreamInfo().getResolution().height == PlaylistLoader.this.quality) {
                                    // Paths starting with / resolve against scheme and host,
                                    // others against the folder of the playlist being read.
                                    PlaylistLoader.this.loadPlaylist(DownloadUtils.joinPath(getBaseUrl(playlistUrl, item.getUri().startsWith("/")), item.getUri()));
                                    return;
                                }

                                list.add(item);
                            }
                        }

                        // With no match, the collected variants are offered in a dialog built on
                        // the handler's thread, where views must be touched; an empty list shows
                        // nothing and reports nothing.
                        if(list.size() > 0) {
                            PlaylistLoader.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    PlaylistLoader.this.adapter.clear();
                                    PlaylistLoader.this.adapter.addAll(list);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(PlaylistLoader.this.context);
                                    View customView = LayoutInflater.from(PlaylistLoader.this.context).inflate(R.layout.custom_grab_layout, null);
                                    ListView gridView = (ListView) customView.findViewById(R.id.grab_list);
                                    gridView.setAdapter(PlaylistLoader.this.adapter);

                                    builder.setView(customView);
                                    builder.setTitle("Choose quality");
                                    final AlertDialog dialog = builder.create();
                                    dialog.show();
                                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Picking a row closes the dialog, records its height
                                            // as quality and loads that variant, resolved by the
                                            // same base rules as the automatic path.
                                            dialog.dismiss();
                                            PlaylistData item = PlaylistLoader.this.adapter.getItem(position);

                                            DownloadUtils.joinPath(getBaseUrl(playlistUrl, item.getUri().startsWith("/")), item.getUri());
                                            PlaylistLoader.this.quality = item.getStreamInfo().getResolution().height;

                                            PlaylistLoader.this.loadPlaylist(DownloadUtils.joinPath(getBaseUrl(playlistUrl, item.getUri().startsWith("/")), item.getUri()));
                                        }
                                    });
                                }
                            });
                        }

                    } else if(playlist.hasMediaPlaylist()) {
                        MediaPlaylist mediaPlaylist = playlist.getMediaPlaylist();
                        final ArrayList list = new ArrayList();
                        if(!mediaPlaylist.getTracks().isEmpty()) {
                            Iterator iterator = mediaPlaylist.getTracks().iterator();

                            while(iterator.hasNext()) {
                                TrackData track = (TrackData)iterator.next();

                                DownloadUtils.joinPath(getBaseUrl(playlistUrl, track.getUri().startsWith("/")), track.getUri());

                                list.add(DownloadUtils.joinPath(getBaseUrl(playlistUrl, track.getUri().startsWith("/")), track.getUri()));
                            }

                            // A playlist with no tracks, or a loader with no listener, ends
                            // without a callback.
                            if(PlaylistLoader.this.listener != null) {
                                PlaylistLoader.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if(list.size() > 0) {
                                            // The name comes from the constructor's link, not the
                                            // variant just read, with its extension swapped for
                                            // the first segment's: "show.m3u8" with "seg0.ts"
                                            // gives "show.ts".
                                            String extension = Uri.parse(PlaylistLoader.this.url).getLastPathSegment();
                                            extension = extension.substring(0, extension.lastIndexOf("."));
                                            PlaylistLoader.this.listener.onPlaylistParsed(extension + "." + DownloadUtils.getExtension((String)list.get(0)), PlaylistLoader.this.url, list, PlaylistLoader.this.quality);
                                        }

                                    }
                                });
                            }
                        }
                    } else if(PlaylistLoader.this.listener != null) {
                        PlaylistLoader.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                            }
                        });
                    }

                } catch (Exception e) {
                    // Network and parse failures are printed and end this thread without invoking
                    // the callback.
                    e.printStackTrace();
                    if(PlaylistLoader.this.listener != null) {
                        PlaylistLoader.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                            }
                        });
                    }

                }
            }
        }).start();
    }

    /**
     * Lists master-playlist variants for the dialog; it passes 0 as the layout because getView
     * inflates the platform's one-line item itself.
     */
    final class QualityAdapter extends ArrayAdapter<PlaylistData> {
        public QualityAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            // Recycled rows keep their TextView in the tag, so the lookup by id happens only when
            // a row is first inflated.
            if(convertView == null) {
                convertView = LayoutInflater.from(this.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                tv = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }

            // Each row shows the variant's height, so 720 reads "720p".
            tv.setText(this.getItem(position).getStreamInfo().getResolution().height + "p");
            return convertView;
        }
    }
}
