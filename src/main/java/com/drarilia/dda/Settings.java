/*
 * Hosts the preference screen and, when the user leaves with the back key, reports whether any of
 * eight stored preferences changed since the screen opened. onCreate snapshots those values, a
 * PreferenceFragment edits the default SharedPreferences directly, and onKeyDown re-reads the same
 * keys and compares them. The fragment shows folder and version summaries and lets the user pick
 * an output folder with DirectoryChooserDialog. It also switches between that folder and one under
 * Android/data on a chosen external card, keeping the earlier folder in PREV_OUTPUT_FOLDER so that
 * unchecking can restore it.
 */
package com.drarilia.dda;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.drarilia.dda2.DirectoryChooserDialog;

import java.io.File;

/**
 * Back press and the home button both finish the activity, but only the back path compares
 * preferences and shows the restart toasts.
 */
public class Settings extends AppCompatActivity {

    /**
     * Only hasModifiedSettings gets an initializer in this declaration. The other Booleans stay
     * null until onCreate assigns the i values or a back press assigns the f values, and the
     * comparison needs both.
     */
    private Boolean iVibrate, fVibrate, iPlaySounds, fPlaySounds, iLights, fLights, iKeepOn, fKeepOn, hasModifiedSettings = false;
    private String iCustomOutput, fCustomOutput;
    private Boolean iExternalOutput, fExternalOutput, iStartImmediately, fStartImmediately, iShowNotifications, fShowNotifications;
    private SharedPreferences sp;
    /**
     * Read by PrefsFragment through getActivity(), both to open its preferences and to fetch toast
     * strings.
     */
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Get shared preferences
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Proceed
        super.onCreate(savedInstanceState);

        // The fragment replaces the window content. commit only schedules the transaction, so the
        // fragment's onCreate runs after appContext is set below.
        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        PrefsFragment mPrefsFragment = new PrefsFragment();
        mFragmentTransaction.replace(android.R.id.content, mPrefsFragment);
        mFragmentTransaction.commit();
        appContext = getApplicationContext();

        // Snapshot taken before the user edits anything. The keys and defaults here must match the
        // ones re-read in onKeyDown, or an untouched setting could compare as changed.
        iVibrate = sp.getBoolean("VIBRATE",true);
        iPlaySounds = sp.getBoolean("PLAYSOUNDS",true);
        iLights = sp.getBoolean("SHOWLIGHTS",true);
        iCustomOutput = sp.getString("DEFAULT_OUTPUT_FOLDER", "/sdcard/" + getString(R.string.base_output_folder));
        iExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER",false);
        iKeepOn = sp.getBoolean("KEEPON",false);
        iStartImmediately = sp.getBoolean("APPSTART_DOWNLOAD",false);
        iShowNotifications = sp.getBoolean("SHOW_NOTIFICATIONS",true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed: after comparing, the method finishes and returns true, so the
        // default back handling is skipped. Any other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Get current saved settings
            fVibrate = sp.getBoolean("VIBRATE",true);
            fPlaySounds = sp.getBoolean("PLAYSOUNDS",true);
            fLights = sp.getBoolean("SHOWLIGHTS",true);
            fCustomOutput = sp.getString("DEFAULT_OUTPUT_FOLDER", "/sdcard/" + getString(R.string.base_output_folder));
            fKeepOn = sp.getBoolean("KEEPON", false);
            fStartImmediately = sp.getBoolean("APPSTART_DOWNLOAD", false);
            fShowNotifications = sp.getBoolean("SHOW_NOTIFICATIONS",true);
            fExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false);

            // Check whether settings has been modified. If so, set settings has been edited
            if (fVibrate != iVibrate) {
                // Both sides are Boolean objects, and boxing a boolean always yields Boolean.TRUE
                // or Boolean.FALSE, so != compares values here. Each check only ever sets the
                // flag, so a single difference is enough.
                hasModifiedSettings = true;
            }

            if (fPlaySounds != iPlaySounds) {
                hasModifiedSettings = true;
            }

            if (fLights != iLights) {
                hasModifiedSettings = true;
            }

            // The folder is a String, so equals is used. getString returns the non-null default
            // when the key is missing, so fCustomOutput is not null.
            if (!fCustomOutput.equals(iCustomOutput)) {
                hasModifiedSettings = true;
            }

            if (fKeepOn != iKeepOn) {
                hasModifiedSettings = true;
            }

            if (fStartImmediately != iStartImmediately) {
                hasModifiedSettings = true;
            }

            if (fShowNotifications != iShowNotifications) {
                hasModifiedSettings = true;
            }

            if (fExternalOutput != iExternalOutput) {
                hasModifiedSettings = true;
            }

            // If settings has been modified show a toast about needed restart
            if (hasModifiedSettings) {
                // Two toasts are queued: a short saved notice, then a long one saying a restart is
                // needed. Nothing is shown if all eight values match.
                Toast.makeText(appContext, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
                Toast.makeText(appContext, getString(R.string.settings_restart), Toast.LENGTH_LONG).show();
            }

            // Closes the screen without calling setResult, unlike the home path, which reports
            // RESULT_CANCELED.
            finish();

        }
        else {
            return super.onKeyDown(keyCode, event);
        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar up button leaves without comparing, so no restart toast appears even
            // when values were changed.
            case android.R.id.home:
                setResult( RESULT_CANCELED );
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Edits preferences through the XML screen plus custom listeners. Its fields keep the last
     * chosen path and the preferences it enables, disables or relabels.
     */
    public static class PrefsFragment extends PreferenceFragment {

        /**
         * Reset to "" after every choice, so each chooser opens with an empty starting path.
         */
        private String selectedPath = ""; // selection of external folder
        private Preference cCurrentFolder; // summary of current folder display
        private Preference cCurrentVersion; // summary of current app version
        private Preference cFolderButton; // for accessing OutputFolder button
        private SharedPreferences sp; // for getting preferences
        private CheckBoxPreference externalOutputCheckBox; // to check if external folder has been checked

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // Get shared preferences
            super.onCreate(savedInstanceState);
            // Relies on the host being a Settings whose appContext is already set; any other host
            // makes this cast fail.
            sp = PreferenceManager.getDefaultSharedPreferences(((Settings) getActivity()).appContext);

            // Must come before the findPreference calls below, which look up preferences inflated
            // from this resource.
            addPreferencesFromResource(R.xml.preferences);

            // Current set path summary
            cCurrentFolder = this.findPreference("CURRENT_FOLDER");
            // Shows the stored folder. When none is stored, it shows the external storage root
            // plus the base folder name and a trailing slash.
            cCurrentFolder.setSummary(sp.getString("DEFAULT_OUTPUT_FOLDER", Environment.getExternalStorageDirectory() + "/" + getString(R.string.base_output_folder) + "/"));

            // Current app version summary
            cCurrentVersion = this.findPreference("CURRENT_VERSION");
            // Builds a summary of the form v.<version> "<codename>" ~ <date> from string
            // resources.
            cCurrentVersion.setSummary("v." + getString(R.string.app_version) + " \"" + getString(R.string.app_codename) + "\" ~ " + getString(R.string.app_rel_date));

            // Folder choosing with listener
            cFolderButton = this.findPreference("OUTPUT_FOLDER");
            cFolderButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                // Runs on each click of the folder preference and returns true to mark the click
                // as handled.
                public boolean onPreferenceClick(Preference p) {
                    // Create DirectoryChooserDialog and register a callback
                    DirectoryChooserDialog directoryChooserDialog =
                            new DirectoryChooserDialog((Settings)getActivity(),
                                    new DirectoryChooserDialog.ChosenDirectoryListener()
                                    {
                                        // Receives the picked directory, stores it with one
                                        // trailing slash and refreshes the folder summary.
                                        @Override
                                        public void onChosenDir(String chosenDir)
                                        {
                                            // Save selected path
                                            selectedPath = chosenDir;

                                            // Drop a doubled leading slash
                                            if (selectedPath.startsWith("//")) {
                                                // For example, //storage/music becomes
                                                // /storage/music, so the saved value starts with a
                                                // single slash.
                                                selectedPath = selectedPath.substring(1);
                                            }

                                            // Debug output
                                            Log.d(Utils.TAG, "selected path: " + selectedPath);

                                            // Toast display
                                            Toast.makeText((Settings)getActivity(), ((Settings)getActivity()).appContext.getString(R.string.chosen_directory) + ": " + selectedPath + "/", Toast.LENGTH_LONG).show();

                                            // Save chosen folder
                                            SharedPreferences.Editor editPref = sp.edit();
                                            // A slash is appended on save, so /storage/music is
                                            // stored as /storage/music/. commit writes
                                            // synchronously, so the summary read below sees the
                                            // new value.
                                            editPref.putString("DEFAULT_OUTPUT_FOLDER", selectedPath + "/");
                                            editPref.commit();

                                            // Empty so that it resets to he default one if folder changed again
                                            selectedPath = "";

                                            // Set summary
                                            cCurrentFolder.setSummary(sp.getString("DEFAULT_OUTPUT_FOLDER", Environment.getExternalStorageDirectory() + "/" + getString(R.string.base_output_folder) + "/"));

                                        }
                                    });
                    // New-folder creation is allowed in the chooser. chooseDirectory receives
                    // selectedPath, which is "" here because every choice resets it.
                    boolean m_newFolderEnabled = true;

                    directoryChooserDialog.setNewFolderEnabled(m_newFolderEnabled);
                    directoryChooserDialog.chooseDirectory(selectedPath);

                    return true;
                }
            });

            // Set external storage checkbox
            externalOutputCheckBox = (CheckBoxPreference) this.findPreference("OUTPUT_EXTERNAL_FOLDER");
            // The folder button stays disabled while the external option is on, because the folder
            // then comes from the external-card flow. With no stored value, the default of true
            // leaves it disabled.
            if(sp.getBoolean("OUTPUT_EXTERNAL_FOLDER",true)) {
                cFolderButton.setEnabled(false);
            }
            else {
                cFolderButton.setEnabled(true);
            }

            // external output checkbox listener
            Preference.OnPreferenceChangeListener extListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the checkbox's proposed state. Checking disables the folder
                    // button and opens the external-card dialog; unchecking copies
                    // PREV_OUTPUT_FOLDER back into DEFAULT_OUTPUT_FOLDER.
                    if(newValue.toString().equals("true")) {
                        // Gray out folder setting
                        cFolderButton.setEnabled(false);

                        // Show dialog
                        showExternalSDDialog();
                    }
                    else {
                        // Get previous dir
                        String prevOutFolder = sp.getString("PREV_OUTPUT_FOLDER", null);

                        // Re-enable folder choosing
                        cFolderButton.setEnabled(true);

                        // Restore previous outfolder
                        SharedPreferences.Editor editPref = sp.edit();
                        // If PREV_OUTPUT_FOLDER was never saved, prevOutFolder is null. putString
                        // with null removes DEFAULT_OUTPUT_FOLDER, so later reads fall back to
                        // their defaults.
                        editPref.putString("DEFAULT_OUTPUT_FOLDER", prevOutFolder);
                        editPref.commit();
                    }
                    // Returning true lets the checkbox keep and persist the new value.
                    return true;
                }
            };
            externalOutputCheckBox.setOnPreferenceChangeListener(extListener);

        }

        /**
         * Confirming opens a directory chooser and saves an Android/data subfolder of the choice.
         * Cancelling unticks the checkbox and re-enables the folder button.
         */
        private void showExternalSDDialog() {

            //Instantiate builder
            AlertDialog.Builder buildSDDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Dialog));

            //set title
            buildSDDialog.setTitle(getString(R.string.select_extsd_title))

                    //set message
                    .setMessage(Html.fromHtml(getString(R.string.select_extsd_message)))

                    //set positive button
                    .setPositiveButton(getString(R.string.select_extsd_action), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,int which) {

                            // Create DirectoryChooserDialog and register a callback
                            DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog((Settings)getActivity(), new DirectoryChooserDialog.ChosenDirectoryListener() {

                                // Builds the app's folder under the chosen root, for example
                                // /storage/card becomes /storage/card/Android/data/<package>/,
                                // then creates it and saves it.
                                @Override
                                public void onChosenDir(String chosenDir)
                                {
                                    // Save selected path
                                    selectedPath = chosenDir;

                                    // Get the previously used output folder
                                    String previousOutputFolder = sp.getString("DEFAULT_OUTPUT_FOLDER", "/sdcard/" + getString(R.string.base_output_folder));

                                    // Prepare final SD folder to be used by the app (it's selected by user and then appended to the rest)
                                    String finalSDFolder = selectedPath + "/Android/data/" + getString(R.string.app_package_string) + "/";

                                    // Toast display
                                    Toast.makeText((Settings)getActivity(), ((Settings)getActivity()).appContext.getString(R.string.chosen_directory) + ": " + finalSDFolder, Toast.LENGTH_LONG).show();

                                    // Create the custom ExtSD folder through Java system
                                    File newExtSDFolder = new File(finalSDFolder);
                                    // File.mkdir creates only the last path level, so this
                                    // succeeds only when Android/data already exists under the
                                    // chosen root.
                                    newExtSDFolder.mkdir();

                                    // Also create the folder through a shell command
                                    Utils.execCMD("mkdir " + finalSDFolder);

                                    // Save chosen folder for actually using it afterwards
                                    SharedPreferences.Editor editPref = sp.edit();
                                    // The previous DEFAULT_OUTPUT_FOLDER was read before this
                                    // overwrite, so PREV_OUTPUT_FOLDER keeps the folder in use
                                    // before this choice.
                                    editPref.putString("DEFAULT_OUTPUT_FOLDER", finalSDFolder);
                                    editPref.putString("PREV_OUTPUT_FOLDER", previousOutputFolder); // Save it so that if user re-checks/re-unchecks it the right thing is rewritten back
                                    editPref.commit();

                                    // Empty so that it resets to the default one if folder changed again
                                    selectedPath = "";

                                }

                            });
                            boolean m_newFolderEnabled = true;
                            directoryChooserDialog.setNewFolderEnabled(m_newFolderEnabled);
                            directoryChooserDialog.chooseDirectory(selectedPath);
                        }
                    })

                    //set negative button
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        // The change listener already returned true and disabled the button, so
                        // cancelling must undo both by hand.
                        public void onClick(DialogInterface dialog,int which) {

                            // Reset checkbox
                            externalOutputCheckBox.setChecked(false);

                            // Re-enable folder choosing
                            cFolderButton.setEnabled(true);

                        }

                    });

            //show dialog
            buildSDDialog.show();

        }

    }

}
