/*
 * Collects a link, a name and a target folder for one download, then passes them to
 * DownloadService. onCreate fills the fields from shared text when the launching intent carries
 * EXTRA_TEXT. Otherwise it fills them from the MainActivity.items row at the static position, and
 * it always resets the folder state. The folder screen reports back through the local
 * "editor-path" broadcast, whose extras land in docFullPath and docCatsFlag before the label is
 * redrawn. Every click first copies the trimmed fields into the public static strings, which stay
 * readable until onDestroy clears them.
 */
package com.drarilia.dda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarilia.db.DownloadDatabase;
import com.drarilia.dda.core.AppStat;
import com.drarilia.download.DownloadEntry;
import com.drarilia.services.DownloadService;

import java.util.ArrayList;

/**
 * Adds or edits a job: its link, its name, its folder through APath and its host settings through
 * ASite. OK hands it to DownloadService.
 */
public class AEditor extends AppCompatActivity implements View.OnClickListener {
    /** A job being edited. */
    public static final class Doc {
        public String path = "";
        public String name = "";
        public int volumeIndex = -1;
        public String catsFlag = "";
        /**
         * Holds the folder, a slash and the name, or an empty string when the job has no folder,
         * as onCreate builds it.
         */
        public String fullPath = "";
    }

    public static boolean active;
    /**
     * Index into MainActivity.items of the job to edit. A value of -1, or any index outside the
     * list, opens an empty form. onDestroy resets it, so a caller must set it before each start.
     */
    public static int position = -1;
    public static long listHash;
    public static Doc openDoc;
    public static String editorPath, editorName, docPath, docName;
    /**
     * An empty docFullPath makes showFolder display Pref.downloadDir instead.
     */
    public static String docCatsFlag = "", docFullPath = "";
    public static int docVolumeIndex = -1;

    private EditText linkEdit, nameEdit;
    private TextView folderText;

    private final BroadcastReceiver pathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a path keeps the current folder but still redraws the label. A
            // missing text extra stores an empty flag.
            if (intent.getStringExtra("path") != null) {
                docFullPath = intent.getStringExtra("path");
                docCatsFlag = intent.getStringExtra("text") == null ? "" : intent.getStringExtra("text");
            }
            showFolder();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init loads Pref when needed, so it must run before getThemeId reads Pref.theme. setTheme
        // must come before super.onCreate for the theme to reach the inflated views.
        AppHelper.init(getApplicationContext());
        setTheme(AppHelper.getThemeId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        active = true;
        linkEdit = (EditText) findViewById(R.id.editor_link);
        nameEdit = (EditText) findViewById(R.id.editor_name);
        folderText = (TextView) findViewById(R.id.editor_path);
        // Static state outlives the screen, so the folder left by an earlier editor is cleared
        // here.
        openDoc = null;
        docFullPath = "";
        docCatsFlag = "";
        docVolumeIndex = -1;
        // Shared text wins over position. In that case openDoc stays null and OK never renames a
        // stored row.
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            linkEdit.setText(text);
        } else if (position >= 0 && MainActivity.items != null && position < MainActivity.items.size()) {
            AppStat job = MainActivity.items.get(position);
            openDoc = new Doc();
            openDoc.path = job.uri;
            openDoc.name = job.name;
            // Example: path /sdcard/Download and name a.zip give /sdcard/Download/a.zip.
            openDoc.fullPath = job.path.length() == 0 ? "" : job.path + "/" + job.name;
            linkEdit.setText(job.uri);
            nameEdit.setText(job.name);
        }
        folderText.setOnClickListener(this);
        findViewById(R.id.editor_site).setOnClickListener(this);
        findViewById(R.id.editor_okay).setOnClickListener(this);
        findViewById(R.id.editor_canc).setOnClickListener(this);
        AppHelper.registerReceiver(pathReceiver, new IntentFilter("editor-path"));
        showFolder();
    }

    @Override
    protected void onDestroy() {
        AppHelper.unregisterReceiver(pathReceiver);
        active = false;
        position = -1;
        docPath = docName = editorPath = editorName = null;
        super.onDestroy();
    }

    private void keepFields() {
        docPath = editorPath = linkEdit.getText().toString().trim();
        docName = editorName = nameEdit.getText().toString().trim();
    }

    private void showFolder() {
        folderText.setText(docFullPath.length() != 0 ? AppHelper.resolveCatsPath(false, docFullPath) : Pref.downloadDir);
    }

    @Override
    public void onClick(View view) {
        // Runs before the switch so that every branch, including the link check on OK, sees the
        // current text.
        keepFields();
        switch (view.getId()) {
            case R.id.editor_path:
                APath.cardMode = false;
                APath.editorMode = true;
                APath.currentPath = "";
                AppHelper.startActivity(new Intent(this, APath.class));
                break;
            case R.id.editor_site:
                AppHelper.startActivity(new Intent(this, ASite.class));
                break;
            case R.id.editor_okay:
                if (!com.drarilia.grab.DownloadUtils.isUrl(docPath)) {
                    AppHelper.toast(R.string.s063);
                    return;
                }
                // An edited job takes its new name as the downloads list's rename gives it.
                DownloadDatabase database = new DownloadDatabase(this);
                DownloadEntry row = database.findDownloadByUrl(docPath);
                // A rename happens only for an edit (openDoc set) that has a stored row for the
                // same link and a non-empty name. An empty name leaves the stored name as it is.
                if (openDoc != null && row != null && docName.length() > 0) {
                    database.updateDownloadName(row.id, docName);
                }
                ArrayList<String> urls = new ArrayList<>();
                urls.add(docPath);
                // The directory is the label's text, so it is either the chosen folder or
                // Pref.downloadDir. override_name is true exactly when the name is empty.
                startService(new Intent(this, DownloadService.class)
                        .putStringArrayListExtra("URL_KEYS", urls)
                        .putExtra("RAW_URL_KEY", docPath)
                        .putExtra("FILE_NAME_KEY", docName)
                        .putExtra("DIRECTORY_KEY", folderText.getText().toString())
                        .putExtra("override_name", docName.length() == 0));
                finish();
                break;
            // The cancel button, and any other id, closes the screen without saving.
            default:
                finish();
                break;
        }
    }
}
