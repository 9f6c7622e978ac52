/*
 * Each click on the preference inflates a fresh dialog of eight check boxes, loads them from the
 * Pref.noteButton flags and attaches one listener per box. A listener writes its box's state back
 * to the Pref field and the shared editor, refreshes the screen, and may show a single hint. Boxes
 * 1 to 7 also share a cap: when four or more are on, the listener clears one other box. That clear
 * fires the cleared box's own listener, so the cap repeats until three remain.
 */
package com.drarilia.dda;

import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Dialog of eight boxes bound to Pref.noteButton0 to noteButton7. Each change is committed at once
 * and the screen's visibility refreshed.
 */
final class NoteButtonsListener implements Preference.OnPreferenceClickListener {
	/**
	 * The listeners read these fields when they fire, not when they were attached. They therefore
	 * always act on the boxes of the most recently opened dialog.
	 */
	private CheckBox noteBox0, noteBox1, noteBox2, noteBox3, noteBox4, noteBox5,
			noteBox6, noteBox7;
	/**
	 * Set per listener instance, so the s229 toast appears only on the first change, even across
	 * reopened dialogs.
	 */
	boolean showHint;
	/**
	 * The preference screen whose visibility each listener refreshes after saving.
	 */
	private final PreferenceScreen screen;
	/**
	 * Supplies the inflater and acts as the dialog owner passed to Pref.showViewDialog.
	 */
	final Pref pref;

	NoteButtonsListener(final Pref pref, final PreferenceScreen screen) {
		this.pref = pref;
		this.screen = screen;
		showHint = true;
	}

	@Override
	public final boolean onPreferenceClick(final Preference preference) {

		// The layout is inflated again on each click, so no dialog shares views with an earlier
		// one.
		View view = pref.inflater.inflate(R.layout.dialog_check, null);
		noteBox0 = (CheckBox) view.findViewById(R.id.pcheck0);
		noteBox1 = (CheckBox) view.findViewById(R.id.pcheck1);
		noteBox2 = (CheckBox) view.findViewById(R.id.pcheck2);
		// Layout ids do not follow field order: noteBox3 uses pcheck7, and noteBox4 to noteBox7
		// use pcheck3 to pcheck6.
		noteBox3 = (CheckBox) view.findViewById(R.id.pcheck7);
		noteBox4 = (CheckBox) view.findViewById(R.id.pcheck3);
		noteBox5 = (CheckBox) view.findViewById(R.id.pcheck4);
		noteBox6 = (CheckBox) view.findViewById(R.id.pcheck5);
		noteBox7 = (CheckBox) view.findViewById(R.id.pcheck6);

		// Only noteBox0, noteBox3 and pview0 are switched visible here. The others keep their
		// layout visibility.
		noteBox0.setVisibility(View.VISIBLE);
		noteBox3.setVisibility(View.VISIBLE);
		(view.findViewById(R.id.pview0)).setVisibility(View.VISIBLE);

		noteBox0.setText(AppHelper.getString(R.string.s751));
		noteBox1.setText(AppHelper.getString(R.string.s019));
		noteBox2.setText(AppHelper.getString(R.string.s020));
		noteBox3.setText(AppHelper.getString(R.string.s012));
		noteBox4.setText(AppHelper.getString(R.string.s250));
		noteBox5.setText(AppHelper.getString(R.string.s001));
		noteBox6.setText(AppHelper.getString(R.string.s002));
		noteBox7.setText(AppHelper.getString(R.string.s103));

		// Initial states are set before any listener is attached, so loading them saves nothing
		// and shows no toast.
		noteBox0.setChecked(Pref.noteButton0);
		noteBox1.setChecked(Pref.noteButton1);
		noteBox2.setChecked(Pref.noteButton2);
		noteBox3.setChecked(Pref.noteButton3);
		noteBox4.setChecked(Pref.noteButton4);
		noteBox5.setChecked(Pref.noteButton5);
		noteBox6.setChecked(Pref.noteButton6);
		noteBox7.setChecked(Pref.noteButton7);

		noteBox0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// noteBox0 has no cap and is left out of every count below.
				Pref.noteButton0 = isChecked;

				// Each box has its own key, NOTE_BUTT_0 to NOTE_BUTT_7. commit stores the value
				// before the screen is refreshed.
				Pref.prefEditor.putBoolean("NOTE_BUTT_0", Pref.noteButton0).commit();
				Pref.setPreferenceVisibility(screen, 8);

				if (showHint) {
					showHint = false;
					AppHelper.toast(R.string.s229);
				}
			}
		});

		noteBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Pref.noteButton1 = isChecked;

				Pref.prefEditor.putBoolean("NOTE_BUTT_1", Pref.noteButton1).commit();
				Pref.setPreferenceVisibility(screen, 8);

				if (showHint) {
					showHint = false;
					AppHelper.toast(R.string.s229);
				}

				// Counts boxes 1 to 7 from Pref, which the listeners keep in step with the boxes.
				int nb = 0;
				if (Pref.noteButton1) {
					nb++;
				}
				if (Pref.noteButton2) {
					nb++;
				}
				if (Pref.noteButton3) {
					nb++;
				}
				if (Pref.noteButton4) {
					nb++;
				}
				if (Pref.noteButton5) {
					nb++;
				}
				if (Pref.noteButton6) {
					nb++;
				}
				if (Pref.noteButton7) {
					nb++;
				}
				// At four or more, one other checked box is unchecked, keeping at most three of
				// boxes 1 to 7 on. This also runs when a box is cleared.
				if (nb >= 4) {
					// boxes[k] holds noteBox(k+1), so a box's index is its number minus one. Both
					// passes stop short of the changed box and the box on each side of it, so the
					// changed box is never the one cleared. Because at most three indices are
					// skipped, four checked boxes always leave one in a scanned range while Pref
					// matches the boxes.
					CheckBox[] boxes = { noteBox1, noteBox2, noteBox3,
							noteBox4, noteBox5, noteBox6, noteBox7 };
					int i, x;
					// x is this box's index in boxes plus one. The downward pass runs from the
					// last index down to x plus one.
					for (i = boxes.length - 1, x = 0 + 1; i > x; i--) {
						if (boxes[i].isChecked()) {
							// Unchecking fires that box's own listener, which saves it and
							// recounts. Five loaded boxes therefore drop to four, then three.
							boxes[i].setChecked(false);
							return;
						}
					}
					// x is this box's index minus one. For noteBox1 at index 0, this pass runs
					// zero times.
					for (i = 0, x = 0 - 1; i < x; i++) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
				}
			}
		});

		noteBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The body repeats noteBox1's; only the key and the index used by the passes
				// differ.
				Pref.noteButton2 = isChecked;

				Pref.prefEditor.putBoolean("NOTE_BUTT_2", Pref.noteButton2).commit();
				Pref.setPreferenceVisibility(screen, 8);

				if (showHint) {
					showHint = false;
					AppHelper.toast(R.string.s229);
				}

				int nb = 0;
				if (Pref.noteButton1) {
					nb++;
				}
				if (Pref.noteButton2) {
					nb++;
				}
				if (Pref.noteButton3) {
					nb++;
				}
				if (Pref.noteButton4) {
					nb++;
				}
				if (Pref.noteButton5) {
					nb++;
				}
				if (Pref.noteButton6) {
					nb++;
				}
				if (Pref.noteButton7) {
					nb++;
				}
				if (nb >= 4) {
					CheckBox[] boxes = { noteBox1, noteBox2, noteBox3,
							noteBox4, noteBox5, noteBox6, noteBox7 };
					int i, x;
					// noteBox2 sits at index 1, so this pass checks indices 6 down to 3.
					for (i = boxes.length - 1, x = 1 + 1; i > x; i--) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
					// With x = 0, this pass runs zero times.
					for (i = 0, x = 1 - 1; i < x; i++) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
				}
			}
		});

		noteBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Pref.noteButton3 = isChecked;

				Pref.prefEditor.putBoolean("NOTE_BUTT_3", Pref.noteButton3).commit();
				Pref.setPreferenceVisibility(screen, 8);

				if (showHint) {
					showHint = false;
					AppHelper.toast(R.string.s229);
				}

				int nb = 0;
				if (Pref.noteButton1) {
					nb++;
				}
				if (Pref.noteButton2) {
					nb++;
				}
				if (Pref.noteButton3) {
					nb++;
				}
				if (Pref.noteButton4) {
					nb++;
				}
				if (Pref.noteButton5) {
					nb++;
				}
				if (Pref.noteButton6) {
					nb++;
				}
				if (Pref.noteButton7) {
					nb++;
				}
				if (nb >= 4) {
					CheckBox[] boxes = { noteBox1, noteBox2, noteBox3,
							noteBox4, noteBox5, noteBox6, noteBox7 };
					int i, x;
					// noteBox3 sits at index 2, so this pass checks indices 6 down to 4 and the
					// next pass checks only index 0.
					for (i = boxes.length - 1, x = 2 + 1; i > x; i--) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
					for (i = 0, x = 2 - 1; i < x; i++) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
				}
			}
		});

		noteBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Pref.noteButton4 = isChecked;

				Pref.prefEditor.putBoolean("NOTE_BUTT_4", Pref.noteButton4).commit();
				Pref.setPreferenceVisibility(screen, 8);

				if (showHint) {
					showHint = false;
					AppHelper.toast(R.string.s229);
				}

				int nb = 0;
				if (Pref.noteButton1) {
					nb++;
				}
				if (Pref.noteButton2) {
					nb++;
				}
				if (Pref.noteButton3) {
					nb++;
				}
				if (Pref.noteButton4) {
					nb++;
				}
				if (Pref.noteButton5) {
					nb++;
				}
				if (Pref.noteButton6) {
					nb++;
				}
				if (Pref.noteButton7) {
					nb++;
				}
				if (nb >= 4) {
					CheckBox[] boxes = { noteBox1, noteBox2, noteBox3,
							noteBox4, noteBox5, noteBox6, noteBox7 };
					int i, x;
					// For noteBox4 at index 3, the downward pass checks indices 6 and 5, and the
					// upward pass checks 0 and 1.
					for (i = boxes.length - 1, x = 3 + 1; i > x; i--) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
					for (i = 0, x = 3 - 1; i < x; i++) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
				}
			}
		});

		noteBox5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Pref.noteButton5 = isChecked;

				Pref.prefEditor.putBoolean("NOTE_BUTT_5", Pref.noteButton5).commit();
				Pref.setPreferenceVisibility(screen, 8);

				if (showHint) {
					showHint = false;
					AppHelper.toast(R.string.s229);
				}

				int nb = 0;
				if (Pref.noteButton1) {
					nb++;
				}
				if (Pref.noteButton2) {
					nb++;
				}
				if (Pref.noteButton3) {
					nb++;
				}
				if (Pref.noteButton4) {
					nb++;
				}
				if (Pref.noteButton5) {
					nb++;
				}
				if (Pref.noteButton6) {
					nb++;
				}
				if (Pref.noteButton7) {
					nb++;
				}
				if (nb >= 4) {
					CheckBox[] boxes = { noteBox1, noteBox2, noteBox3,
							noteBox4, noteBox5, noteBox6, noteBox7 };
					int i, x;
					// noteBox5 sits at index 4, so this pass checks only index 6 and the next pass
					// checks 0 to 2.
					for (i = boxes.length - 1, x = 4 + 1; i > x; i--) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
					for (i = 0, x = 4 - 1; i < x; i++) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
				}
			}
		});

		noteBox6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Pref.noteButton6 = isChecked;

				Pref.prefEditor.putBoolean("NOTE_BUTT_6", Pref.noteButton6).commit();
				Pref.setPreferenceVisibility(screen, 8);

				if (showHint) {
					showHint = false;
					AppHelper.toast(R.string.s229);
				}

				int nb = 0;
				if (Pref.noteButton1) {
					nb++;
				}
				if (Pref.noteButton2) {
					nb++;
				}
				if (Pref.noteButton3) {
					nb++;
				}
				if (Pref.noteButton4) {
					nb++;
				}
				if (Pref.noteButton5) {
					nb++;
				}
				if (Pref.noteButton6) {
					nb++;
				}
				if (Pref.noteButton7) {
					nb++;
				}
				if (nb >= 4) {
					CheckBox[] boxes = { noteBox1, noteBox2, noteBox3,
							noteBox4, noteBox5, noteBox6, noteBox7 };
					int i, x;
					// noteBox6 sits at index 5, so this pass runs zero times and the next pass
					// checks 0 to 3.
					for (i = boxes.length - 1, x = 5 + 1; i > x; i--) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
					for (i = 0, x = 5 - 1; i < x; i++) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
				}
			}
		});

		noteBox7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Pref.noteButton7 = isChecked;

				Pref.prefEditor.putBoolean("NOTE_BUTT_7", Pref.noteButton7).commit();
				Pref.setPreferenceVisibility(screen, 8);

				if (showHint) {
					showHint = false;
					AppHelper.toast(R.string.s229);
				}

				int nb = 0;
				if (Pref.noteButton1) {
					nb++;
				}
				if (Pref.noteButton2) {
					nb++;
				}
				if (Pref.noteButton3) {
					nb++;
				}
				if (Pref.noteButton4) {
					nb++;
				}
				if (Pref.noteButton5) {
					nb++;
				}
				if (Pref.noteButton6) {
					nb++;
				}
				if (Pref.noteButton7) {
					nb++;
				}
				if (nb >= 4) {
					CheckBox[] boxes = { noteBox1, noteBox2, noteBox3,
							noteBox4, noteBox5, noteBox6, noteBox7 };
					int i, x;
					// noteBox7 sits at index 6, so only the second pass runs, over 0 to 4.
					// Example: with boxes 1, 3 and 5 on, checking 7 gives a count of 4, and
					// boxes[0] is cleared. noteBox1's listener then counts 3 and stops, leaving 3,
					// 5 and 7.
					for (i = boxes.length - 1, x = 6 + 1; i > x; i--) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
					for (i = 0, x = 6 - 1; i < x; i++) {
						if (boxes[i].isChecked()) {
							boxes[i].setChecked(false);
							return;
						}
					}
				}
			}
		});

		// Returning true marks the click as handled.
		Pref.showViewDialog(pref, R.string.s230, view);
		return true;
	}
}
