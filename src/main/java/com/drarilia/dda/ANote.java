/*
 * An activity with two dialog modes, chosen by its launch intent. A "name" extra shows a one-time
 * note with a single button; for two of the note names that button also opens a system settings
 * screen before the activity closes. With no name, an in-range "pos" extra lists every activity
 * that accepts ACTION_SEND for any type, and tapping a row sends that Jobs entry's URI to it. Both
 * modes first initialise AppHelper and apply its theme, and a failure there or while inflating the
 * layout just finishes the activity.
 */
package com.drarilia.dda;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drarilia.dda.core.AppStat;
import com.drarilia.dda.core.Jobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ANote extends AppCompatActivity {

    // Cleared once a note has been shown, so at most one note is opened per process.
    private static boolean enabled = true;
    /**
     * Nothing happens unless the static flag is still set and AppHelper reports the note as due.
     * Both are cleared before the launch, so later calls with this name or any other name are
     * ignored.
     */
    public static void showNoteByName(final String which) {
        if (enabled && AppHelper.shouldShowNote(which)) {
            enabled = false;
            AppHelper.setShowNote(which, false);
            AppHelper.startActivity(new Intent(AppHelper.context, ANote.class).putExtra("name", which));
        }
    }

    /**
     * The position indexes into Jobs. onCreate checks it against Jobs.size() and finishes on
     * anything out of range.
     */
    public static void showItemAt(final int pos) {
        AppHelper.startActivity(new Intent(AppHelper.context, ANote.class).putExtra("pos", pos));
    }
    @Override
    public void onCreate(final Bundle state) {
        // The theme is set before super.onCreate so the inflated dialog picks it up. The catch
        // still calls super.onCreate before finishing, because an Activity that skips it throws
        // SuperNotCalledException.
        try {
            AppHelper.init(getApplicationContext());
            setTheme(AppHelper.getThemeId());
        } catch (final Throwable e) {
            super.onCreate(state);
            finish();
            return;
        }

        super.onCreate(state);
        final Intent show = getIntent();
        if (show == null) {
            finish();
        } else {
            final String name = show.getStringExtra("name");
            // The default of -1 means a missing "pos" extra fails the range check below.
            final int at = show.getIntExtra("pos", -1);
            // Without a note name, a valid position opens the share chooser for that job.
            if (name == null && at >= 0 && at < Jobs.size()) {
                final AppStat appstat = Jobs.get(at);
                try {
                    setContentView(R.layout.activity_dialog);
                } catch (final Throwable e) {
                    finish();
                    return;
                }
                ((TextView) findViewById(R.id.dialog_title)).setText(R.string.s110);
                ((RelativeLayout) findViewById(R.id.dialog_butts)).setVisibility(View.GONE);
                // Rows are built in the same order as this list, so the row position passed to
                // onItemClick indexes straight into it.
                final ArrayList<ShareItem> names = new ArrayList();
                try {
                    final PackageManager manager = AppHelper.context.getPackageManager();
                    final Intent send = new Intent(Intent.ACTION_SEND).setType("*/*");
                    final List<ResolveInfo> items = manager.queryIntentActivities(send, 0);
                    ShareItem item;
                    for (final ResolveInfo copy : items) {
                        item = new ShareItem();
                        item.icon = copy.loadIcon(manager);
                        item.label = copy.loadLabel(manager);
                        item.packageName = copy.activityInfo.packageName;
                        item.className = copy.activityInfo.name;
                        names.add(item);
                    }
                } catch (final Throwable e) {}
                ArrayList<HashMap<String, Object>> faces = new ArrayList(names.size());
                HashMap<String, Object> face = new HashMap();
                for (final ShareItem get : names) {
                    face = new HashMap<>();
                    // The "name" key holds the icon and "path" holds the label. The from/to arrays
                    // route them to share_image and share_label. ShareViewBinder is needed because
                    // SimpleAdapter's default ImageView binding only handles resource ids and
                    // strings, not a Drawable.
                    face.put("name", get.icon);
                    face.put("path", get.label);
                    faces.add(face);
                }
                SimpleAdapter adapter = new SimpleAdapter(this, faces,
                        R.layout.item_share, new String[]{"name", "path"},
                        new int[]{R.id.share_image, R.id.share_label});

                adapter.setViewBinder(new ShareViewBinder());
                final ListView view = (ListView) findViewById(R.id.dialog_list);
                view.setVisibility(View.VISIBLE);
                AppHelper.styleListView(view);
                AppHelper.setSpacing(view, 0, 0, 0, R.dimen.dialog_norm);
                view.setAdapter(adapter);
                view.setDividerHeight(0);
                view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view,
                                            final int pos, final long ID) {
                        final ShareItem share = names.get(pos);
                        final ArrayList<Uri> link = new ArrayList();
                        // The local copy is preferred when it is non-empty. For example, a
                        // localUri of "" falls back to the remote uri.
                        link.add(Uri.parse(appstat.localUri.length() != 0 ? appstat.localUri : appstat.uri));
                        try {
                            // setClassName targets exactly the tapped activity, so no system
                            // chooser appears. If the launch throws, a toast is shown, and the
                            // dialog finishes in both cases.
                            AppHelper.startActivity(new Intent(Intent.ACTION_SEND).setType("*/*")
                                    .setClassName(share.packageName, share.className)
                                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, link));
                        } catch (final Throwable e) { AppHelper.toast(R.string.s063); }
                        finish();
                    }
                });
            } else if (name != null && name.length() != 0) {
                try {
                    setContentView(R.layout.activity_dialog);
                    // The note can only be dismissed with its button, not by touching outside the
                    // dialog.
                    setFinishOnTouchOutside(false);
                } catch (final Throwable e) {
                    finish();
                    return;
                }
                // desc stays 0 for any name the switch does not list, and the check below then
                // finishes at once. showNoteByName has already marked such a note as shown by that
                // point.
                int desc = 0;

                switch (name) {
                    case "NOTE_KITKATE":
                        desc = R.string.s394;
                        break;

                    case "NOTE_POWERMD":
                        desc = R.string.s660;
                        break;

                    case "NOTE_BATTERY":
                        desc = R.string.s661;
                        break;

                    case "NOTE_SMARTDL":
                        desc = R.string.s393;
                        break;

                    case "NOTE_BIGSIZE":
                        desc = R.string.s391;
                        break;

                    case "NOTE_BADLINK":
                        desc = R.string.s392;
                        break;
                }
                if (desc == 0) { finish(); } else {
                    final TextView view = (TextView) findViewById(R.id.dialog_title);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                    view.setText(R.string.s390);
                    final TextView txt = (TextView) findViewById(R.id.dialog_mess);
                    txt.setVisibility(View.VISIBLE);
                    txt.setText(desc);
                    ((Button) findViewById(R.id.dialog_canc)).setVisibility(View.GONE);
                    // The cancel button is hidden, so this single button is the only way to leave
                    // the note.
                    final Button butt = (Button) findViewById(R.id.dialog_okay);
                    AppHelper.setButtonText(butt, R.string.s018);
                    AppHelper.styleButton(butt, true);
                    butt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Only NOTE_POWERMD and NOTE_BATTERY open a system settings screen.
                            // NOTE_SMARTDL and the remaining notes just close.
                            switch (name) {
                                case "NOTE_SMARTDL":
                                    break;

                                case "NOTE_POWERMD":
                                    AppHelper.startActivity(new Intent("android.settings."
                                            + "BATTERY_SAVER_SETTINGS"));
                                    break;

                                case "NOTE_BATTERY":
                                    AppHelper.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                                    break;
                            }
                            // The Handler binds to the main thread's looper, so finish runs there
                            // about 50 ms after the click, once any settings intent has been
                            // handed off.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 50L);
                        }
                    });
                }
            } else {
                finish();
            }
        }
    }
    /**
     * One resolved share target. packageName and className together name the exact activity that
     * onItemClick launches, and label and icon are only for display.
     */
    private final class ShareItem {
        public String packageName;
        public String className;
        public CharSequence label;
        public Drawable icon;
    }
    private final class ShareViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public final boolean setViewValue(final View view, final Object value, final String text) {
            switch (view.getId()) {
                case R.id.share_image:
                    ((ImageView) view).setImageDrawable((Drawable) value);
                    return true;

                case R.id.share_label:
                    ((TextView) view).setText((CharSequence) value);
                    return true;
            }

            return false;
        }
    }
}
