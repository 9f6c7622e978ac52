/*
 * Edits the stored settings of one host: its name, a local path or document URI, a user name
 * picked from a list, three seek-bar values and three on/off options. All values being edited live
 * in static fields. A text watcher on the host field fills them from the matching saved SavedPath,
 * or from Pref defaults when none matches. Seek bars, dialogs and the "site-path" broadcast then
 * overwrite them and mark the state dirty. The add button either stores the values into a saved
 * site, creating and registering one when the host has none, or removes the saved site when
 * nothing changed. Leaving by back, cancel or the confirm dialog calls notifyEditor, and onPause
 * commits SiteStore.
 */
package com.drarilia.dda;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarilia.dda.data.SavedPath;
import com.drarilia.dda.core.SiteStore;
import com.drarilia.dda.data.PathRepository;

import java.util.ArrayList;
import java.util.List;

public class ASite extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Whether leaving should broadcast "editor-path"; it is read from the "text" intent extra in
     * onCreate and defaults to true.
     */
    private static boolean returnToEditor;

    /**
     * The values being edited are static and public, so they outlive this activity instance and
     * code outside it can reach them; the host watcher reloads all of them whenever the host text
     * changes.
     */
    public static String hostText = "";
    public static String localPath = "";
    public static String userName = "";
    public static int loadLevel = 0;
    public static int threadCount = 0;
    public static int speedLimit = 0;
    public static String contentUri = "";
    /**
     * Set by user edits (a released seek bar, a toggled check box, a list choice, a received path)
     * and cleared by loading a host or by notifyEditor. It decides whether cancel asks for
     * confirmation and whether the add button removes or saves.
     */
    private static boolean dirty = false;
    public static int optionOne = 0;
    public static boolean optionTwo = false;
    public static boolean optionThree = false;
    /**
     * The saved entry matching hostText, or null when there is none; the add button and the
     * refresh loop act on it.
     */
    private static SavedPath currentSite = null;

    /**
     * Only one dialog is tracked at a time; dismissDialog closes it, and openDialog or
     * OptionsDialog replace it.
     */
    private AlertDialog dialog = null;
    private LayoutInflater inflater = null;
    private AppCompatActivity activity = null;

    /**
     * The handler and its task exist only between onResume and onPause.
     */
    private Handler handler = null;
    private Runnable refreshTask = null;

    private EditText hostNameEdit = null;
    private EditText pathEdit = null;
    private EditText downloadEdit = null;
    private EditText userEdit = null;

    private TextView loadText = null;
    private TextView threadText = null;
    private TextView speedText = null;
    private SeekBar loadSeek = null;
    private SeekBar threadSeek = null;
    private SeekBar speedSeek = null;

    private ImageButton addButton = null;

    /**
     * Handles "site-path" broadcasts, which carry the chosen location in the "path" extra. A
     * non-null "name" extra marks the path as a document URI, and only its last path segment is
     * shown. Without that extra the path is taken as a local path and shown in full. Either way
     * the edit counts as a change.
     */
    private final BroadcastReceiver pathReceiver = new BroadcastReceiver()
    {
        public final void onReceive (final Context c, final Intent intent)
        {
            dirty = true;
            final String msg = intent.getStringExtra ("path");
            if (intent.getStringExtra ("name") != null)
            {
                contentUri = msg;
                pathEdit.setText (Uri.parse (contentUri).getLastPathSegment ());
            }
            else
            {
                localPath = msg;
                pathEdit.setText (localPath);
            }
        }
    };

    /**
     * Modes for openDialog: the saved-host list, the user-name list, and the leave-without-saving
     * confirmation.
     */
    private final int hostListMode = 1;
    private final int userListMode = 2;
    private final int confirmMode = 3;

    /**
     * A failure in theme setup or in inflating the layout ends the activity at once, before any
     * view is used.
     */
    public void onCreate (final Bundle savedInstanceState)
    {
        try
        {
            AppHelper.init (getApplicationContext ());
            setTheme (AppHelper.getThemeId());
        }
        catch (final Throwable e)
        {
            finish ();
            return;
        }
        super.onCreate (savedInstanceState);
        // Defaults to true, so a missing or unreadable extra still notifies the editor on exit.
        returnToEditor = true;
        try
        {
            returnToEditor =
                getIntent ().getBooleanExtra ("text", true);
        }
        catch (final Throwable e) {}
        // Without an editor to return to, the host starts empty, since the host field is seeded
        // from AEditor.editorPath below.
        if (returnToEditor == false)
        {
            AEditor.editorPath = "";
            AEditor.editorName = "";
        }
        // A null editor name or path ends the activity, because the host field is filled from that
        // path.
        if (AEditor.editorName == null || AEditor.editorPath == null)
        {
            finish ();
            return;
        }
        try
        {
            setContentView (R.layout.activity_site);
        }
        catch (final Throwable e)
        {
            finish ();
            return;
        }
        activity = this;
        AppHelper.bindActivity (activity);
        inflater = getLayoutInflater ();

        AppHelper.setupScrollView((NestedScrollView) findViewById (R.id.scrollview));

        hostNameEdit = (EditText) findViewById (R.id.site_host_name);
        pathEdit = (EditText) findViewById (R.id.site_path_edit);
        downloadEdit = (EditText) findViewById (R.id.site_down_edit);
        userEdit = (EditText) findViewById (R.id.site_user_edit);
        AppHelper.setEditBackground (pathEdit, R.drawable.edit_path);
        AppHelper.setEditBackground (downloadEdit, R.drawable.edit_menu);
        AppHelper.setEditBackground (userEdit, R.drawable.edit_menu);
        hostNameEdit.setOnKeyListener (new AppHelper.BackKeyListener ());
        pathEdit.setOnClickListener (this);
        downloadEdit.setOnClickListener (this);
        userEdit.setOnClickListener (this);

        loadText = (TextView) findViewById (R.id.site_load_text);
        threadText = (TextView) findViewById (R.id.site_thrd_text);
        speedText = (TextView) findViewById (R.id.site_sped_text);
        loadSeek = (SeekBar) findViewById (R.id.site_load_seek);
        threadSeek = (SeekBar) findViewById (R.id.site_thrd_seek);
        speedSeek = (SeekBar) findViewById (R.id.site_sped_seek);
        // Progress maps to values by an offset. Load progress 0 to 2 gives 1 to 3, threads 0 to 8
        // gives 1 to 9, and speed 0 to 945 gives 16 to 961.
        loadSeek.setMax (2);
        threadSeek.setMax (8);
        speedSeek.setMax (945);
        addButton = (ImageButton) findViewById (R.id.site_host_add);
        addButton.setOnClickListener (this);

        ImageButton btn =
            (ImageButton) findViewById (R.id.site_host_list);
        AppHelper.styleButton (btn);
        btn.setOnClickListener (this);

        Button cancel = (Button) findViewById (R.id.site_canc);
        AppHelper.setButtonText (cancel, R.string.s018);
        AppHelper.setButtonEnabled (cancel, true);
        cancel.setOnClickListener (this);

        // Each change of the host text looks up a saved site by the trimmed text. It reloads every
        // static value from that site, or from Pref defaults when none matches, clears dirty and
        // refreshes every view. Because it runs after each keystroke, typing another host
        // overwrites earlier unsaved edits.
        hostNameEdit.addTextChangedListener (new TextWatcher()
        {
            public final void afterTextChanged (final Editable s)
            {
                hostText = s.toString ().trim ();
                currentSite = PathRepository.findByHost (hostText);

                if (currentSite == null)
                {
                    localPath = Pref.defaultPath.substring (0);
                    userName = AppHelper.defaultUserName ();
                    loadLevel = Pref.defaultLoadLevel ();
                    threadCount = Pref.defaultThreadCount ();
                    speedLimit = Pref.defaultSpeedLimit ();
                    contentUri = Pref.defaultContentUri ();
                    dirty = false;
                    optionOne = Pref.defaultOptionOne ();
                    optionTwo = Pref.defaultOptionTwo;
                    optionThree = Pref.defaultOptionThree;
                }
                else
                {
                    localPath = currentSite.localPath;
                    userName = currentSite.userName;
                    loadLevel = currentSite.loadLevel;
                    threadCount = currentSite.threadCount;
                    speedLimit = currentSite.speedLimit;
                    contentUri = currentSite.contentUri;
                    dirty = false;
                    optionOne = currentSite.optionOne;
                    optionTwo = currentSite.optionTwo;
                    optionThree = currentSite.optionThree;
                }

                // A document URI takes precedence and shows only its last segment; an empty local
                // path falls back to the default path.
                pathEdit.setText
                    (contentUri.length() != 0 ?
                        Uri.parse (contentUri).getLastPathSegment () :
                        localPath.length() != 0 ?
                            localPath : Pref.defaultPath.substring (0));
                downloadEdit.setText (buildOptionsSummary ());
                userEdit.setText
                    (userName.length() != 0 ? userName : AppHelper.defaultUserName ());

                // A stored zero means unset and falls back to the default. Example: loadLevel 3
                // puts the bar at progress 2, and a speedLimit of 961 sets progress 945 and shows
                // MAX.
                int num = loadLevel != 0 ? loadLevel : Pref.defaultLoadLevel ();
                loadSeek.setProgress (num - 1);
                AppHelper.setLabel (loadText, " " + num);
                AppHelper.setLabelShown (loadText, true);

                num = threadCount != 0 ? threadCount : Pref.defaultThreadCount ();
                threadSeek.setProgress (num - 1);
                AppHelper.setLabel (threadText, " " + num);
                AppHelper.setLabelShown (threadText, true);

                num = speedLimit != 0 ? speedLimit : Pref.defaultSpeedLimit ();
                speedSeek.setProgress (num - 16);
                AppHelper.setLabel
                    (speedText, " " + (num == 961 ? "MAX" : AppHelper.formatSpeed (num)));
                AppHelper.setLabelShown (speedText, true);
            }
            public final void beforeTextChanged (final CharSequence s, final int start, final int count, final int after) {}
            public final void onTextChanged (final CharSequence s, final int start, final int before, final int count) {}
        });

        // Each move writes the mapped value straight into its static field and label. dirty is set
        // only when a touch ends, so the host watcher's setProgress calls do not mark a change by
        // themselves.
        loadSeek.setOnSeekBarChangeListener
            (new SeekBar.OnSeekBarChangeListener()
             {
                 public final void onProgressChanged (final SeekBar s, final int n, final boolean fromUser)
                 {
                     loadLevel = n + 1;
                     AppHelper.setLabel (loadText, " " + loadLevel);
                     AppHelper.setLabelShown (loadText, true);
                 }
                 public final void onStartTrackingTouch (final SeekBar s) {}
                 public final void onStopTrackingTouch (final SeekBar s)
                 {
                     dirty = true;
                 }
             });

        threadSeek.setOnSeekBarChangeListener
            (new SeekBar.OnSeekBarChangeListener()
             {
                 public final void onProgressChanged (final SeekBar s, final int n, final boolean fromUser)
                 {
                     threadCount = n + 1;
                     AppHelper.setLabel (threadText, " " + threadCount);
                     AppHelper.setLabelShown (threadText, true);
                 }
                 public final void onStartTrackingTouch (final SeekBar s) {}
                 public final void onStopTrackingTouch (final SeekBar s)
                 {
                     dirty = true;
                 }
             });

        speedSeek.setOnSeekBarChangeListener
            (new SeekBar.OnSeekBarChangeListener()
             {
                 // Example: progress 0 gives 16, shown through AppHelper.formatSpeed, while
                 // progress 945 gives 961.
                 public final void onProgressChanged (final SeekBar s, final int n, final boolean fromUser)
                 {
                     // the last step of the bar (961) stands for no limit
                     speedLimit = n + 16;
                     AppHelper.setLabel
                         (speedText, " " + (speedLimit == 961 ? "MAX" : AppHelper.formatSpeed (speedLimit)));
                     AppHelper.setLabelShown (speedText, true);
                 }
                 public final void onStartTrackingTouch (final SeekBar s) {}
                 public final void onStopTrackingTouch (final SeekBar s)
                 {
                     dirty = true;
                 }
             });

        // Setting the text fires the watcher, which loads the site for the editor's normalized
        // path before the screen is first used.
        hostText = AppHelper.normalizePath(AEditor.editorPath);
        hostNameEdit.setText (hostText);

        // Registered last, once every view the receiver writes to has been found.
        AppHelper.registerReceiver (pathReceiver, new IntentFilter ("site-path"));
    }

    public void onDestroy()
    {
        AppHelper.unregisterReceiver (pathReceiver);
        super.onDestroy();
    }

    /**
     * Lets the editor know before the default back handling closes the activity.
     */
    public void onBackPressed()
    {
        notifyEditor ();
        super.onBackPressed();
    }

    /**
     * Starts a loop that redraws the add button every 200 ms. It shows the stop icon when a saved
     * site is loaded with no changes, so a click removes it. Otherwise it shows the add icon, and
     * a click saves.
     */
    protected void onResume()
    {
        super.onResume();

        handler = new Handler();
        refreshTask = new Runnable()
        {
            // keeps the add/remove icon in step with the current host
            public final void run()
            {
                // onPause nulls handler, so a run after pausing does not reschedule itself.
                if (handler != null && handler != null)
                {
                    addButton.setImageResource
                        (currentSite != null && dirty == false ? R.drawable.menu_stop : R.drawable.menu_add);
                    AppHelper.styleButton (addButton);
                    handler.postDelayed (refreshTask, 200);
                }
            }
        };
        refreshTask.run();
    }

    protected void onPause()
    {
        // Closes any open dialog so none outlives the paused window, then stops the icon loop and
        // commits pending SiteStore changes.
        dismissDialog ();

        if (handler != null && handler != null)
        handler.removeCallbacks (refreshTask);
        handler = null;
        refreshTask = null;

        SiteStore.commit ();

        super.onPause();
    }

    /**
     * Takes lasting access to a picked document, keeping only the read and write grant bits the
     * result intent carried. It then re-sends the URI as a "site-path" broadcast with a "name"
     * extra, so pathReceiver stores it as contentUri. A cancelled result, a missing URI or a
     * failed grant leaves the state unchanged.
     */
    public void onActivityResult (final int req, final int res, final Intent intent)
    {
        if (res != RESULT_OK) return;
        final Uri uri = intent.getData ();
        if (uri == null) return;
        try
        {
            getContentResolver().takePersistableUriPermission (uri, (intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)));
            AppHelper.broadcast(new Intent ("site-path").putExtra ("path", uri.toString ()).putExtra ("name", "name"));
        }
        catch (final Throwable e) {}
    }

    public void onClick (final View view)
    {
        boolean doFinish = false;
        switch (view.getId())
        {
            default:
            break;

            case R.id.site_canc:

                // Runs after 50 ms. With unsaved changes and a non-blank host it asks for
                // confirmation instead of leaving.
                new Handler().postDelayed
                    (new Runnable()
                     {
                         public final void run()
                         {
                             if (dirty && hostNameEdit.getText ().toString ().trim ().length() != 0)
                             {
                                 openDialog (confirmMode);
                                 return;
                             }
                             notifyEditor ();
                             finish ();
                         }
                     }, 50);
            break;

            case R.id.site_down_edit:

                // The constructor builds and shows the dialog itself.
                new OptionsDialog();
            break;

            case R.id.site_user_edit:

                openDialog (userListMode);
            break;

            case R.id.site_path_edit:

                // A location already set as a document URI opens the document picker again;
                // otherwise APath is started with its static modes and path reset.
                if (contentUri.length() != 0)
                {
                    AppHelper.pickDocument (activity);
                }
                else
                {
                    APath.cardMode = false;
                    APath.editorMode = false;
                    APath.currentPath = "";
                    AppHelper.startActivity(new Intent (AppHelper.context, APath.class));
                }
            break;

            case R.id.site_host_list:

                openDialog (hostListMode);
            break;

            case R.id.site_host_add:

                // An empty host can be neither saved nor removed.
                if (hostText.length() == 0) break;
                // doFinish is true when no saved site matches the host, so a new site will be
                // created.
                doFinish = currentSite == null;
                // A saved and unchanged site is removed from both the repository and the store;
                // every other case copies the current values into the site.
                if (doFinish == false && dirty == false)
                {
                    AppHelper.toast (R.string.s075);
                    PathRepository.removeSite (currentSite);
                    SiteStore.delete (currentSite);
                    currentSite = null;
                }
                else
                {
                    if (doFinish == true) currentSite = new SavedPath();
                    currentSite.hostName = hostText.substring (0);
                    currentSite.localPath = localPath.substring (0);
                    currentSite.userName = userName.substring (0);
                    currentSite.loadLevel = loadLevel;
                    currentSite.threadCount = threadCount;
                    currentSite.speedLimit = speedLimit;
                    currentSite.contentUri = contentUri.substring (0);
                    currentSite.optionOne = optionOne;
                    currentSite.optionTwo = optionTwo;
                    currentSite.optionThree = optionThree;

                    // Only a new site is added to the repository and saved to the store; an
                    // existing one is changed in place.
                    if (doFinish == true)
                    {
                        AppHelper.toast (R.string.s073);
                        PathRepository.addSite (currentSite);
                        SiteStore.save (currentSite);
                    }
                    else
                    {
                        AppHelper.toast (R.string.s074);
                    }
                }
                // Clears dirty, so after a save the refresh loop shows the remove icon, and after
                // a removal the add icon.
                notifyEditor ();
            break;
        }
    }

    /**
     * Broadcasts "editor-path" only when an editor is to be notified, but always clears dirty.
     */
    static void notifyEditor()
    {
        if (returnToEditor == true)
        AppHelper.broadcast(new Intent ("editor-path"));
        dirty = false;
    }

    /**
     * Joins the labels of the enabled options with "; " and drops the trailing separator, or
     * returns the s076 text when none is enabled. Example: optionOne 1 and optionThree true give
     * the s122 and s290 labels joined by one separator.
     */
    private static String buildOptionsSummary()
    {
        String out = "";
        if (optionOne == 1) out += AppHelper.getString(R.string.s122) + "; ";
        if (optionTwo) out += AppHelper.getString(R.string.s204) + "; ";
        if (optionThree) out += AppHelper.getString(R.string.s290) + "; ";

        if (out.endsWith ("; "))
        out = out.substring (0, out.length() - 2);

        return
            out.length() == 0 ? AppHelper.getString(R.string.s076) : AppHelper.formatText(out);
    }

    /**
     * A failure while dismissing is ignored, and the reference is always cleared.
     */
    private void dismissDialog()
    {
        if (dialog != null)
        try { dialog.dismiss (); } catch (final Throwable e) {}
        dialog = null;
    }

    /**
     * Does nothing once the activity is gone or finishing.
     */
    public final void openDialog (final int mode)
    {
        if (activity == null || activity.isFinishing()) return;
        if (mode == hostListMode)
        {
            final List<String> stringList = new ArrayList<>();
            for (final SavedPath e : PathRepository.listSites (0))
            stringList.add (e.hostName);

            final String[] s = stringList.toArray (new String[stringList.size()]);
            // With no saved sites, no list is shown. The entry equal to hostText, ignoring case,
            // is preselected; -1 selects none.
            if (s.length == 0) return; int i = 0;
            for (; i < s.length; ++i)
            if (hostText.compareToIgnoreCase (s[i]) == 0) break;
            if (i >= s.length) i = -1;

            dialog = AppHelper.Dialogs.showChoice
                (activity, R.string.s714, s, i,
                    new AdapterView.OnItemClickListener()
                    {
                        public final void onItemClick (final AdapterView<?> parent, final View view, final int position, final long id)
                        {
                            dismissDialog ();
                            dirty = true;
                            // Setting the host text runs the watcher, which loads the chosen site.
                            hostNameEdit.setText (s[position]);
                        }
                    });
        }
        else if (mode == userListMode)
        {
            // Maps userName to a list position: 0 for the default name and 6 for the custom name.
            // Any other name gets its index among categoryValues, or -1 when nothing matches. The
            // item click maps positions back the same way.
            int i = 0;
            search:
            {
                if (userName.compareToIgnoreCase (AppHelper.defaultName) == 0) break search;
                if (userName.compareToIgnoreCase (Pref.customName) == 0) { i = 6; break search; }
                final String[] s = AppHelper.categoryValues();
                for (i = 0; i < s.length; ++i)
                if (userName.compareToIgnoreCase (s[i]) == 0) break;
                if (i >= s.length) { i = -1; break search; }
            }

            dialog = AppHelper.Dialogs.showChoice
                (activity, R.string.s700, AppHelper.categoryLabels (), i,
                        new AdapterView.OnItemClickListener()
                        {
                            public final void onItemClick (final AdapterView<?> parent, final View view, final int position, final long id)
                            {
                                dismissDialog ();
                                dirty = true;
                                if (position == 0) userName = AppHelper.defaultName;
                                else if (position == 6) userName = Pref.customName;
                                else userName = AppHelper.categoryValues()[position];
                                userEdit.setText (userName);
                            }
                        });
        }
        else if (mode == confirmMode)
        {
            // Cancel only closes the dialog and keeps the activity open; OK closes it and, after
            // 50 ms, notifies the editor and finishes without saving.
            final View layout = inflater.inflate (R.layout.activity_dialog, null);
            ((TextView) layout.findViewById (R.id.dialog_title)).setText (R.string.s619);

            final Button btn1 = (Button) layout.findViewById (R.id.dialog_canc);
            final Button btn2 = (Button) layout.findViewById (R.id.dialog_okay);
            AppHelper.setButtonEnabled (btn1, true);
            AppHelper.setButtonEnabled (btn2, true);
            AppHelper.setButtonText (btn1, R.string.s017);
            AppHelper.setButtonText (btn2, R.string.s016);

            btn1.setOnClickListener (new View.OnClickListener()
            {
                public final void onClick (final View view)
                {
                    dismissDialog ();
                }
            });

            btn2.setOnClickListener (new View.OnClickListener()
            {
                public final void onClick (final View view)
                {
                    dismissDialog ();
                    new Handler().postDelayed
                        (new Runnable()
                         {
                             public final void run()
                             {
                                 notifyEditor ();
                                 finish ();
                             }
                         }, 50);
                }
            });

            // If showing fails, no dialog is tracked.
            try { dialog = AppHelper.showViewDialog(activity, layout); }
            catch (final Throwable e) { dialog = null; }
        }
    }

    /**
     * Shows check boxes for the three options, using the first three of six and hiding the rest,
     * and opens just by being constructed. Each toggle writes its static option, marks the state
     * dirty and rewrites the summary at once. So nothing is applied on OK, and the single button
     * only closes the dialog.
     */
    public final class OptionsDialog
    {
        public OptionsDialog()
        {
            if (activity == null || activity.isFinishing()) { dialog = null; return; }

            final View layout = inflater.inflate (R.layout.activity_dialog, null);
            ((TextView) layout.findViewById (R.id.dialog_title)).setText (R.string.s200);
            layout.findViewById (R.id.dialog_canc).setVisibility (View.GONE);

            final Button okayButton = (Button) layout.findViewById (R.id.dialog_okay);
            AppHelper.setButtonEnabled (okayButton, true);
            AppHelper.setButtonText (okayButton, R.string.s018);

            okayButton.setOnClickListener
                (new View.OnClickListener()
                 {
                     public final void onClick (final View view)
                     {
                         dismissDialog ();
                     }
                 });

            final View content = inflater.inflate (R.layout.dialog_check, null);

            final CheckBox pcheck1 = (CheckBox) content.findViewById (R.id.pcheck1);
            final CheckBox pcheck2 = (CheckBox) content.findViewById (R.id.pcheck2);
            final CheckBox pcheck3 = (CheckBox) content.findViewById (R.id.pcheck3);
            final CheckBox pcheck4 = (CheckBox) content.findViewById (R.id.pcheck4);
            final CheckBox pcheck5 = (CheckBox) content.findViewById (R.id.pcheck5);
            final CheckBox pcheck6 = (CheckBox) content.findViewById (R.id.pcheck6);
            pcheck4.setVisibility (View.GONE);
            pcheck5.setVisibility (View.GONE);
            pcheck6.setVisibility (View.GONE);

            pcheck1.setText (AppHelper.getString (R.string.s122));
            pcheck2.setText (AppHelper.getString (R.string.s204));
            pcheck3.setText (AppHelper.getString (R.string.s290));

            // Initial states are set before the listeners are attached, so showing the dialog does
            // not mark the state dirty.
            pcheck1.setChecked (optionOne == 1);
            pcheck2.setChecked (optionTwo);
            pcheck3.setChecked (optionThree);

            pcheck1.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
            {
                public final void onCheckedChanged (final CompoundButton button, final boolean checked)
                {
                    // optionOne is stored as 1 or 0, as buildOptionsSummary expects.
                    optionOne = checked ? 1 : 0;

                    dirty = true;
                    downloadEdit.setText (buildOptionsSummary ());
                }
            });
            pcheck2.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
            {
                public final void onCheckedChanged (final CompoundButton button, final boolean checked)
                {
                    optionTwo = checked;

                    dirty = true;
                    downloadEdit.setText (buildOptionsSummary ());
                }
            });
            pcheck3.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener()
            {
                public final void onCheckedChanged (final CompoundButton button, final boolean checked)
                {
                    optionThree = checked;

                    dirty = true;
                    downloadEdit.setText (buildOptionsSummary ());
                }
            });

            try { dialog = AppHelper.showViewDialog(activity, layout, content); }
            catch (final Throwable e) { dialog = null; }
        }
    }
}
