/*
 * Displays one AppStat from the shared MainActivity.items list as a column of labeled rows, and
 * rebuilds every row from the current item on each refresh tick, arrow press or details toggle.
 * onCreate binds the views and uses the static position and listHash to decide whether to pick up
 * where the last visit left off. onResume starts a self-rescheduling task on the main thread that
 * calls updateDetails, and onPause stops it. Each row has a stored boolean preference keyed by a
 * string such as "S601": in normal mode a row appears only when its preference is set (and, for
 * several rows, only when its value is nonzero), while details mode shows every row with its
 * checkbox so the preferences can be toggled. The static fields outlive the activity, and the edit
 * button hands position and listHash to AEditor.
 */
package com.drarilia.dda;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarilia.dda.core.AppStat;
import com.drarilia.dda.data.PathRepository;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Shows the properties of one entry of MainActivity.items at a time, chosen by position, with arrows to
 * step through the list; while resumed the values are refreshed every second.
 */
public class AProp extends AppCompatActivity implements View.OnClickListener
{
	/* Class variables */

	public static              int         position      = 0;
	/**
	 * Sum of the hash codes of the first and last items from the last time the list was opened. A
	 * mismatch in onCreate is treated as a different list and resets position, so two lists with
	 * equal first and last items count as the same list.
	 */
	public static              Long        listHash      = 0L;
	/**
	 * When true, every row and its checkbox is shown regardless of the stored preferences. Being
	 * static, it carries over to the next opening for the same list; cancel or a list change
	 * clears it.
	 */
	private static             boolean     showDetails   = false;

	/* Interface variables */

	private CheckBox cbType, cbName, cbCategory, cbPath, cbComment, cbSize, cbDownloaded, cbRemaining, cbTransferred, cbProgress, cbDownloadRate;
	private CheckBox cbUploadRate, cbPeers, cbRatio, cbInfoHash, cbFlags, cbPieceInfo, cbOptions, cbComplete, cbSeeding, cbModified, cbAccessed, cbTrackers, cbChecksums;
	private TextView labelType, labelName, labelCategory, labelPath, labelComment, labelSize, labelDownloaded, labelRemaining, labelTransferred, labelProgress, labelDownloadRate;
	private TextView labelUploadRate, labelPeers, labelRatio, labelInfoHash, labelFlags, labelPieceInfo, labelOptions, labelComplete, labelCreated, labelModified, labelAccessed, labelTrackers, labelChecksums;
	/**
	 * Row containers are hidden with GONE or shown through showField. Each row pairs with the
	 * checkbox and label that carry the same resource number, for example l601 with c601 and t601.
	 */
	private LinearLayout rowType, rowName, rowCategory, rowPath, rowComment, rowSize, rowDownloaded, rowRemaining, rowTransferred, rowProgress, rowDownloadRate;
	private LinearLayout rowUploadRate, rowPeers, rowRatio, rowInfoHash, rowFlags, rowPieceInfo, rowOptions, rowComplete, rowCreated, rowModified, rowAccessed, rowTrackers, rowChecksums;
	private TextView titleView, positionView;

	/* Refresh handler variables */

	private Handler refreshHandler;
	/**
	 * Both this task and refreshHandler exist only between onResume and onPause; onPause sets them
	 * to null.
	 */
	private Runnable refreshTask;

	/* Initialize activity */

	@ Override public void onCreate (Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate and setContentView so it applies to the inflated
		// layout. If the helper's initialization or theme lookup throws, the activity closes at
		// once.
		try {
			AppHelper.init(getApplicationContext());
			setTheme(AppHelper.getThemeId());
		} catch (Throwable e) {
			finish();
			return;
		}
		super.onCreate(savedInstanceState);
		// With no items there is nothing to show, and this check also guards the get(0) and
		// get(size - 1) calls below.
		if (MainActivity.items == null || MainActivity.items.size() == 0) {
			finish();
			return;
		}
		try {
			setContentView(R.layout.activity_prop);
		} catch (Throwable e) {
			finish();
			return;
		}
		/* Check for list changes */
		int firstHash = MainActivity.items.get(0).hashCode();
		// Example: a first item hashing to 10 and a last item hashing to 25 give 35, and reopening
		// with the same end items finds listHash already at 35, so position is kept.
		long hash = firstHash + MainActivity.items.get(MainActivity.items.size() - 1).hashCode();
		// A different list, or one too short for the saved position, restarts at the first item
		// with details hidden; otherwise the static position and showDetails from the last visit
		// are kept.
		if (listHash != hash || position >= MainActivity.items.size()) {
			position = 0;
			showDetails = false;
		}
		// The hash is stored after the comparison, so the next onCreate compares against this
		// list.
		listHash = hash;
		AppHelper.setupScrollView((NestedScrollView) findViewById(R.id.scrollview));
		/* Buttons */
		Button button = (Button) findViewById(R.id.prop_canc);
		AppHelper.setButtonText(button, R.string.s018);
		AppHelper.styleButton(button, true);
		button.setOnClickListener(this);
		ImageButton prefButton = (ImageButton) findViewById(R.id.prop_pref);
		ImageButton editButton = (ImageButton) findViewById(R.id.prop_edit);
		AppHelper.styleButton(prefButton);
		AppHelper.styleButton(editButton);
		prefButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		/* If there are several items in the list, show arrows */
		if (MainActivity.items.size() > 1) {
			ImageButton rightButton = (ImageButton) findViewById(R.id.prop_right);
			ImageButton leftButton = (ImageButton) findViewById(R.id.prop_left);
			AppHelper.styleButton(rightButton);
			AppHelper.styleButton(leftButton);
			rightButton.setVisibility(View.VISIBLE);
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			leftButton.setOnClickListener(this);
		}
		/* Title & position */
		titleView = (TextView) findViewById(R.id.prop_tit);
		// Only one of the title and the position counter is visible at a time; updateDetails
		// chooses between them by list size.
		positionView = (TextView) findViewById(R.id.prop_pos);
		/* Rows */
		/* 01 */ rowType = (LinearLayout) findViewById(R.id.l601);
		/* 02 */ rowName = (LinearLayout) findViewById(R.id.l011);
		/* 03 */ rowCategory = (LinearLayout) findViewById(R.id.l116);
		/* 04 */ rowPath = (LinearLayout) findViewById(R.id.l604);
		/* 05 */ rowComment = (LinearLayout) findViewById(R.id.l010);
		/* 06 */ rowSize = (LinearLayout) findViewById(R.id.l119);
		/* 07 */ rowDownloaded = (LinearLayout) findViewById(R.id.l234);
		/* 08 */ rowRemaining = (LinearLayout) findViewById(R.id.l608);
		/* 09 */ rowTransferred = (LinearLayout) findViewById(R.id.l236);
		/* 10 */ rowProgress = (LinearLayout) findViewById(R.id.l233);
		/* 11 */ rowDownloadRate = (LinearLayout) findViewById(R.id.l237);
		/* 12 */ rowUploadRate = (LinearLayout) findViewById(R.id.l238);
		/* 13 */ rowPeers = (LinearLayout) findViewById(R.id.l2152);
		/* 14 */ rowRatio = (LinearLayout) findViewById(R.id.l2172);
		/* 15 */ rowInfoHash = (LinearLayout) findViewById(R.id.l617);
		/* 16 */ rowFlags = (LinearLayout) findViewById(R.id.l270);
		/* 17 */ rowPieceInfo = (LinearLayout) findViewById(R.id.l2502);
		/* 18 */ rowOptions = (LinearLayout) findViewById(R.id.l200);
		/* 19 */ rowComplete = (LinearLayout) findViewById(R.id.l616);
		/* 20 */ rowCreated = (LinearLayout) findViewById(R.id.l613);
		/* 21 */ rowModified = (LinearLayout) findViewById(R.id.l614);
		/* 22 */ rowAccessed = (LinearLayout) findViewById(R.id.l615);
		/* 23 */ rowTrackers = (LinearLayout) findViewById(R.id.l700);
		/* 24 */ rowChecksums = (LinearLayout) findViewById(R.id.l711);
		/* Checkboxes */
		/* 01 */ cbType = (CheckBox) findViewById(R.id.c601);
		/* 02 */ cbName = (CheckBox) findViewById(R.id.c011);
		/* 03 */ cbCategory = (CheckBox) findViewById(R.id.c116);
		/* 04 */ cbPath = (CheckBox) findViewById(R.id.c604);
		/* 05 */ cbComment = (CheckBox) findViewById(R.id.c010);
		/* 06 */ cbSize = (CheckBox) findViewById(R.id.c119);
		/* 07 */ cbDownloaded = (CheckBox) findViewById(R.id.c234);
		/* 08 */ cbRemaining = (CheckBox) findViewById(R.id.c608);
		/* 09 */ cbTransferred = (CheckBox) findViewById(R.id.c236);
		/* 10 */ cbProgress = (CheckBox) findViewById(R.id.c233);
		/* 11 */ cbDownloadRate = (CheckBox) findViewById(R.id.c237);
		/* 12 */ cbUploadRate = (CheckBox) findViewById(R.id.c238);
		/* 13 */ cbPeers = (CheckBox) findViewById(R.id.c2152);
		/* 14 */ cbRatio = (CheckBox) findViewById(R.id.c2172);
		/* 15 */ cbInfoHash = (CheckBox) findViewById(R.id.c617);
		/* 16 */ cbFlags = (CheckBox) findViewById(R.id.c270);
		/* 17 */ cbPieceInfo = (CheckBox) findViewById(R.id.c2502);
		/* 18 */ cbOptions = (CheckBox) findViewById(R.id.c200);
		/* 19 */ cbComplete = (CheckBox) findViewById(R.id.c616);
		/* 20 */ cbSeeding = (CheckBox) findViewById(R.id.c613);
		/* 21 */ cbModified = (CheckBox) findViewById(R.id.c614);
		/* 22 */ cbAccessed = (CheckBox) findViewById(R.id.c615);
		/* 23 */ cbTrackers = (CheckBox) findViewById(R.id.c700);
		/* 24 */ cbChecksums = (CheckBox) findViewById(R.id.c711);
		/* Text Labels */
		/* 01 */ labelType = (TextView) findViewById(R.id.t601);
		/* 02 */ labelName = (TextView) findViewById(R.id.t011);
		/* 03 */ labelCategory = (TextView) findViewById(R.id.t116);
		/* 04 */ labelPath = (TextView) findViewById(R.id.t604);
		/* 05 */ labelComment = (TextView) findViewById(R.id.t010);
		/* 06 */ labelSize = (TextView) findViewById(R.id.t119);
		/* 07 */ labelDownloaded = (TextView) findViewById(R.id.t234);
		/* 08 */ labelRemaining = (TextView) findViewById(R.id.t608);
		/* 09 */ labelTransferred = (TextView) findViewById(R.id.t236);
		/* 10 */ labelProgress = (TextView) findViewById(R.id.t233);
		/* 11 */ labelDownloadRate = (TextView) findViewById(R.id.t237);
		/* 12 */ labelUploadRate = (TextView) findViewById(R.id.t238);
		/* 13 */ labelPeers = (TextView) findViewById(R.id.t2152);
		/* 14 */ labelRatio = (TextView) findViewById(R.id.t2172);
		/* 15 */ labelInfoHash = (TextView) findViewById(R.id.t617);
		/* 16 */ labelFlags = (TextView) findViewById(R.id.t270);
		/* 17 */ labelPieceInfo = (TextView) findViewById(R.id.t2502);
		/* 18 */ labelOptions = (TextView) findViewById(R.id.t200);
		/* 19 */ labelComplete = (TextView) findViewById(R.id.t616);
		/* 20 */ labelCreated = (TextView) findViewById(R.id.t613);
		/* 21 */ labelModified = (TextView) findViewById(R.id.t614);
		/* 22 */ labelAccessed = (TextView) findViewById(R.id.t615);
		/* 23 */ labelTrackers = (TextView) findViewById(R.id.t700);
		/* 24 */ labelChecksums = (TextView) findViewById(R.id.t711);
		/* Checkbox listeners */
		cbType.setOnClickListener(this);
		// Every checkbox routes to onClick, which only flips the stored preference. The box's
		// checked state and the row visibility catch up at the next refresh tick, within one
		// second.
		cbName.setOnClickListener(this);
		cbCategory.setOnClickListener(this);
		cbPath.setOnClickListener(this);
		cbComment.setOnClickListener(this);
		cbSize.setOnClickListener(this);
		cbDownloaded.setOnClickListener(this);
		cbRemaining.setOnClickListener(this);
		cbTransferred.setOnClickListener(this);
		cbProgress.setOnClickListener(this);
		cbDownloadRate.setOnClickListener(this);
		cbUploadRate.setOnClickListener(this);
		cbPeers.setOnClickListener(this);
		cbRatio.setOnClickListener(this);
		cbInfoHash.setOnClickListener(this);
		cbFlags.setOnClickListener(this);
		cbPieceInfo.setOnClickListener(this);
		cbOptions.setOnClickListener(this);
		cbComplete.setOnClickListener(this);
		cbSeeding.setOnClickListener(this);
		cbModified.setOnClickListener(this);
		cbAccessed.setOnClickListener(this);
		cbTrackers.setOnClickListener(this);
		cbChecksums.setOnClickListener(this);
	}

	/* Refresh the properties every second while resumed */

	@ Override protected void onResume ()
	{
		super.onResume();
		// The Handler is created on the main thread, so the task and its view updates run on the
		// UI thread. The task is run once synchronously right after creation, which fills the rows
		// at resume instead of after the first delay.
		refreshHandler = new Handler();
		/* Refresh task */
		refreshTask = new Runnable () {
			@ Override public final void run ()
			{
				// onPause sets refreshHandler to null, so a run that arrives after the pause
				// neither updates the views nor reschedules.
				if (refreshHandler != null && refreshHandler != null) {
					updateDetails();
					// The task reposts itself 1000 ms later, which gives one update per second for
					// as long as the activity stays resumed.
					refreshHandler.postDelayed(refreshTask, 1000);
				}}};
		/* Start the refresh handler */
		refreshTask.run();
	}

	/* Stop the refresh handler on pause */

	@ Override protected void onPause ()
	{
		if (refreshHandler != null && refreshHandler != null) {
			// Removing the pending callbacks stops the loop, and setting both fields to null
			// afterwards stops any run already underway from posting again.
			refreshHandler.removeCallbacks(refreshTask);
		}
		refreshHandler = null;
		refreshTask = null;
		super.onPause();
	}

	/* Button & checkbox click event handler */

	@ Override public void onClick (View view)
	{
		/* Handle the clicked view */
		switch (view.getId()) {

			/* Button - Cancel */

			case R.id.prop_canc: {
				// These resets make the next opening start at the first item with details hidden.
				// Because MainActivity.items is cleared, the list has to be supplied again before
				// this screen can show anything.
				position = 0;
				showDetails = false;
				MainActivity.items = null;
				AEditor.active = false;
				final Handler handler = new Handler ();
				// The activity finishes 50 ms later; a refresh that runs in between finds
				// MainActivity.items null and returns at once.
				handler.postDelayed(new Runnable () { public void run () {finish();}}, 50);
				return;
			}

			/* Button - Right arrow */

			case R.id.prop_right: {
				// Stepping stops at the last index with no wraparound; with 3 items, position 2
				// ignores further right presses.
				if (position < MainActivity.items.size() - 1) {
					// The rows are redrawn immediately instead of waiting for the next tick.
					position++; updateDetails();
				}
				return;
			}

			/* Button - Left arrow */

			case R.id.prop_left: {
				// Stepping stops at index 0, and the left arrow does not wrap to the end.
				if (position > 0) {
					position--; updateDetails();
				}
				return;
			}

			/* Button - Toggle showing all properties and their checkboxes */

			case R.id.prop_pref: {
				// The toggle redraws at once. In details mode all rows are shown, even those whose
				// preference is off or whose value is zero.
				showDetails = !showDetails;
				updateDetails();
				return;
			}

			/* Button - Edit this item */

			case R.id.prop_edit: {
				// AEditor receives the current position and listHash through its static fields.
				// This activity then finishes before the editor is started, which removes it from
				// the back stack.
				AEditor.position = position;
				AEditor.listHash = listHash;
				finish();
				AppHelper.startActivity(new Intent (AppHelper.context, AEditor.class));
				return;
			}

			/* Switch - Show Type */

			case R.id.c601: { AppHelper.togglePref("S601"); return; }

			/* Switch - Show Name */

			case R.id.c011: { AppHelper.togglePref("S011"); return; }

			/* Switch - Show Path */

			case R.id.c604: { AppHelper.togglePref("S604"); return; }

			/* Switch - Show Category */

			case R.id.c116: { AppHelper.togglePref("S116"); return; }

			/* Switch - Show Comment */

			case R.id.c010: { AppHelper.togglePref("S010"); return; }

			/* Switch - Show Size */

			case R.id.c119: { AppHelper.togglePref("S119"); return; }

			/* Switch - Show Downloaded */

			case R.id.c234: { AppHelper.togglePref("S234"); return; }

			/* Switch - Show Remaining */

			case R.id.c608: { AppHelper.togglePref("S608"); return; }

			/* Switch - Show Transferred */

			case R.id.c236: { AppHelper.togglePref("S236"); return; }

			/* Switch - Show Progress */

			case R.id.c233: { AppHelper.togglePref("S233"); return; }

			/* Switch - Show Download Rate */

			case R.id.c237: { AppHelper.togglePref("S237"); return; }

			/* Switch - Show Upload Rate */

			case R.id.c238: { AppHelper.togglePref("S238"); return; }

			/* Switch - Show Peers */

			case R.id.c2152: { AppHelper.togglePref("S2152"); return; }

			/* Switch - Show Ratio */

			case R.id.c2172: { AppHelper.togglePref("S2172"); return; }

			/* Switch - Show Infohash */

			case R.id.c617: { AppHelper.togglePref("S617"); return; }

			/* Switch - Show Options */

			case R.id.c200: { AppHelper.togglePref("S200"); return; }

			/* Switch - Show Piece Information */

			case R.id.c2502: { AppHelper.togglePref("S2502"); return; }

			/* Switch - Show Flags */

			case R.id.c270: { AppHelper.togglePref("S270"); return; }

			/* Switch - Show Checksums */

			case R.id.c711: { AppHelper.togglePref("S711"); return; }

			/* Switch - Show State */

			case R.id.c616: { AppHelper.togglePref("S616"); return; }

			/* Switch - Show Creation time */

			case R.id.c613: { AppHelper.togglePref("S613"); return; }

			/* Switch - Show Modified */

			case R.id.c614: { AppHelper.togglePref("S614"); return; }

			/* Switch - Show Accessed */

			case R.id.c615: { AppHelper.togglePref("S615"); return; }

			/* Switch - Show Trackers */

			case R.id.c700: { AppHelper.togglePref("S700"); return; }
		}
	}

	/* Show the properties of the current item */

	private void updateDetails ()
	{
		/* Do nothing if the list is empty */
		if (MainActivity.items == null || MainActivity.items.size() == 0) {return;}
		/* Get the current object in the list */
		AppStat appStat = MainActivity.items.get(position);
		/* Show list position */
		if (MainActivity.items.size() > 1) {
			// With several items the title is replaced by a 1-based counter; for example, position
			// 0 of 5 reads "1/5".
			titleView.setVisibility (View.GONE);
			positionView.setVisibility (View.VISIBLE);
			AppHelper.setLabel(positionView, String.valueOf(position + 1) + "/" + MainActivity.items.size());
		} else {
			// A single item shows the title and hides the counter.
			titleView.setVisibility (View.VISIBLE);
			positionView.setVisibility (View.GONE);
		}
		/* Hide/show the checkboxes */
		cbType.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		// All checkboxes appear or disappear together with showDetails.
		cbName.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbCategory.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbPath.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbComment.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbSize.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbDownloaded.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbRemaining.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbTransferred.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbProgress.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbDownloadRate.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbUploadRate.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbPeers.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbRatio.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbInfoHash.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbFlags.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbPieceInfo.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbOptions.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbComplete.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbSeeding.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbModified.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbAccessed.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbTrackers.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		cbChecksums.setVisibility (showDetails ? View.VISIBLE : View.GONE);
		/* Show the status of the checkboxes */
		cbType.setChecked (AppHelper.getBoolean("S601"));
		// Checked states are reloaded from the stored preferences on every update. This is how a
		// toggle made in onClick becomes visible.
		cbName.setChecked (AppHelper.getBoolean("S011"));
		cbCategory.setChecked (AppHelper.getBoolean("S116"));
		cbPath.setChecked (AppHelper.getBoolean("S604"));
		cbComment.setChecked (AppHelper.getBoolean("S010"));
		cbSize.setChecked (AppHelper.getBoolean("S119"));
		cbDownloaded.setChecked (AppHelper.getBoolean("S234"));
		cbRemaining.setChecked (AppHelper.getBoolean("S608"));
		cbTransferred.setChecked (AppHelper.getBoolean("S236"));
		cbProgress.setChecked (AppHelper.getBoolean("S233"));
		cbDownloadRate.setChecked (AppHelper.getBoolean("S237"));
		cbUploadRate.setChecked (AppHelper.getBoolean("S238"));
		cbPeers.setChecked (AppHelper.getBoolean("S2152"));
		cbRatio.setChecked (AppHelper.getBoolean("S2172"));
		cbInfoHash.setChecked (AppHelper.getBoolean("S617"));
		cbFlags.setChecked (AppHelper.getBoolean("S270"));
		cbPieceInfo.setChecked (AppHelper.getBoolean("S2502"));
		cbOptions.setChecked (AppHelper.getBoolean("S200"));
		cbComplete.setChecked (AppHelper.getBoolean("S616"));
		cbSeeding.setChecked (AppHelper.getBoolean("S613"));
		cbModified.setChecked (AppHelper.getBoolean("S614"));
		cbAccessed.setChecked (AppHelper.getBoolean("S615"));
		cbTrackers.setChecked (AppHelper.getBoolean("S700"));
		cbChecksums.setChecked (AppHelper.getBoolean("S711"));

/* 02 Display name */

		if (!showDetails && !AppHelper.getBoolean("S011")) {
			// Each row below follows the same rule: it is hidden when details mode is off and its
			// preference is off; otherwise it is filled through showField, which also makes it
			// visible again. Rows are handled in a different order from their numbering, and each
			// one is independent of the others.
			rowName.setVisibility (View.GONE);
		} else {
			showField (rowName, labelName, appStat.name);
		}

/* 04 Display path */

		if (!showDetails && !AppHelper.getBoolean("S604")) {
			rowPath.setVisibility (View.GONE);
		} else {
			String path;
			// A path stored on the item takes precedence; otherwise PathRepository supplies one.
			if (appStat.path.length() != 0) {
				path = appStat.path;
			} else {
				path = PathRepository.getPath(appStat);
			}
			if (path.length() != 0) {
				// A non-empty path is parsed as a Uri, reduced to its decoded last segment, and
				// stripped of "/" plus the item name. For example, a decoded segment
				// "primary:Download/movie" for the name "movie" becomes "primary:Download".
				path = Uri.parse(path).getLastPathSegment().replace("/" + appStat.name, "");
			} else {
				// If both path sources are empty, the default path for the item is shown instead.
				path = PathRepository.getDefaultPath(appStat);
			}
			showField (rowPath, labelPath, path);
		}

/* 05 Display comment */

		if (!showDetails && !AppHelper.getBoolean("S010")) {
			rowComment.setVisibility (View.GONE);
		} else if (appStat.commentHidden) {
			// A comment flagged as hidden stays hidden even in details mode. It is the only row
			// whose hiding also applies while showDetails is true.
			rowComment.setVisibility (View.GONE);
		} else {
			showField (rowComment, labelComment, appStat.comment);
		}

/* 06 Display size */

		if (!showDetails && (!AppHelper.getBoolean("S119") || appStat.totalSize == 0)) {
			// In normal mode the size row is also hidden when totalSize is 0. The size is shown
			// both through formatSize and through formatSizeBytes.
			rowSize.setVisibility (View.GONE);
		} else {
			showField (rowSize, labelSize, AppHelper.formatSize(appStat.totalSize) + " (" + AppHelper.formatSizeBytes(appStat.totalSize) + ")");
		}

/* 07 Display downloaded */

		final long downloaded = appStat.downloaded;

		// In normal mode the downloaded row is shown only while the download is partly done. With
		// totalSize 1000, a downloaded value of 0 or 1000 hides it and 400 shows it.
		if (!showDetails && (!AppHelper.getBoolean("S234") || downloaded == appStat.totalSize || downloaded == 0)) {
			rowDownloaded.setVisibility (View.GONE);
		} else {
			showField (rowDownloaded, labelDownloaded, AppHelper.formatSize(downloaded) + " (" + AppHelper.formatSizeBytes(downloaded) + ")");
		}

/* 08 Display remaining */

		final long remaining = appStat.totalSize - downloaded;

		// remaining is totalSize minus downloaded, so the same test applies in reverse: with 1000
		// total and 400 downloaded, 600 is shown, while 0 or 1000 remaining hides the row.
		if (!showDetails && (!AppHelper.getBoolean("S608") || remaining == appStat.totalSize || remaining == 0)) {
			rowRemaining.setVisibility (View.GONE);
		} else {
			showField (rowRemaining, labelRemaining, AppHelper.formatSize(remaining) + " (" + AppHelper.formatSizeBytes(remaining) + ")");
		}

/* 09 Display transferred */

		if (!showDetails && (!AppHelper.getBoolean("S236") || appStat.transferred == 0)) {
			rowTransferred.setVisibility (View.GONE);
		} else {
			showField (rowTransferred, labelTransferred, AppHelper.formatSize(appStat.transferred) + " (" + AppHelper.formatSizeBytes(appStat.transferred) + ")");
		}

/* 10 Display progress */

		if (!showDetails && (!AppHelper.getBoolean("S233") || remaining == appStat.totalSize  || remaining == 0)) {
			// Progress uses the same partly-done test as remaining. A zero totalSize prints "0%"
			// without calling formatProgress.
			rowProgress.setVisibility (View.GONE);
		} else {
			showField (rowProgress, labelProgress, (appStat.totalSize == 0 ? "0" : AppHelper.formatProgress(appStat)) + "%");
		}

/* 11 Display download rate */

		if (!showDetails && (!AppHelper.getBoolean("S237") || appStat.speed == 0)) {
			// Rate rows are hidden in normal mode while the rate is 0.
			rowDownloadRate.setVisibility (View.GONE);
		} else {
			showField (rowDownloadRate, labelDownloadRate, AppHelper.formatSpeed(appStat.speed).toString());
		}

/* 12 Display upload rate */

		if (!showDetails && (!AppHelper.getBoolean("S238") || appStat.uploadRate == 0)) {
			rowUploadRate.setVisibility (View.GONE);
		} else {
			showField (rowUploadRate, labelUploadRate, AppHelper.formatSpeed(appStat.uploadRate).toString());
		}

/* 20 Display creation time */

		Calendar calendar = Calendar.getInstance();
		// One Calendar is reused for the three timestamps, and each one is loaded just before its
		// row. A time value of 0 hides that row in normal mode.
		calendar.setTimeInMillis(appStat.created);

		if (!showDetails && (!AppHelper.getBoolean("S613") || appStat.created == 0)) {
			rowCreated.setVisibility (View.GONE);
		} else {
			// The time is formatted with the default date-time style of the device locale.
			showField (rowCreated, labelCreated, DateFormat.getDateTimeInstance().format(calendar.getTime()));
		}

/* 21 Display modification time */

		calendar.setTimeInMillis(appStat.modified);

		if (!showDetails && (!AppHelper.getBoolean("S614") || appStat.modified == 0)) {
			rowModified.setVisibility (View.GONE);
		} else {
			showField (rowModified, labelModified, DateFormat.getDateTimeInstance().format(calendar.getTime()));
		}

/* 22 Display access time */

		calendar.setTimeInMillis(appStat.accessed);

		if (!showDetails && (!AppHelper.getBoolean("S615") || appStat.accessed == 0)) {
			rowAccessed.setVisibility (View.GONE);
		} else {
			showField (rowAccessed, labelAccessed, DateFormat.getDateTimeInstance().format(calendar.getTime()));
		}

/* 19 Display state */

		if (!showDetails && !AppHelper.getBoolean("S616")) {
			rowComplete.setVisibility (View.GONE);
		} else {
			// Only a completed download (state 2) selects s627; any other state selects s626.
			showField (rowComplete, labelComplete, AppHelper.getString((appStat.state == 2 ? R.string.s627 : R.string.s626)));
		}

/* 03 Display category */

		if (!showDetails && !AppHelper.getBoolean("S116")) {
			rowCategory.setVisibility (View.GONE);
		} else {
			// The category value is used directly as an index into the array of category names.
			showField (rowCategory, labelCategory, AppHelper.formatText(AppHelper.getCategoryNames()[appStat.category]));
		}

/* 23 Display trackers */

		if (!showDetails && !AppHelper.getBoolean("S700")) {
			rowTrackers.setVisibility (View.GONE);
		} else {
			// The tracker text comes from PathRepository on every update.
			showField (rowTrackers, labelTrackers, PathRepository.getTrackers(appStat));
		}

/* 13 Display peers */

		if (!showDetails && !AppHelper.getBoolean("S2152")) {
			rowPeers.setVisibility (View.GONE);
		} else {
			// The peer count is followed by a space and the s216 string.
			showField (rowPeers, labelPeers, String.valueOf(PathRepository.getPeerCount(appStat)) + " " + AppHelper.getString(R.string.s216));
		}

/* 14 Display ratio */

		int ratio = PathRepository.getRatio(appStat);

		if (!showDetails && !AppHelper.getBoolean("S2172")) {
			rowRatio.setVisibility (View.GONE);
		} else {
			// When getRatio returns 961 the row shows "MAX". Any other value goes through
			// convertRatio and is shown like the size rows, as a formatted size with its byte
			// count in parentheses.
			showField (rowRatio, labelRatio, ratio == 961 ? "MAX" : String.valueOf(AppHelper.formatSize((long) AppHelper.convertRatio(ratio)) + " (" + AppHelper.formatSizeBytes((long) AppHelper.convertRatio(ratio)) + ")"));
		}

/* 01 Display type */

		if (!showDetails && !AppHelper.getBoolean("S601")) {
			rowType.setVisibility (View.GONE);
		} else {
			// The type value is used directly as an index into the array of type names.
			showField (rowType, labelType, AppHelper.formatText(AppHelper.getTypeNames()[appStat.type]));
		}

/* 15 Display infohash */

		if (!showDetails && (!AppHelper.getBoolean("S617") || appStat.infoHash.length() == 0)) {
			// In normal mode the infohash row is also hidden when the infohash is empty.
			rowInfoHash.setVisibility (View.GONE);
		} else {
			showField (rowInfoHash, labelInfoHash, appStat.infoHash);
		}

/* 16 Display flags */

		String flagText = "";

		// Each flag that is set appends its label plus "; ", and the trailing separator is cut
		// afterwards; two flags A and B build "A; B; ", which becomes "A; B".
		if (PathRepository.hasFlag111(appStat)) {
			flagText += AppHelper.getString(R.string.s111) + "; ";
		}

		if (PathRepository.hasFlag110(appStat)) {
			flagText += AppHelper.getString(R.string.s110) + "; ";
		}

		if (PathRepository.hasFlag104(appStat)) {
			flagText += AppHelper.getString(R.string.s104) + "; ";
		}

		if (PathRepository.hasFlag103(appStat)) {
			flagText += AppHelper.getString(R.string.s103) + "; ";
		}

		if (PathRepository.hasFlag273(appStat)) {
			flagText += AppHelper.getString(R.string.s273) + "; ";
		}

		if (PathRepository.hasFlag274(appStat)) {
			flagText += AppHelper.getString(R.string.s274) + "; ";
		}

		if (flagText.endsWith("; ")) {
			flagText = flagText.substring(0, flagText.length() - 2);
		}

		// When no flags are set, the text falls back to the s076 string. The next test compares
		// against that string to hide the row in normal mode, while details mode shows it.
		String flags = (flagText.length() == 0 ? AppHelper.getString(R.string.s076) : AppHelper.formatText(flagText));

		if (!showDetails && (!AppHelper.getBoolean("S270") || flags.compareTo(AppHelper.getString(R.string.s076)) == 0)) {
			rowFlags.setVisibility (View.GONE);
		} else {
			showField (rowFlags, labelFlags, flags);
		}

/* 18 Display options */

		String optionText = "";

		// Option 122 is listed only when its value is exactly 1; the other two options are plain
		// yes/no checks.
		if (PathRepository.getOption122(appStat) == 1) {
			optionText += AppHelper.getString(R.string.s122) + "; ";
		}

		if (PathRepository.hasOption204(appStat)) {
			optionText += AppHelper.getString(R.string.s204) + "; ";
		}

		if (PathRepository.hasOption290(appStat)) {
			optionText += AppHelper.getString(R.string.s290) + "; ";
		}

		if (optionText.endsWith("; ")) {
			optionText = optionText.substring(0, optionText.length() - 2);
		}

		// The options row follows the same pattern as flags: joined with "; ", trimmed, and
		// replaced by s076 when empty.
		String options = (optionText.length() == 0 ? AppHelper.getString(R.string.s076) : AppHelper.formatText(optionText));

		if (!showDetails && (!AppHelper.getBoolean("S200") || options.compareTo(AppHelper.getString(R.string.s076)) == 0)) {
			rowOptions.setVisibility (View.GONE);
		} else {
			showField (rowOptions, labelOptions, options);
		}

/* 24 Display checksums */

		String checksumText = "";

		// Only non-empty checksums are listed; with both present the text reads "MD5: x; SHA-1: y"
		// after trimming.
		if (appStat.md5.length() != 0) {
			checksumText += "MD5: " + appStat.md5 + "; ";
		}

		if (appStat.sha1.length() != 0) {
			checksumText += "SHA-1: " + appStat.sha1 + "; ";
		}

		if (checksumText.endsWith("; ")) {
			checksumText = checksumText.substring(0, checksumText.length() - 2);
		}

		String checksums = (checksumText.length() == 0 ? AppHelper.getString(R.string.s076) : AppHelper.formatText(checksumText));

		if (!showDetails && (!AppHelper.getBoolean("S711") || checksums.compareTo(AppHelper.getString(R.string.s076)) == 0)) {
			rowChecksums.setVisibility (View.GONE);
		} else {
			showField (rowChecksums, labelChecksums, checksums);
		}

/* 17 Display piece information */

		String pieceText = "";

		// Without piece information the text stays empty and falls back to s076. With it, the text
		// starts with done and total piece counts, such as "12/40", followed by each piece flag
		// that is set.
		if (PathRepository.hasPieceInfo(appStat)) {
			pieceText += (PathRepository.getPiecesDone(appStat) + "/" + PathRepository.getPieceCount(appStat) + "; ");

			if (PathRepository.hasPieceFlag255(appStat)) {
				pieceText += AppHelper.getString(R.string.s255) + "; ";
			}

			if (PathRepository.hasPieceFlag256(appStat)) {
				pieceText += AppHelper.getString(R.string.s256) + "; ";
			}

			if (PathRepository.hasPieceFlag258(appStat)) {
				pieceText += AppHelper.getString(R.string.s258) + "; ";
			}

			if (PathRepository.hasPieceFlag260(appStat)) {
				pieceText += AppHelper.getString(R.string.s260) + "; ";
			}

			if (PathRepository.hasPieceFlag262(appStat)) {
				pieceText += AppHelper.getString(R.string.s262) + "; ";
			}

			if (PathRepository.hasPieceFlag715(appStat)) {
				pieceText += AppHelper.getString(R.string.s715) + "; ";
			}
		}

		if (pieceText.endsWith("; ")) {
			pieceText = pieceText.substring(0, pieceText.length() - 2);
		}

		String pieceInfo = (pieceText.length() == 0 ? AppHelper.getString(R.string.s076) : AppHelper.formatText(pieceText));

		if (!showDetails && (!AppHelper.getBoolean("S2502") || pieceInfo.compareTo(AppHelper.getString(R.string.s076)) == 0)) {
			rowPieceInfo.setVisibility (View.GONE);
		} else {
			showField (rowPieceInfo, labelPieceInfo, pieceInfo);
		}
	}

	/* Fills in and shows the field of the current property */

	private static void showField (final LinearLayout layout, final TextView label, final String data)
	{
		// Setting the row to visible undoes a GONE from an earlier update, because the same rows
		// are reused across items and ticks.
		layout.setVisibility(View.VISIBLE);
		AppHelper.setLabel(label, data);
	}
}
