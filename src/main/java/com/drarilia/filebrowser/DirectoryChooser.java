/*
 * Lets the user browse directories and hands the chosen one back to the calling activity. Browsing
 * starts from a root list taken from the intent extra "initial.directory.list", or else a single
 * external-storage entry. Tapping an entry lists its subdirectories and pushes its path onto
 * pathHistory, whose last element is the directory on screen. Back pops that stack, shows the root
 * list again when it empties, and leaves the activity only from the root list. Choose returns the
 * current path under "dir.name" after a write probe, and the create-folder dialog makes a
 * subdirectory and moves into it.
 */
package com.drarilia.filebrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarilia.adapter.TextListAdapter;
import com.drarilia.event.DirectoryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirectoryChooser extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    // load initial directories as DirectoryItems from intent or device root
    // populate listview with directory items and define on click to traverse
    // handle onBackPressed to allow user to move up the hierarchy
    // return selected directory upon completion
    private TextListAdapter adapter;
    /**
     * The top-level list, shown at start and restored whenever back empties pathHistory.
     */
    private List<DirectoryItem> rootItems;
    /**
     * Stack of absolute paths. When it is empty the root list is shown; otherwise its last entry
     * is the current directory used by choose and create folder.
     */
    private List<String> pathHistory;
    private TextView pathText;
    private ListView listView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directory_chooser);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new TextListAdapter(DirectoryChooser.this);
        pathText = (TextView) findViewById(R.id.pathBar);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.empty_view));
        if (getIntent().hasExtra("initial.directory.list"))
            rootItems = getIntent().getParcelableArrayListExtra("initial.directory.list");
        // Covers both a missing extra and an extra that yields null.
        if (rootItems == null) {
            rootItems = new ArrayList<>();

            DirectoryItem item = new DirectoryItem();
            item.path = Environment.getExternalStorageDirectory().getAbsolutePath();
            item.name = "Internal storage";
            rootItems.add(item);
        }
        adapter.addAll(rootItems);
        pathHistory = new ArrayList<>();
        listView.setOnItemClickListener(this);
        pathText.setText("Devices");
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.choose).setOnClickListener(this);
        findViewById(R.id.create_folder).setOnClickListener(this);
        // At the root list there is no current directory to create into, so the button stays
        // hidden. INVISIBLE keeps its layout space, unlike GONE.
        findViewById(R.id.create_folder).setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the non-hidden subdirectories of path, sorted by name. A path that is not a
     * directory, or lacks read or write permission, yields an empty list, so such directories open
     * as empty.
     */
    private List<DirectoryItem> listSubdirectories(String path) {
        List<DirectoryItem> items = new ArrayList<>();
        File file = new File(path);
        if (file.isDirectory() && file.canRead() && file.canWrite()) {
            for (File f : new File(path).listFiles()) {
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    DirectoryItem item = new DirectoryItem();
                    item.path = f.getAbsolutePath();
                    item.name = f.getName();
                    items.add(item);
                }
            }
        }
        // Uses String.compareTo, which is case-sensitive: "Zed" sorts before "alpha" because
        // uppercase letters have lower code points.
        Collections.sort(items, new Comparator() {
            @Override
            public final int compare(Object left, Object right) {
                return ((DirectoryItem) left).name.compareTo(((DirectoryItem) right).name);
            }
        });
        return items;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read before clear() empties the adapter that the position refers to.
        DirectoryItem di = adapter.getItem(position);
        adapter.clear();
        adapter.addAll(listSubdirectories(di.path));
        // Pushing after relisting keeps the adapter contents and the top of the stack in step.
        pathHistory.add(di.path);
        pathText.setText(pathHistory.get(pathHistory.size() - 1));
        if (findViewById(R.id.btn_layout).getVisibility()!=View.VISIBLE)
        findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.create_folder).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // For example, history [/a, /a/b] pops to [/a], and /a is listed again.
        if (pathHistory.size() > 1) {
            pathHistory.remove(pathHistory.size() - 1);
            adapter.clear();
            adapter.addAll(listSubdirectories(pathHistory.get(pathHistory.size() - 1)));
            pathText.setText(pathHistory.get(pathHistory.size() - 1));
        } else if (pathHistory.size() == 1) {
            pathHistory.remove(pathHistory.size() - 1);
            adapter.clear();
            adapter.addAll(rootItems);
            pathText.setText("Devices");
            findViewById(R.id.btn_layout).setVisibility(View.GONE);
            findViewById(R.id.create_folder).setVisibility(View.INVISIBLE);
        } else if (pathHistory.size() == 0) {
            // Only from the root list does back close the activity, with no result set here.
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose) {
            // Probes the current directory by creating a file, because File.canWrite alone may not
            // reflect whether a write will succeed.
            if (canWriteTo(pathHistory.get(pathHistory.size() - 1))) {
                Intent intent = new Intent();
                intent.putExtra("dir.name", pathHistory.get(pathHistory.size() - 1));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(DirectoryChooser.this, "Cannot write into this directory, permission denied", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.create_folder) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            final LayoutInflater inflater = LayoutInflater.from(this);
            dialog.setTitle("Create Folder");
            View dialogView = inflater.inflate(R.layout.folder_dialog, null);
            dialog.setView(dialogView);
            final EditText input = (EditText) dialogView.findViewById(R.id.add_url);
            dialog.setPositiveButton("Create", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Creates the folder under the current directory. On success it moves into the
                    // new folder exactly as a tap would; a null result means the name already
                    // existed or creation failed.
                    String newPath = createDirectory(pathHistory.get(pathHistory.size() - 1), input.getText().toString());
                    if (newPath != null) {
                        adapter.clear();
                        adapter.addAll(listSubdirectories(newPath));
                        pathHistory.add(newPath);
                        pathText.setText(pathHistory.get(pathHistory.size() - 1));
                    }
                    else
                        Toast.makeText(DirectoryChooser.this,"Cannot create folder",Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        }
    }

    /**
     * Returns the absolute path of the new directory, or null if the name already exists, mkdir
     * returns false, or an exception is thrown. mkdir creates one level only, so the parent must
     * already exist.
     */
    private static String createDirectory(String rootDirectory, String newDirectoryName) {
        String newDirectoryPath = null;
        File file = new File(rootDirectory, newDirectoryName);
        if (!file.exists()) {
            try {
                if (file.mkdir())
                    newDirectoryPath = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return newDirectoryPath;
    }

    // probes write access by creating and removing a temporary file
    private static boolean canWriteTo(String path) {
        // A name taken from the current milliseconds is unlikely to clash with an existing file.
        String fileName = "" + System.currentTimeMillis();
        File file = new File(path, fileName);
        try {
            // createNewFile returns false when the file already exists, which also gives false
            // here. I/O and security exceptions are caught and likewise yield false.
            if (file.createNewFile()) {
                file.delete();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
