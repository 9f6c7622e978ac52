/*
 * Static helpers around downloads: resolving and naming links, building view and share intents,
 * finding removable storage, classifying links, checking the network and sliding views in and out.
 * Apart from the compiled link pattern they keep no fields, reading the app-wide context from
 * MyApplication or the default preferences when needed, so they can be called in any order. The
 * intent builders take their types from getMimeType.
 */
package com.drarilia.grab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.drarilia.application.MyApplication;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadUtils {
    private static final Pattern urlPattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", 42);

    public static String joinPath(String prefix, String suffix) {
        if (suffix.contains("://")) {
            return suffix; // a full link stands as it is
        }
        if (suffix.startsWith("/")) {
            suffix = suffix.substring(1);
        }

        return prefix.endsWith("/") ? prefix + suffix : prefix + "/" + suffix;
    }

    /**
     * Takes the name from Content-Disposition, else from the link's last path segment, then strips
     * one quote at each end. A header of attachment; filename="a.mp4" splits at "=" to "\"a.mp4\""
     * and becomes a.mp4; only the text between the first and second "=" is kept. With no
     * connection the name stays empty.
     */
    public static String getFileName(Uri uri, HttpURLConnection urlConnection) {
        String fileName = "";
        if (urlConnection != null) {
            String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
            if (contentDisposition == null || contentDisposition.indexOf("=") == -1) {
                fileName = uri.getLastPathSegment();
            } else {
                fileName = contentDisposition.split("=")[1];
            }

            if (fileName != null && fileName.endsWith("\"")) {
                fileName = fileName.substring(0, fileName.length() - 1);
            }

            if (fileName != null && fileName.startsWith("\"")) {
                fileName = fileName.substring(1, fileName.length());
            }

            // Links to googlevideo.com without the header are named from the title query value, so
            // "...&title=My%20Clip&x=1" gives "My Clip.mp4"; without title= the current time in
            // milliseconds and .mp4 are appended instead.
            if (TextUtils.isEmpty(contentDisposition) && uri.toString().contains("googlevideo.com")) {
                String name = uri.toString();
                int nameIndex = name.indexOf("title=");
                if (nameIndex > 0) {
                    int endIndex = name.indexOf('&', nameIndex);
                    if (endIndex == -1) {
                        endIndex = name.length();
                    }

                    fileName = name.substring(nameIndex + 6, endIndex);

                    try {
                        fileName = URLDecoder.decode(fileName, "UTF-8");
                        if (!fileName.endsWith(".mp4")) {
                            fileName = fileName + ".mp4";
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    fileName = fileName + System.currentTimeMillis() + ".mp4";
                }
            }
        }

        // Every result passes through stripPath, so a header value such as "../../x" is reduced to
        // "x".
        return stripPath(fileName);
    }

    // Keeps only the last path component of a file name
    private static String stripPath(String name) {
        if (name == null) {
            return null;
        }

        // Both slash kinds count as separators: "a/b\\c.txt" keeps "c.txt". A bare "." or ".." is
        // emptied so it does not stand for a folder.
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (separator >= 0) {
            name = name.substring(separator + 1);
        }

        if (".".equals(name) || "..".equals(name)) {
            name = "";
        }

        return name;
    }

    public static Intent createViewIntent(Uri file, String title) {
        File newFile = new File(file.getPath());
        Intent intent = new Intent("android.intent.action.VIEW");
        String webType = getMimeType(newFile.getName());
        if (webType != null) {
            intent.setDataAndType(file, webType);
        } else if (newFile.isDirectory()) {
            intent.setDataAndType(file, "resource/folder");
        } else {
            intent.setDataAndType(file, "*/*");
        }

        intent.addFlags(268435456);
        intent.addFlags(1);
        Intent.createChooser(intent, title);
        return intent;
    }

    /**
     * Joins each distinct known MIME type of the files with "|": a.jpg, b.png, c.jpg give
     * "image/jpeg|image/png". Unknown types are skipped, and a type already contained in the
     * joined text is not added again.
     */
    public static Intent createShareIntent(ArrayList<Uri> uris, String title) {
        Intent shareIntent = new Intent();
        shareIntent.setAction("android.intent.action.SEND_MULTIPLE");
        shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);

        String mimeType = "";
        int pos = 0;

        for (Uri uri : uris) {
            String type = getMimeType((new File(uri.getPath())).getName());
            if (type == null || (pos > 0 && mimeType.contains(type))) {
                type = "";
            } else if (pos > 0) {
                type = "|" + type;
            }

            mimeType = mimeType.concat(type);
            ++pos;
        }

        if (mimeType != "") {
            shareIntent.setType(mimeType);
        } else {
            for (Uri uri : uris) {
                if ((new File(uri.getPath())).isDirectory()) {
                    shareIntent.setType("resource/folder");
                } else {
                    shareIntent.setType("*/*");
                }
            }
        }

        Intent.createChooser(shareIntent, title);
        return shareIntent;
    }

    public static String getMimeType(String name) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        // The text after the last dot overrides MimeTypeMap's own extraction, so "clip.v1.mp4"
        // looks up "mp4"; an extension the platform map does not know gives null.
        if (!TextUtils.isEmpty(name) && name.lastIndexOf(".") != -1) {
            extension = name.substring(name.lastIndexOf(".") + 1);
        }

        String type = null;
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    public static String getAppVersion(Context context) {
        String version = "1.1.0";

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * A random id made on first use and kept in the default preferences.
     */
    public static String getUserId(Context context) {
        // The first call stores a random UUID with apply(); later calls read it back, so the id
        // stays fixed until the preferences are cleared.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).apply();
        }
        return userId;
    }

    /**
     * Collects removable volume roots: first from the app's external files folders, then, if none
     * were kept, from mount output, and finally keeps only paths of the expected shape. The
     * returned array may be empty.
     */
    public static String[] getStorageRoots(Context context) {
        List<String> roots = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 19) {
            for (File file : context.getExternalFilesDirs(null)) {
                if (file != null && file.getPath() != null) {
                    // Cutting at "/Android" turns "/storage/1A2B-3C4D/Android/data/pkg/files" into
                    // "/storage/1A2B-3C4D". Lollipop and later keep only removable volumes; older
                    // versions keep any volume whose state is mounted.
                    String path = file.getPath().split("/Android")[0];
                    boolean addPath;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        addPath = Environment.isExternalStorageRemovable(file);
                    } else {
                        addPath = "mounted".equals(EnvironmentCompat.getStorageState(file));
                    }

                    if (addPath) {
                        roots.add(path);
                    }
                }
            }
        }

        // Fallback: runs mount through a shell, keeps lines naming vold block devices, and takes
        // the third space-separated field of each line as the mount point.
        if (roots.isEmpty()) {
            String reg = "";

            try {
                Process cat = (new ProcessBuilder()).command(new String[]{"sh", "-c", "mount | grep /dev/block/vold"}).redirectErrorStream(true).start();
                cat.waitFor();
                InputStream inputstream = cat.getInputStream();

                byte[] buff = new byte[1024];
                for(int count; (count = inputstream.read(buff)) != -1; reg = reg + new String(buff, 0, count)) {
                }

                inputstream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!reg.trim().isEmpty()) {
                for (String str : reg.split("\n")) {
                    roots.add(str.split(" ")[2]);
                }
            }
        }

        int i;
        // From Marshmallow on, only paths ending in a hex volume id like "1a2b-3c4d" stay; earlier
        // versions keep paths containing "ext" or "sdcard". Stepping i back after a removal
        // rechecks the element that shifted into that slot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(i = 0; i < roots.size(); ++i) {
                if (!roots.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    roots.remove(i);
                    --i;
                }
            }
        } else {
            for(i = 0; i < roots.size(); ++i) {
                if (!roots.get(i).toLowerCase().contains("ext") && !roots.get(i).toLowerCase().contains("sdcard")) {
                    roots.remove(i);
                    --i;
                }
            }
        }

        String[] result = new String[roots.size()];

        for(i = 0; i < roots.size(); ++i) {
            result[i] = roots.get(i);
        }

        return result;
    }

    /**
     * Adds the time in milliseconds so the name differs from an existing file: "song.mp3" becomes
     * "song-<millis>.mp3", while "notes" or ".hidden", whose dot is missing or at index 0, get
     * "_<millis>" at the end.
     */
    public static String makeUniqueName(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            String nameExt = fileName.substring(0, dotIndex) + "-" + System.currentTimeMillis() + fileName.substring(dotIndex);
            return nameExt;
        } else {
            return fileName + "_" + System.currentTimeMillis();
        }
    }

    /**
     * Keeps the last match, so text with two links yields the second; no match yields an empty
     * string.
     */
    public static String extractUrl(String input) {
        String url = "";
        Matcher m = urlPattern.matcher(input);

        while(m.find()) {
            url = m.group();
        }

        return url;
    }

    /**
     * Returns -1 for null or invalid links, 1 for other valid ones, then 2, 3 or 4 by host or by a
     * last segment ending in .m3u8; the checks run in that order, so the first that fits wins.
     */
    public static int getUrlType(String url) {
        int type = -1;
        if(url != null && URLUtil.isValidUrl(url)) {
            type = 1;
            Uri uri = Uri.parse(url);
            if(uri.getHost().contains("youtu")) {
                type = 2;
            } else if("www.vimeo.com".equals(uri.getHost())) {
                type = 3;
            } else if(uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".m3u8")) {
                type = 4;
            }
        }

        return type;
    }

    /**
     * A visible view slides right by twice its width over 500 ms; fill-after holds it there until
     * the listener sets it GONE, after which it stops taking space.
     */
    public static void slideOut(final View view) {
        if(view.getVisibility() == View.VISIBLE) {
            TranslateAnimation slide = new TranslateAnimation(0.0F, (float)(view.getWidth() * 2), 0.0F, 0.0F);
            slide.setDuration(500L);
            slide.setFillAfter(true);
            view.startAnimation(slide);
            slide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationStart(Animation animation) {

                }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {

                }
            });
        }

    }

    // Slides the view in and makes it visible
    public static void slideIn(View view) {
        // Only a hidden view moves: it starts 1000 pixels to the right and reaches its place in
        // 500 ms once shown.
        if(view.getVisibility() != View.VISIBLE) {
            TranslateAnimation slide;

            slide = new TranslateAnimation(1000.0F, 0.0F, 0.0F, 0.0F);

            slide.setDuration(500L);
            view.setAnimation(slide);
            view.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Uses the last dot anywhere in the string: "a/seg.ts" gives "ts", "seg.ts?x=1" gives
     * "ts?x=1", and a dot at index 0 or at the very end gives an empty string.
     */
    public static String getExtension(String url) {
        String ext = "";
        int i = url.lastIndexOf(".");
        if(i > 0 && i < url.length() - 1) {
            ext = url.substring(i + 1);
        }

        return ext;
    }

    // Get is network is available
    public static boolean isNetworkAvailable() {
        boolean val;
        try {
            ConnectivityManager manager = (ConnectivityManager)MyApplication.getAppContext().getSystemService("connectivity");
            NetworkInfo info = manager.getActiveNetworkInfo();
            if(info != null) {
                return info.isConnected();
            }

            val = false;
        } catch (Exception e) {
            e.printStackTrace();
            val = false;
        }

        return val;
    }

    // Get is string a url
    public static boolean isUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches() || Patterns.WEB_URL.matcher("http://" + url).matches() || URLUtil.isValidUrl(url);
    }

    // Get is wifi connected
    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager)MyApplication.getAppContext().getSystemService("connectivity");
        NetworkInfo wifi = manager.getNetworkInfo(1);
        return wifi.isConnected();
    }
}
