/*
 * Shows the download records from the local database as a list, newest first, and lets the user
 * open, resume, pause, share, delete or rename them. Every reload goes through LoadCursorTask,
 * which queries contents_table off the main thread and hands the cursor to the adapter; onStart,
 * start(), the change event and the delete and rename actions all start one. Row values are read
 * through getDownloadEntryFromCursor, and the adapter's selection set drives the multi-select
 * action mode. The event subscription is added in onStart or start() and dropped in onStop or
 * stop(), and onStop also closes the adapter's cursor, which is why each start reloads.
 */
package com.drarilia.fragments;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilia.adapter.DownloadCursorAdapter;
import com.drarilia.application.MyApplication;
import com.drarilia.db.ContentsTable;
import com.drarilia.db.DownloadDatabase;
import com.drarilia.dda.MainActivity;
import com.drarilia.dda.R;
import com.drarilia.dda.Settings;
import com.drarilia.dialog.UrlInputDialog;
import com.drarilia.download.DownloadEntry;
import com.drarilia.event.DownloadsChangedEvent;
import com.drarilia.grab.AppSettings;
import com.drarilia.grab.DownloadUtils;
import com.drarilia.services.DownloadService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class DownloadListFragment extends BaseFragment {
    /**
     * Cursor adapter for the list; it also keeps the multi-select state that the action mode reads
     * through getSelectedIds and clears with removeSelection.
     */
    DownloadCursorAdapter adapter;
    /**
     * Shown while a delete runs and dismissed when the action mode ends; both places check it for
     * null first.
     */
    ProgressDialog progressDialog;
    /**
     * Created in onCreate, before onViewCreated's listeners can run; it serves id lookups,
     * deletes, renames and the list query.
     */
    DownloadDatabase database;
    /**
     * Created in onCreate and used once, to delay the purchase banner decision by 2000 ms.
     */
    private Handler handler;
    ListView downloadList;

    private Toolbar toolbar;

    private ImageView closePurchaseButton;
    private TextView purchaseText;
    private LinearLayout purchaseLayout;

    /**
     * The most recent load; the delete path and the change event cancel it before starting
     * another, so the older task reaches onCancelled instead of installing its cursor.
     */
    LoadCursorTask loadTask;

    /**
     * Reads the row at the cursor's current position into a new DownloadEntry; callers pass the
     * cursor returned by adapter.getItem for the row they want. A null cursor gives back the new
     * entry with nothing copied into it. Only these six columns are read, so fields such as the
     * file URL stay unset.
     */
    private static DownloadEntry getDownloadEntryFromCursor(Cursor cursor) {
        DownloadEntry downloadEntry = new DownloadEntry();
        if (cursor != null) {
            downloadEntry.title = cursor.getString(cursor.getColumnIndex("title"));
            downloadEntry.progress = cursor.getInt(cursor.getColumnIndex("progress"));
            downloadEntry.totalSize = cursor.getInt(cursor.getColumnIndex("total_size"));
            downloadEntry.directory = cursor.getString(cursor.getColumnIndex("destination_directory"));
            downloadEntry.id = cursor.getLong(cursor.getColumnIndex(ContentsTable.ID_COLUMN));
            downloadEntry.state = cursor.getInt(cursor.getColumnIndex("state"));
        }
        return downloadEntry;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout supplies the download list, toolbar and purchase banner views looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.activity_dashboard, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        downloadList = (ListView) findView(R.id.download_list);
        adapter = new DownloadCursorAdapter(getActivity());
        downloadList.setAdapter(adapter);
        // Multiple modal choice makes a long press start the action mode handled by the listener
        // set below, while a plain tap still reaches onItemClick.
        downloadList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap acts on the row's progress and state: a finished download is opened, other
                // rows are restarted or paused according to their state code, and any other state
                // does nothing.
                DownloadEntry downloadEntry = getDownloadEntryFromCursor(
                    (Cursor) adapter.getItem(i));
                // Progress is compared as a whole percentage, so a row at 99 goes on to the state
                // checks instead of being opened.
                if (downloadEntry.progress == 100) {
                    if (!TextUtils.isEmpty(downloadEntry.title)) {
                        // The file path is directory plus title; on Android N and above a
                        // FileProvider content URI with the package name as authority is used,
                        // because plain file URIs may not be passed to other apps there, and
                        // Uri.fromFile is used below N.
                        String path = DownloadUtils.joinPath(downloadEntry.directory,
                            downloadEntry.title);
                        Intent viewIntent = DownloadUtils.createViewIntent(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                FileProvider.getUriForFile(
                                    getActivity(),
                                    getActivity().getPackageName(),
                                    new File(path)
                                ) :
                                Uri.fromFile(new File(path)),
                            "Open via"
                        );
                        // The intent is started only when some app can handle it, so a device
                        // without a matching viewer does nothing instead of throwing
                        // ActivityNotFoundException.
                        if (viewIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(viewIntent);
                        }
                    }
                } else if (downloadEntry.state == 1 ||
                    downloadEntry.state == 3) {
                    // states 1 and 3 start the download again, state 0 asks the service to pause it
                    DownloadEntry entry = database.findDownloadById(downloadEntry.id);
                    ((MainActivity)getActivity()).startDownload(entry.title, entry.fileUrl, entry.quality);
                } else if (downloadEntry.state == 0) {
                    // The service receives the row id under the PAUSE_ID extra.
                    Intent intent = new Intent(getActivity(), DownloadService.class);
                    intent.putExtra("PAUSE_ID", downloadEntry.id);
                    getActivity().startService(intent);
                }
            }
        });
        downloadList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public final void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                    // The list's checked count is read before the adapter toggles its own
                    // selection for position i. With more than one row checked, the rename item is
                    // hidden. With exactly one, the loop walks the adapter's selected ids; each
                    // true entry sets the item's visibility from its state, and the loop stops at
                    // the first entry in state 2, so rename is shown only for such a row.
                    final int checkedCount = downloadList.getCheckedItemCount();
                    adapter.toggleSelection(i);
                    final SparseBooleanArray selectedItems = adapter.getSelectedIds();
                    MenuItem item = actionMode.getMenu().findItem(R.id.rename_file);
                    if (checkedCount > 1) {
                        item.setVisible(false);
                    } else if (checkedCount == 1) {
                        for (int j = 0; j < selectedItems.size(); j++) {
                            if (selectedItems.valueAt(j)) {
                                DownloadEntry downloadEntry = getDownloadEntryFromCursor(
                                    (Cursor) adapter.getItem(selectedItems.keyAt(j)));
                                item.setVisible(downloadEntry.state == 2);
                                if (downloadEntry.state == 2) {
                                    break;
                                }
                            }
                        }
                    }
                    // The action bar title is the checked count, for example "3" with three rows
                    // checked.
                    actionMode.setTitle(String.valueOf(checkedCount));
                }

                @Override
                public final boolean onCreateActionMode(ActionMode actionMode,
                                                        Menu menu) {
                    MenuInflater inflater = actionMode.getMenuInflater();
                    inflater.inflate(R.menu.download_list_menu, menu);
                    // Returning true lets the action mode start with the inflated menu.
                    return true;
                }

                @Override
                public final boolean onPrepareActionMode(ActionMode actionMode,
                                                         Menu menu) {
                    // false reports the menu as unchanged; the rename item's visibility is set
                    // directly in onItemCheckedStateChanged instead.
                    return false;
                }

                @Override
                public final boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
                    boolean returnValue = false;
                    switch (menuItem.getItemId()) {
                        case R.id.share:
                            returnValue = true;
                            SparseBooleanArray checked = adapter.getSelectedIds();
                            ArrayList<Uri> files = new ArrayList<>();
                            // Walks the selection from its last index down and uses only entries
                            // whose value is true.
                            for (int i = checked.size() - 1; i >= 0; i--) {
                                if (checked.valueAt(i)) {
                                    DownloadEntry downloadEntry = getDownloadEntryFromCursor(
                                        (Cursor) adapter.getItem(checked.keyAt(i)));
                                    File file = new File(
                                        downloadEntry.directory + "/" + downloadEntry.title
                                    );
                                    // Rows whose file no longer exists are skipped; if none
                                    // remain, no share intent is built.
                                    if (file.exists()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            files.add(FileProvider.getUriForFile(
                                                getActivity(),
                                                getActivity().getPackageName(),
                                                file
                                            ));
                                        } else {
                                            files.add(Uri.fromFile(file));
                                        }
                                    }
                                }
                            }
                            if (files.size() > 0) {
                                Intent intent = DownloadUtils.createShareIntent(files,
                                    "Share Via");
                                // As with opening, the share chooser starts only when an app can
                                // receive it.
                                if (intent.resolveActivity(
                                    getActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                            }
                            break;
                        case R.id.delete:
                            returnValue = true;
                            SparseBooleanArray checked2 = adapter.getSelectedIds();
                            if (progressDialog != null) {
                                progressDialog.show();
                            }
                            // Every checked row is read from the adapter before the reload below,
                            // so the selected positions still match the current cursor while rows
                            // are deleted.
                            for (int i = checked2.size() - 1; i >= 0; i--) {
                                if (checked2.valueAt(i)) {
                                    Cursor cursor =
                                        (Cursor) adapter.getItem(checked2.keyAt(i));
                                    DownloadEntry downloadEntry =
                                        getDownloadEntryFromCursor(cursor);
                                    File fileDirectory = new File(
                                        downloadEntry.directory
                                    );
                                    // Removes the plain file named by the title and its part
                                    // files such as "clip.mp4__0"; "clip2.mp4" stays for a title
                                    // of "clip". When listFiles returns null (directory missing
                                    // or unreadable), only the database row is removed.
                                    File[] files2 = fileDirectory.listFiles();
                                    if (files2 != null) {
                                        for (File file : files2) {
                                            if (!file.isDirectory()) {
                                                if (file.getName().equals(downloadEntry.title) || file.getName()
                                                    .startsWith(downloadEntry.title + "__")) {
                                                    file.delete();
                                                }
                                            }
                                        }
                                    }
                                    // The database row is removed whether or not any matching file
                                    // was found in the directory.
                                    database.deleteDownload(downloadEntry);
                                }
                            }
                            // One reload follows all deletions; cancelling the older task makes it
                            // close its cursor in onCancelled instead of installing it.
                            if (loadTask != null) {
                                loadTask.cancel(true);
                            }
                            loadTask = new LoadCursorTask();
                            loadTask.execute();
                            // finish runs onDestroyActionMode, which dismisses the progress dialog
                            // and clears the adapter's selection.
                            actionMode.finish();
                            break;
                        case R.id.rename_file:
                            returnValue = true;
                            SparseBooleanArray sparseBooleanArray = adapter.getSelectedIds();
                            // The rename target is the row at the first key in the adapter's
                            // selection.
                            final DownloadEntry downloadEntry =
                                getDownloadEntryFromCursor(
                                    (Cursor) adapter.getItem(sparseBooleanArray.keyAt(0)));
                            final String title = downloadEntry.title;
                            final long id = downloadEntry.id;
                            String path = downloadEntry.directory + "/" + title;
                            final File file = new File(path);
                            if (file.exists()) {

                                // The dialog starts with the file's current name in the text
                                // field.
                                String oldTitle = file.getName();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("Rename File");
                                LayoutInflater inflater = LayoutInflater.from(getContext());
                                final View view = inflater.inflate(R.layout.rename_file_dialog, null);
                                final EditText et = (EditText) view.findViewById(R.id.rename_et);
                                et.setText(oldTitle);
                                builder.setView(view);
                                et.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);

                                // Selects the name before the last dot so typing keeps the
                                // extension: for "clip.final.mp4" the index is 10 and "clip.final"
                                // is selected.
                                int index = oldTitle.lastIndexOf(".");
                                // Without a dot the index is -1, which setSelection would reject,
                                // so the field is left unselected.
                                if (oldTitle.contains(".")) {
                                    et.setSelection(0, index);
                                }

                                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        String newTitle = et.getText().toString();

                                        // An empty name closes the dialog with nothing renamed and
                                        // no reload.
                                        if (newTitle.length() > 0) {
                                            File newFile = new File(
                                                downloadEntry.directory + "/" + newTitle);
                                            // The database name is changed only when the file
                                            // rename succeeds, so the row keeps pointing at an
                                            // existing file; the list is reloaded either way.
                                            if (file.renameTo(newFile)) {
                                                database.updateDownloadName(id, newTitle);
                                            }
                                            loadTask = new LoadCursorTask();
                                            loadTask.execute();
                                        }
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                // Together with the showSoftInput call above, this asks for the
                                // keyboard to be visible when the dialog opens.
                                dialog.getWindow()
                                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                dialog.show();

                            } else {
                                Toast.makeText(getContext(), "File not found!",
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                            // The action mode ends at once in both branches; the rename dialog
                            // stays on screen on its own.
                            actionMode.finish();
                            break;
                        default:
                            break;
                    }
                    // Items not handled above return false.
                    return returnValue;
                }

                @Override
                public final void onDestroyActionMode(ActionMode actionMode) {
                    // Runs on every way the mode ends, including after delete, so the progress
                    // dialog cannot stay up.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    adapter.removeSelection();
                }
            }
        );
        toolbar = (Toolbar) findView(R.id.toolbar);
        // The toolbar is handed to the activity only when the layout contains one.
        if (toolbar != null) {
            ((MainActivity)getActivity()).setToolbar(toolbar);
        }
        purchaseLayout = (LinearLayout) findView(R.id.purchase_LL);
        purchaseText = (TextView) findView(R.id.purchase_TV);
        closePurchaseButton = (ImageView) findView(R.id.close_purchase);

        // Both the banner text here and the ads menu item lead to the activity's showAds.
        purchaseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((MainActivity)getActivity()).showAds();
            }
        });
        closePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                DownloadUtils.slideOut(purchaseLayout);
            }
        });
        // After 2000 ms the banner slides out when the activity is gone or has ads disabled, and
        // slides in otherwise; the null check covers a fragment that was detached during the
        // delay.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if ((MainActivity) getActivity() == null ||
                    ((MainActivity) getActivity()).isAdsDisabled()) {
                    DownloadUtils.slideOut((purchaseLayout));
                } else {
                    DownloadUtils.slideIn((purchaseLayout));
                }
            }
        }, 2000);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // database and handler must exist here because onViewCreated, which runs later, uses both.
        database = new DownloadDatabase(getActivity());
        handler = new Handler();
        setHasOptionsMenu(true);
        // Analytics calls sit in a try so that any failure, such as a missing tracker, only prints
        // a stack trace and leaves the fragment working.
        try {
            Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker();
            tracker.set("&cd", "OnCreate Download list " + AppSettings.getInstance()
                .getDownloadsCount() + " " + AppSettings.getInstance()
                .isGrabEnabled() + " " + AppSettings.getInstance().getDownloadPath());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The check avoids unregistering twice when stop() has already dropped the subscription.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        try {
            // Closes the list's cursor while the fragment is stopped; the catch also covers a null
            // cursor when no load has finished yet.
            adapter.getCursor().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Reloads on every start because onStop closes the adapter's cursor.
        loadTask = new LoadCursorTask();
        loadTask.execute();

        // EventBus throws when a subscriber registers twice, and start() may already have
        // registered this fragment.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        try {
            Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker();
            tracker.set("&cd", "Open DDA screen " + AppSettings.getInstance().getDownloadsCount());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** Called by the pager when the downloads page is shown: reloads the list and listens again. */
    public final void start() {
        // adapter is null until onViewCreated, so a call from the pager before the view exists
        // does nothing.
        if (adapter == null) {
            return;
        }
        loadTask = new LoadCursorTask();
        loadTask.execute();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /** Called by the pager when the browser page is shown: stops listening for changes. */
    public final void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(DownloadsChangedEvent event) {
        // Only events with enabled set reload the list; the running load is cancelled first so its
        // cursor is closed rather than installed.
        if (event.enabled) {
            /** Reload ListView **/
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new LoadCursorTask();
            loadTask.execute();
        }
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The ads item is visible only while the activity reports ads as not disabled.
        menu.findItem(R.id.menu_ads).setVisible(!((MainActivity)getActivity()).isAdsDisabled());
        try {
            Tracker tracker = ((MyApplication) getActivity().getApplication()).getTracker();
            tracker.set("&cd", "Open menu");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_url:
                UrlInputDialog inputDialog = new UrlInputDialog();
                inputDialog.init(getActivity(), new UrlInputDialog.UrlListener() {
                    @Override
                    public final void onUrlSelected(String url) {
                        // 1 = direct link, 2 = YouTube, 3 = Vimeo, -1 = invalid
                        int urlType;
                        if (url != null && URLUtil.isValidUrl(url)) {
                            Uri uri = Uri.parse(url);
                            urlType = uri.getHost().contains("youtu") ? 2
                                : "www.vimeo.com".equals(uri.getHost()) ? 3 : 1;
                        } else {
                            urlType = -1;
                        }
                        // Types 1 and 2 are both passed to addUrls and differ only in the
                        // analytics label; 3 and -1 fall to default and are dropped.
                        switch (urlType) {
                            case 1:
                                ((MainActivity)getActivity()).addUrls(url);
                                try {
                                    Tracker tracker = ((MyApplication) getActivity()
                                        .getApplication())
                                        .getTracker();
                                    tracker.set("&cd", "Direct link " + AppSettings.getInstance()
                                        .getDownloadsCount());
                                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                ((MainActivity)getActivity()).addUrls(url);
                                try {
                                    Tracker tracker = ((MyApplication) getActivity()
                                        .getApplication())
                                        .getTracker();
                                    tracker.set("&cd", "Youtube link " + AppSettings.getInstance()
                                        .getDownloadsCount());
                                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                return true;
            case R.id.browse:
                ((MainActivity)getActivity()).addUrls();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(getActivity(), Settings.class));
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;
            case R.id.menu_contact:
                // Tries a messenger app URI built from the scheme and a fixed numeric id, and
                // opens a web page instead when no app resolves it.
                final String fburi = "fb-messenger://user/";
                Uri uri = Uri.parse(fburi);
                uri = ContentUris.withAppendedId(uri, Long.parseLong("100000000000001"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    startActivity(
                        new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.messenger.com/requests/t/sample.contact")));
                }
                return true;
            case R.id.menu_invite:
                Uri inviteLink = Uri.parse("https://invite.example/app");
                // The invite link is sent as plain text in EXTRA_TEXT through a chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND, inviteLink);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://invite.example/app");
                startActivity(
                    Intent.createChooser(sendIntent, "Invite using"));

                return true;
            case R.id.menu_more_app:
                startActivity(
                    new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio&hl=en")));
                return true;
            case R.id.menu_about:
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View dialogLayout = inflater.inflate(R.layout.dialog_about, null);

                TextView tv = (TextView) dialogLayout.findViewById(R.id.about_version);
                tv.setText(getResources().getString(R.string.version) + " " +
                    DownloadUtils.getAppVersion(getActivity()) + "\n");
                tv.append("Copyright © Sample Studio " +
                    Calendar.getInstance().get(Calendar.YEAR));
                tv.append("\n\n");
                tv.append(getResources().getString(R.string.icon_credit));
                aboutBuilder.setView(dialogLayout);
                AlertDialog aboutDialog = aboutBuilder.create();
                aboutDialog.show();
                return true;
            case R.id.menu_ads:
                ((MainActivity)getActivity()).showAds();
                return true;
            default:
                // Items not matched above are still reported as handled.
                return true;
        }
    }

    /**
     * Runs the list query on a background thread and installs the result on the main thread; a
     * task cancelled before it finishes closes its own cursor instead.
     */
    final class LoadCursorTask extends AsyncTask<Object, Object, Cursor> {

        @Override
        protected final Cursor doInBackground(Object[] voids) {
            return queryDownloads();
        }

        @Override
        protected final void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // A null cursor from a failed query leaves the list showing its current data.
            if (cursor != null) {
                adapter.changeCursor(cursor);
            }
        }

        /** A load cancelled by a newer one closes its own cursor. */
        @Override
        protected final void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }

        private Cursor queryDownloads() {
            Cursor c = null;
            try {
                SQLiteDatabase readableDatabase = database.getReadableDatabase();
                // Descending id puts the newest downloads first; any exception is printed and null
                // is returned, which onPostExecute ignores.
                c = readableDatabase.rawQuery(
                    "select * from contents_table ORDER BY " + ContentsTable.ID_COLUMN + " DESC",
                    null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }
    }
}
