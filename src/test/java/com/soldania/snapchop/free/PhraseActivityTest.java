/*
 * Drives PhraseActivity through Robolectric. The tests add phrases from the entry box, tap a list
 * row to edit or delete it in a dialog, reset hidden base phrases from the menu, and check what
 * survives recreation. Rows are read back through the list's Cursor items and dialogs through
 * ShadowDialog. ShadowManagedDialogActivity is installed so that showDialog runs Activity's own
 * code and the edit dialog is filled each time it opens. The activity writes to
 * MainActivity.dbAdapter, so the tests read that shared adapter to see what a click stored.
 */
package com.soldania.snapchop.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = ShadowManagedDialogActivity.class)
public class PhraseActivityTest extends AppTest {

	private ActivityController<PhraseActivity> controller;
	private PhraseActivity screen;

	@Before
	public void setUp() {
		// setup runs the activity up to visible; the controller is kept so later tests can
		// recreate the same activity.
		controller = Robolectric.buildActivity(PhraseActivity.class).setup();
		screen = controller.get();
	}

	private void add(String phrase) {
		((EditText) screen.findViewById(R.id.editTextPhraseAdd)).setText(phrase);
		screen.findViewById(R.id.buttonPhraseAdd).performClick();
	}

	private ListView list() {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	private String listed(int position) {
		// Each list item is the Cursor moved to that row, so the phrase is read from its
		// KEY_PHRASE column.
		Cursor c = (Cursor) list().getItemAtPosition(position);
		return c.getString(c.getColumnIndex(PhrasesDbAdapter.KEY_PHRASE));
	}

	private Dialog tap(int position) {
		shadowOf(list()).performItemClick(position);
		// Returns the newest dialog, which is the one the tap opened only if the tap opened any.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void addListsNewestFirstAndRefusesABlankEntry() {
		add("First of mine");
		add("  Second of mine ");
		assertEquals(2, list().getCount());
		// The newer entry is listed first and stored without its leading and trailing spaces.
		assertEquals("Second of mine", listed(0));
		// A successful add empties the entry box.
		assertEquals("", ((EditText) screen.findViewById(R.id.editTextPhraseAdd)).getText().toString());

		// Text that is only spaces counts as blank: no row is added and a toast explains why.
		add("   ");
		assertEquals(2, list().getCount());
		assertEquals(screen.getString(R.string.noPhraseMessage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapEditsOrDeletesAndRefusesABlankUpdate() {
		add("Old text");
		Dialog dialog = tap(0);
		EditText edit = (EditText) dialog.findViewById(R.id.editTextPhraseEdit);
		assertEquals("Old text", edit.getText().toString());

		edit.setText(" ");
		dialog.findViewById(R.id.button1).performClick();
		assertEquals(screen.getString(R.string.noPhraseMessage), ShadowToast.getTextOfLatestToast());
		// After a blank update the row keeps its old text.
		assertEquals("Old text", listed(0));

		edit.setText("New text");
		dialog.findViewById(R.id.button1).performClick();
		// A valid update closes the dialog.
		assertFalse(dialog.isShowing());
		assertEquals("New text", listed(0));

		// button2 of the edit dialog deletes the phrase; because it is a custom one, the row is
		// gone from the database, not just hidden.
		tap(0).findViewById(R.id.button2).performClick();
		assertEquals(0, list().getCount());
		assertEquals(0, MainActivity.dbAdapter.fetchCustomPhrases().getCount());
	}

	@Test
	public void resetBringsHiddenBasePhrasesBackAfterYes() {
		Cursor all = MainActivity.dbAdapter.fetchPhrases(false);
		all.moveToFirst();
		// fetchPhrases(false) gives base phrases, and the first row's id, column 0, is used as the
		// phrase to hide.
		long base = all.getLong(0);
		all.close();
		MainActivity.dbAdapter.hidePhrase(base);

		shadowOf(screen).clickMenuItem(R.id.menu_phrase_reset);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work the Yes click posted to the main thread before the row is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The cursor is read without moveToFirst, so fetchPhrase returns it already on the row.
		Cursor c = MainActivity.dbAdapter.fetchPhrase(base);
		assertEquals(0, c.getInt(c.getColumnIndex(PhrasesDbAdapter.KEY_HIDDEN)));
		c.close();
		assertEquals(screen.getString(R.string.reset_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreationKeepsTheEntryAndTheSelectionOnlyWhileTheDialogShows() {
		add("Older");
		add("Newer");
		((EditText) screen.findViewById(R.id.editTextPhraseAdd)).setText("half typed");
		// Rows are newest first, so position 1 is "Older".
		tap(1);
		screen = controller.recreate().get();
		assertEquals("half typed", ((EditText) screen.findViewById(R.id.editTextPhraseAdd)).getText().toString());
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		// While the dialog shows, recreation restores both the half-typed entry and the selected
		// row in the edit dialog.
		assertEquals("Older", ((EditText) restored.findViewById(R.id.editTextPhraseEdit)).getText().toString());

		restored.dismiss();
		screen = controller.recreate().get();
		// Once the dialog is dismissed, the next recreation finds no selection: position -1 and id
		// -1.
		assertEquals(-1, (int) ReflectionHelpers.getField(screen, "selectedPhrasePosition"));
		assertEquals(-1L, (long) ReflectionHelpers.getField(screen, "selectedPhraseId"));
	}
}
