/*
 * Lets the user browse local folders and pick one, either as the location for an editor document,
 * a site's local path, or (in card mode) the default output folder. The static flags `cardMode`
 * and `editorMode` and the editor's document state decide, in onCreate, which controls appear and
 * where browsing starts. Every navigation step (row tap, recent-path dialog, new-folder dialog,
 * the two checkboxes, the app-storage button) updates `currentPath` and often `fullPath`, then
 * calls ensureCurrentDir, which creates the folder and rebuilds the list through refreshList.
 * Confirming broadcasts the choice as an "editor-path" or "site-path" intent and records the
 * folder in the recent-path store under category 2; onActivityResult does the same for a document
 * picked through the system picker.
 */
package com.drarilia.dda;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drarilia.dda.data.PathEntry;
import com.drarilia.dda.core.PathSync;
import com.drarilia.dda.data.PathStore;
import com.drarilia.dda.core.Jobs;
import com.drarilia.dda.data.SavedPath;
import com.drarilia.dda.data.PathRepository;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class APath extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, Comparator<File> {
  /**
   * Static mode flags and the browsed folder are shared with other classes; `currentPath` is
   * static, so a new instance of this screen can start from the folder the last one left.
   */
  public static boolean editorMode = true;
  public static boolean cardMode = false;
  public static String currentPath = "";

  private AppCompatActivity activity;
  private LayoutInflater inflater;
  private TextView titleText;
  private Button okayButton;
  private Button cancelButton;
  private Button loadButton;
  private Button storageLoadButton;
  private CheckBox catsCheckBox;
  private CheckBox rememberCheckBox;
  private ListView folderList;
  private String editorPath;
  private String normalizedPath;
  private String fileName;
  private String fullPath;
  private SavedPath savedPath;
  private String catsFlag;
  private int volumeIndex;
  private AlertDialog dialog;
  /**
   * Dialog modes passed to openPathDialog: recent-path chooser, clear-recent confirmation, and
   * new-subfolder prompt.
   */
  private final int listMode = 1;
  private final int clearMode = 2;
  private final int addMode = 3;

  /**
   * Case-insensitive name order used by refreshList when sorting folder entries, so "alpha" and
   * "Beta" sort as a, b regardless of case.
   */
  public int compare(File file1, File file2) {
    return file1.getName().compareToIgnoreCase(file2.getName());
  }

  @Override
  protected void onCreate(Bundle saveInstance) {
    try {
      AppHelper.init(getApplicationContext());
      this.setTheme(AppHelper.getThemeId());
    } catch (Throwable e) {
      this.finish();
      return;
    }

    super.onCreate(saveInstance);
    this.currentPathInit();
    this.activity = this;
    this.inflater = this.getLayoutInflater();

    try {
      this.setContentView(R.layout.activity_dialog);
    } catch (Throwable e) {
      this.finish();
      return;
    }

    // The screen works only in card mode or when the editor has both a document name and path;
    // otherwise it finishes at once.
    if (cardMode || (AEditor.docName != null && AEditor.docPath != null)) {
      View pathLayout = this.findViewById(R.id.dialog_path);
      this.titleText = this.findViewById(R.id.dialog_title);
      this.okayButton = this.findViewById(R.id.dialog_okay);
      this.cancelButton = this.findViewById(R.id.dialog_canc);
      AppHelper.setButtonText(this.okayButton, R.string.s016);
      AppHelper.setButtonText(this.cancelButton, R.string.s017);
      AppHelper.setButtonEnabled(this.okayButton,true);
      AppHelper.setButtonEnabled(this.cancelButton,true);
      this.okayButton.setOnClickListener(this);
      this.cancelButton.setOnClickListener(this);
      this.rememberCheckBox = pathLayout.findViewById(R.id.path_reme);
      this.catsCheckBox = pathLayout.findViewById(R.id.path_cats);
      this.rememberCheckBox.setOnClickListener(this);
      this.catsCheckBox.setOnClickListener(this);

      // The picker button and the app-storage button use the same view id, so at most one of the
      // two fields is ever set; refreshList uses `storageLoadButton` being non-null to toggle its
      // visibility.
      if (AppHelper.canPickDocument()) {
        this.loadButton = this.findViewById(R.id.dialog_load);
        AppHelper.setButtonText(this.loadButton, R.string.s501);
        AppHelper.setButtonEnabled(this.loadButton,true);
        this.loadButton.setVisibility(View.VISIBLE);
        this.loadButton.setOnClickListener(
          new View.OnClickListener() {
            public final void onClick(View v) {
              AppHelper.pickDocument(activity);
            }
          }
        );
      } else if (AppHelper.hasAppStorage()) {
        this.storageLoadButton = this.findViewById(R.id.dialog_load);
        AppHelper.setButtonText(this.storageLoadButton, R.string.s501);
        AppHelper.setButtonEnabled(this.storageLoadButton,true);
        this.storageLoadButton.setOnClickListener(
          new View.OnClickListener() {
            public final void onClick(View v) {
              // Jumps to the app storage folder, rebuilds the target file path for it, creates the
              // folder and refreshes the list.
              currentPath = AppHelper.appStoragePath.substring(0);
              fullPath = buildFullPath(currentPath);
              ensureCurrentDir();
              Jobs.refresh();
            }
          }
        );
      }

      ImageButton addButton = pathLayout.findViewById(R.id.path_adds);
      ImageButton listButton = pathLayout.findViewById(R.id.path_list);
      AppHelper.styleButton(addButton);
      AppHelper.styleButton(listButton);
      addButton.setOnClickListener(this);
      listButton.setOnClickListener(this);

      this.folderList = findViewById(R.id.dialog_list);
      this.folderList.setVisibility(View.VISIBLE);
      AppHelper.styleListView(this.folderList);
      this.folderList.setOnItemClickListener(this);
      this.folderList.setDividerHeight(0);

      // Card mode hides the path options and sets `catsFlag` to "false" so later `length()` checks
      // on it never see null.
      if (cardMode) {
        pathLayout.setVisibility(View.GONE);
        this.catsFlag = "false";
      } else {
        pathLayout.setVisibility(View.VISIBLE);
        AppHelper.applyMargins(this.findViewById(R.id.dialog_header), R.dimen.dialog_margin, R.dimen.dialog_margin, R.dimen.dialog_margin,R.dimen.dialog_bottom);

        // An already open document takes priority over the pending document name and path.
        if (AEditor.openDoc != null) {
          this.editorPath = AEditor.openDoc.path.substring(0);
          this.fileName = AEditor.openDoc.name.substring(0);
        } else {
          this.editorPath = AEditor.docPath.substring(0);
          this.fileName = AEditor.docName.substring(0);
        }

        this.normalizedPath = AppHelper.normalizePath(this.editorPath);
        this.savedPath = PathRepository.findByHost(this.normalizedPath);

        // Path options can only be edited for a new editor document without a saved location
        if (this.savedPath != null || !editorMode || AEditor.openDoc != null) {
          this.catsFlag = "";

          if (AEditor.openDoc != null) {
            this.volumeIndex = AEditor.openDoc.volumeIndex != -1 ? AEditor.openDoc.volumeIndex : AppHelper.getVolumeIndex(this.fileName);
            // Throughout, `catsFlag` is "true" (length 4), "false" (length 5) or "" (length 0), so
            // `length() == 4` means the flag is on. Here a document that already has a full path
            // always gets "false"; one without it takes its own flag, or the global preference
            // when its flag is empty.
            this.catsFlag = AEditor.openDoc.fullPath.length() == 0 ? AEditor.openDoc.catsFlag.length() != 0 ? AEditor.openDoc.catsFlag.substring(0) : Pref.catsEnabled ? "true" : "false" : "false";
            // Target path falls back from the document's own full path, to the remembered folder,
            // to the download folder, each joined with the file name by buildFullPath.
            this.fullPath = AEditor.openDoc.fullPath.length() != 0 ? AEditor.openDoc.fullPath.substring(0) : this.buildFullPath(Pref.rememberedDir.length() != 0 ? Pref.rememberedDir : Pref.downloadDir);
            currentPath = AppHelper.resolveCatsPath(this.catsFlag.length() == 4, this.fullPath);
          } else if (!editorMode) {
            // Site mode leaves `catsFlag` empty, so every later `length() == 4` test on it is
            // false.
            currentPath = ASite.localPath.length() == 0 ? Pref.downloadDir : ASite.localPath.substring(0);
          } else {
            if (this.savedPath != null) {
              // Without a saved path in editor mode, `currentPath` keeps whatever value it already
              // had.
              currentPath = this.savedPath.localPath.length() != 0 ? this.savedPath.localPath.substring(0) : Pref.downloadDir;
            }
          }

          this.catsCheckBox.setEnabled(false);
          this.rememberCheckBox.setEnabled(false);
          this.catsCheckBox.setChecked(false);
          this.rememberCheckBox.setChecked(false);

          // An open document that already has a full path does not need the picker button.
          if (this.loadButton != null && AEditor.openDoc != null && AEditor.openDoc.fullPath.length() != 0) {
            this.loadButton.setVisibility(View.GONE);
          }
        } else {
          // New editor document without a saved location: volume, flag and target path come from
          // the editor's pending values, falling back to computed defaults.
          this.volumeIndex = AEditor.docVolumeIndex != -1 ? AEditor.docVolumeIndex : AppHelper.getVolumeIndex(this.fileName);
          this.catsFlag = AEditor.docCatsFlag.length() != 0 ? AEditor.docCatsFlag.substring(0) : Pref.catsEnabled ? "true" : "false";
          this.fullPath = AEditor.docFullPath.length() != 0 ? AEditor.docFullPath.substring(0) : this.buildFullPath(Pref.rememberedDir.length() != 0 ? Pref.rememberedDir : Pref.downloadDir);

          // A non-empty `currentPath` left from earlier browsing is kept rather than reset.
          if (currentPath.length() == 0) {
            currentPath = AppHelper.resolveCatsPath(this.catsFlag.length() == 4, this.fullPath);
          }

          if (this.fileName.length() == 0 && this.editorPath.length() == 0) {
            this.catsCheckBox.setEnabled(false);
            this.rememberCheckBox.setEnabled(false);
            this.catsCheckBox.setChecked(false);
            this.rememberCheckBox.setChecked(false);
          } else {
            // The cats option can only change while no folder is remembered; the remember box
            // shows checked exactly when a remembered folder exists.
            this.catsCheckBox.setEnabled(Pref.rememberedDir.length() == 0);
            this.rememberCheckBox.setEnabled(true);
            this.catsCheckBox.setChecked(this.catsFlag.length() == 4);
            this.rememberCheckBox.setChecked(Pref.rememberedDir.length() != 0);
          }
        }

      }
    } else {
      this.finish();
    }
  }

  private void currentPathInit() {
  }

  @Override
  public void onResume() {
    super.onResume();
    this.ensureCurrentDir();
  }

  @Override
  protected void onPause() {
    this.dismissDialog();
    super.onPause();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
    // -1 is `Activity.RESULT_OK`; cancelled picks and results without a URI are ignored.
    if (resultCode != -1) {
      return;
    }

    Uri documentUri = returnIntent.getData();

    if (documentUri == null) {
      return;
    }

    try {
      int takeFlags = returnIntent.getFlags();
      // Only the read and write grant bits are kept, since those are the ones a persistable
      // permission can take.
      takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
      getContentResolver().takePersistableUriPermission(documentUri, takeFlags);

      // Card mode stores the picked URI as CARD_PATH; other modes broadcast it with a literal
      // "name" extra. Any failure here is swallowed and the screen stays open.
      if (cardMode) {
        AppHelper.saveString("CARD_PATH", documentUri.toString());
      } else {
        if (editorMode) {
          AppHelper.broadcast(new Intent("editor-path").putExtra("path", documentUri.toString()).putExtra("text", this.catsFlag).putExtra("name", "name"));
        } else {
          AppHelper.broadcast(new Intent("site-path").putExtra("path", documentUri.toString()).putExtra("name", "name"));
        }
      }

      this.finish();
    } catch (Throwable e) {}
  }

  public void onClick(View view) {
    switch(view.getId()) {
      case R.id.dialog_canc:
        // Finishing is delayed by 50 ms rather than done inline.
        new Handler().postDelayed(
          new Runnable() {
            public final void run() {
              finish();
            }
          }, 50L);

        return;

      case R.id.dialog_okay:
        if (cardMode) {
          // Card mode makes the browsed folder the new download folder, persists it, and clears
          // any picked CARD_PATH.
          AppHelper.saveString("DEFAULT_OUTPUT_FOLDER", Pref.downloadDir = currentPath.substring(0));
          AppHelper.saveString("CARD_PATH", "");
        } else {
          // For a new editor document with a remembered folder, the remembered folder follows the
          // folder just confirmed.
          if (this.savedPath == null && editorMode && AEditor.openDoc == null && Pref.rememberedDir.length() != 0 && this.catsFlag.length() != 0) {
            Pref.setRememberedDir(currentPath.substring(0));
          }

          if (editorMode) {
            AppHelper.broadcast(new Intent("editor-path").putExtra("path", this.fullPath).putExtra("text", this.catsFlag));
          } else {
            AppHelper.broadcast(new Intent("site-path").putExtra("path", currentPath));
          }
        }

        // Recent-path bookkeeping skips an empty path and the download folder (compared ignoring
        // case). An existing entry for the same path is removed from the store and sync before a
        // new entry is made, so the path is not stored twice; when the path is new and the list
        // holds more than 32 entries, the one at index 32 is removed instead, e.g. with 40 entries
        // one is evicted and one created, leaving 40.
        if (currentPath.length() != 0 && currentPath.compareToIgnoreCase(Pref.downloadDir) != 0) {
          PathEntry pathEntry = PathStore.find(2, currentPath);

          if (pathEntry == null) {
            ArrayList<PathEntry> pathList = PathStore.getAll(2);
            if (pathList.size() > 32) {
              pathEntry = pathList.get(32);
            }
          }

          if (pathEntry != null) {
            PathStore.remove(pathEntry);
            PathSync.delete(pathEntry);
          }

          new PathEntry(2, currentPath, "");
        }

        new Handler().postDelayed(
          new Runnable() {
            public final void run() {
              finish();
            }
          }, 50L);

        // The note is scheduled at 250 ms, after the 50 ms finish, and only when the download
        // folder is the app storage folder.
        if (AppHelper.hasAppStorage() && AppHelper.appStoragePath.compareTo(Pref.downloadDir) == 0) {
          new Handler().postDelayed(
            new Runnable() {
              public final void run() {
                ANote.showNoteByName("NOTE_KITKATE");
              }
            }, 250L);
        }
        return;

      case R.id.path_reme:
        // Checking stores the browsed folder as remembered, unchecking clears it; the target path
        // is then rebuilt from the remembered folder or the download folder and browsing moves
        // there. The bare "editor-path" intent carries no extras.
        Pref.setRememberedDir(this.rememberCheckBox.isChecked() ? currentPath.substring(0) : "");
        this.catsCheckBox.setEnabled(Pref.rememberedDir.length() == 0);
        this.fullPath = this.buildFullPath(Pref.rememberedDir.length() != 0 ? Pref.rememberedDir : Pref.downloadDir);
        currentPath = AppHelper.resolveCatsPath(this.catsFlag.length() == 4, this.fullPath);
        this.ensureCurrentDir();

        if (editorMode && AEditor.openDoc == null) {
          AppHelper.broadcast(new Intent("editor-path"));
        }
        return;

      case R.id.path_cats:
        // Updates the global preference and this screen's flag together, then rebuilds the path so
        // the folder reflects the new setting, and persists it as CATS_FLAG.
        Pref.catsEnabled = this.catsCheckBox.isChecked();
        this.catsFlag = Pref.catsEnabled ? "true" : "false";
        this.fullPath = this.buildFullPath(currentPath);
        currentPath = AppHelper.resolveCatsPath(this.catsFlag.length() == 4, this.fullPath);
        this.ensureCurrentDir();
        AppHelper.setBoolean("CATS_FLAG", Pref.catsEnabled);

        if (editorMode && AEditor.openDoc == null) {
          AppHelper.broadcast(new Intent("editor-path"));
        }
        return;

      case R.id.path_list:
        this.openPathDialog(this.listMode);
        return;

      case R.id.path_adds:
        this.openPathDialog(this.addMode);
        return;

      default:
    }
  }

  private void ensureCurrentDir() {
    // The mkdirs result is not checked; refreshList's write probe is what decides whether the
    // folder is usable.
    new File(currentPath).mkdirs();
    this.refreshList();
  }

  private String buildFullPath(String path) {
    // Joins the folder through `AppHelper.joinCatsPath` using the current flag and volume, then
    // appends "/" and the file name, e.g. a joined "/sdcard/Docs" with file "a.txt" gives
    // "/sdcard/Docs/a.txt".
    return new StringBuilder(String.valueOf(AppHelper.joinCatsPath(this.catsFlag.length() == 4, path, this.volumeIndex, "/"))).append("/").append(this.fileName).toString();
  }

  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // Each row's second text view holds the absolute path (the "path" key), so tapping ".." or a
    // subfolder navigates by that value.
    currentPath = ((TextView) view.findViewById(R.id.folder_item2)).getText().toString();
    this.fullPath = this.buildFullPath(currentPath);
    this.ensureCurrentDir();
  }

  private void refreshList() {
    boolean allowed = false;
    // Title shows the browsed folder joined with " + /" as separator; the flag test is true only
    // for "true".
    this.titleText.setText(AppHelper.joinCatsPath(this.catsFlag.length() != 0 && this.catsFlag.length() == 4, currentPath, this.volumeIndex, " + /"));
    List<Map<String, String>> entries = new Vector();
    Map<String, String> item = new HashMap();
    // Parent of "/storage/emulated/0" is "/storage/emulated"; for "/foo" (slash at 0) or a path
    // with no slash (-1) it is "/".
    int lastSlash = currentPath.lastIndexOf("/");
    String parentPath = lastSlash > 0 ? currentPath.substring(0, lastSlash) : "/";
    item.put("name", "..");
    item.put("path", parentPath);
    entries.add(item);

    // `listFiles` returns null for an unreadable or missing folder, leaving only the ".." row;
    // plain files are skipped.
    File[] files = new File(currentPath).listFiles();
    if (files != null) {
      Arrays.sort(files, this);
      for (File f : files) {
        if (f.isDirectory()) {
          item = new HashMap();
          item.put("name", f.getName());
          item.put("path", f.getAbsolutePath());
          entries.add(item);
        }
      }
    }

    if (this.storageLoadButton != null) {
      // The app-storage button is hidden while already browsing that folder.
      this.storageLoadButton.setVisibility(currentPath.compareTo(AppHelper.appStoragePath) == 0 ? View.GONE : View.VISIBLE);
    }

    // Probe whether the folder is writable by creating and deleting a test file
    try {
      // OK is enabled only if a file can be created here and there is something to save: card
      // mode, site mode, or an editor document with a name or path. Any exception from the probe
      // disables it.
      File testFile = new File(currentPath, "123456.789");
      new RandomAccessFile(testFile, "rw").close();
      testFile.delete();
      allowed = cardMode || (this.fileName.length() != 0 || this.editorPath.length() != 0 || !editorMode);
    } catch (Throwable e) {
      allowed = false;
    }

    AppHelper.setButtonEnabled(this.okayButton, allowed);

    SimpleAdapter adapter = new SimpleAdapter(this, entries, R.layout.item_path, new String[] {"name", "path"}, new int[] {R.id.folder_item1, R.id.folder_item2});
    this.folderList.setAdapter(adapter);
  }

  private void dismissDialog() {
    // Dismiss errors are ignored and the field is always cleared, so onPause and every dialog
    // callback can call this repeatedly.
    if (this.dialog != null) {
      try {
        this.dialog.dismiss();
      } catch (Throwable e) {}
    }

    this.dialog = null;
  }

  private void openPathDialog(int mode) {
    // No popup is shown once the activity is finishing.
    if (this.activity == null || this.activity.isFinishing()) {
      return;
    }

    final View dialogView = this.inflater.inflate(R.layout.activity_dialog, null);
    TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
    Button cancelBtn = (Button) dialogView.findViewById(R.id.dialog_canc);
    final Button okayBtn = (Button) dialogView.findViewById(R.id.dialog_okay);
    AppHelper.setButtonText(cancelBtn, R.string.s017);
    AppHelper.setButtonText(okayBtn, R.string.s016);
    AppHelper.setButtonEnabled(cancelBtn,true);
    AppHelper.setButtonEnabled(okayBtn,true);

    cancelBtn.setOnClickListener(
      new View.OnClickListener() {
        public final void onClick(View v) {
          dismissDialog();
        }
      }
    );

    if (mode == this.listMode) {
      // Chooser items, newline-joined then split: download folder first, app storage folder if
      // different, then each recent path. When the joined text exceeds 128 characters, the s021
      // string is added as the first item; choosing it opens the clear confirmation instead of
      // navigating.
      StringBuilder pathBuilder = new StringBuilder(Pref.downloadDir);

      if (AppHelper.hasAppStorage() && AppHelper.appStoragePath.compareTo(Pref.downloadDir) != 0) {
        pathBuilder.append("\n" + AppHelper.appStoragePath);
      }

      for (PathEntry entry : PathStore.getAll(2)) {
        pathBuilder.append("\n" + entry.path);
      }

      if (pathBuilder.length() > 128) {
        pathBuilder.insert(0, new StringBuilder(String.valueOf(AppHelper.getString(R.string.s021))).append("\n").toString());
      }

      final String[] pathArray = pathBuilder.toString().split("\n");
      // Stays -1 when the browsed folder matches no item, otherwise it preselects the matching
      // item (compared ignoring case).
      int currentIndex = -1;

      for (int i = 0; i < pathArray.length; ++i) {
        if (currentPath.compareToIgnoreCase(pathArray[i]) == 0) {
          currentIndex = i;
          break;
        }
      }

      this.dialog = AppHelper.Dialogs.showChoice(this.activity, R.string.s604, pathArray, currentIndex,
        new AdapterView.OnItemClickListener() {
          public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismissDialog();

            if (pathArray[position].compareToIgnoreCase(AppHelper.getString(R.string.s021)) == 0) {
              openPathDialog(clearMode);
            } else {
              // Choosing a folder rebuilds the target path from it and moves browsing to the
              // folder resolved from that path.
              fullPath = buildFullPath(pathArray[position]);
              currentPath = AppHelper.resolveCatsPath(catsFlag.length() != 0 && catsFlag.length() == 4,fullPath);
              ensureCurrentDir();
            }
          }
        }
      );
      return;
    }

    if (mode == this.clearMode) {
      // The confirmation appears only when category 2 has entries; confirming empties that
      // category and shows a toast.
      if (PathStore.getAll(2).size() != 0) {
        titleView.setText(R.string.s088);
        okayBtn.setOnClickListener(
          new View.OnClickListener() {
            public final void onClick(View v) {
              dismissDialog();
              PathStore.clear(2);
              AppHelper.toast(R.string.s075);
            }
          }
        );

        try {
          this.dialog = AppHelper.showViewDialog(this.activity, dialogView);
        } catch (Throwable e) {
          this.dialog = null;
        }
      }
      return;
    }

    if (mode == this.addMode) {
      final EditText editText = dialogView.findViewById(R.id.dialog_edit1);
      editText.setOnKeyListener(new AppHelper.BackKeyListener());
      editText.setVisibility(View.VISIBLE);

      // Because this watcher is attached before `setText("")`, that call fires it and the OK
      // button starts disabled until non-blank text is typed.
      editText.addTextChangedListener(
        new TextWatcher() {
          public final void afterTextChanged(Editable s) {
            AppHelper.setButtonEnabled(okayBtn, s.toString().trim().length() != 0);
          }

          public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          public final void onTextChanged(CharSequence s, int start, int before, int count) {}
        }
      );

      editText.setText("");
      titleView.setText(R.string.s124);
      okayBtn.setOnClickListener(
        new View.OnClickListener() {
          public final void onClick(View v) {
            dismissDialog();

            if (editText.getText().toString().trim().length() > 0) {
              // Appends the trimmed name as a subfolder, e.g. "/sdcard/Docs" plus " notes "
              // becomes "/sdcard/Docs/notes", which ensureCurrentDir then creates and lists.
              currentPath = new StringBuilder(String.valueOf(currentPath)).append("/").append(editText.getText().toString().trim()).toString();
              fullPath = buildFullPath(currentPath);
              ensureCurrentDir();
            }
          }
        }
      );

      try {
        // If showing the dialog fails, the field is reset so dismissDialog has nothing to dismiss.
        this.dialog = AppHelper.showViewDialog(this.activity, dialogView);
        AppHelper.setupInputDialog(this.dialog);
      } catch (Throwable e) {
        this.dialog = null;
      }
    }
  }
}
