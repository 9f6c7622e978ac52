/*
 * Shows a chain of AlertDialogs for browsing folders. show lists the subfolders of one directory
 * sorted by name, with ".." first when a parent exists, and a tap on a row opens a new dialog for
 * that folder. OK passes the shown folder's absolute path to the listener. The optional neutral
 * button asks for a name, creates that folder and reopens the list inside it, or reopens the same
 * folder if creation fails.
 */
package com.drarilia.dda2;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder dialog: lists the folders of the current one (with ".." to go up), enters a tapped one,
 * optionally creates a new one, and hands the current folder to the listener on OK.
 */
public class DirectoryChooserDialog {

    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    private final Activity activity;
    private final ChosenDirectoryListener listener;
    /**
     * Defaults to true; show reads it each time it builds a dialog, so it must be set before
     * chooseDirectory to take effect.
     */
    private boolean newFolderEnabled = true;

    public DirectoryChooserDialog(Activity activity, ChosenDirectoryListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setNewFolderEnabled(boolean enabled) {
        newFolderEnabled = enabled;
    }

    /** Opens at dir, or at external storage when dir is empty or not a folder. */
    public void chooseDirectory(String dir) {
        // A null dir becomes new File(""), which is not a directory, so it falls back the same way
        // as an empty one.
        File start = new File(dir == null ? "" : dir);
        show(start.isDirectory() ? start : Environment.getExternalStorageDirectory());
    }

    private void show(final File dir) {
        final List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles gives null when the folder cannot be listed; the dialog then shows only "..",
        // or nothing at the root.
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    names.add(f.getName());
                }
            }
        }
        Collections.sort(names);
        // ".." is added after sorting so it stays at index 0 above the names; at the filesystem
        // root getParentFile is null and no ".." row appears.
        if (dir.getParentFile() != null) {
            names.add(0, "..");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(dir.getAbsolutePath())
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same final names list the dialog shows, so index 0 is
                        // ".." whenever it was added.
                        String name = names.get(which);
                        show("..".equals(name) ? dir.getParentFile() : new File(dir, name));
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dir is the folder this dialog was built for, so OK returns the folder
                        // currently listed, not the one last tapped.
                        listener.onChosenDir(dir.getAbsolutePath());
                    }
                })
                .setNegativeButton("Cancel", null);
        if (newFolderEnabled) {
            builder.setNeutralButton("New folder", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    askNewFolder(dir);
                }
            });
        }
        builder.show();
    }

    private void askNewFolder(final File dir) {
        final EditText input = new EditText(activity);
        new AlertDialog.Builder(activity)
                .setTitle("New folder name")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File created = new File(dir, input.getText().toString());
                        // mkdir returns false for a name that already exists or cannot be created,
                        // and the list then reopens at dir.
                        show(created.mkdir() ? created : dir);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
