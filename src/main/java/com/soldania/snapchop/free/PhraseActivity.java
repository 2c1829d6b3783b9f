/*
 * Lists the user's custom phrases from the shared MainActivity.dbAdapter and lets the user add,
 * edit or delete them. fillData rebuilds the list from a fresh cursor after each change. A row tap
 * stores its position, id and cursor in the selected* fields, which the phrase dialog,
 * updatePhrase and deletePhrase then read. onSaveInstanceState saves that selection and the
 * add-box text, and onCreate restores them only after fillData has repopulated the list. The add,
 * update and delete handlers take the clicked view and hide the soft keyboard before changing the
 * database.
 */
package com.soldania.snapchop.free;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class PhraseActivity extends ListActivity {

	/**
	 * Dialog id passed to showDialog and dismissDialog, and matched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int PHRASE_DIALOG = 1;

	private Cursor 				mPhrasesCursor;
	/**
	 * The selection fields use null and -1 to mean no row is selected; onListItemClick sets them
	 * and onSaveInstanceState may clear them.
	 */
	private Cursor 				selectedCursor = null;
	private long   				selectedPhraseId = -1;
	private int					selectedPhrasePosition = -1;
	
	private EditText			editTextPhraseEdit = null; 
	private EditText			editTextPhraseAdd = null; 
	
	private AlertDialog         phraseDlg = null;
	
	AppAd                		mAppAd = null;
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH )
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the action-bar up arrow, whose android.R.id.home press is handled in
		// onOptionsItemSelected by finishing this activity.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar ab = this.getActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}
		
		setContentView(R.layout.phrases);
		editTextPhraseAdd = (EditText)findViewById(R.id.editTextPhraseAdd);
		// The list must be filled before the restore below, because getItemAtPosition reads rows
		// from the adapter that fillData sets.
		fillData();
		
		// Handle state wherein the activity was killed
		if (savedInstanceState != null) {
 			if (savedInstanceState.containsKey("com.soldania.snapchop.selectedPhrasePosition") && 
				savedInstanceState.containsKey("com.soldania.snapchop.selectedPhraseId")) {
				selectedPhrasePosition = savedInstanceState.getInt("com.soldania.snapchop.selectedPhrasePosition");
				selectedPhraseId = savedInstanceState.getLong("com.soldania.snapchop.selectedPhraseId");
				ListView lv = (ListView)findViewById(android.R.id.list);
				// An empty list or a saved position of -1 leaves selectedCursor null, so
				// selectedPhrase later yields "".
				if (lv.getCount() != 0 && selectedPhrasePosition != -1) {
					selectedCursor = (Cursor)lv.getItemAtPosition(selectedPhrasePosition);
					if (selectedCursor != null) {
						this.startManagingCursor(selectedCursor);
					}
				}
 			}
 			if (savedInstanceState.containsKey("com.soldania.snapchop.textEntry")) {
 				String val = savedInstanceState.getString("com.soldania.snapchop.textEntry");
 				if (!val.equals("")) {
 					editTextPhraseAdd.setText(val);
 					editTextPhraseAdd.requestFocus();
 				}
			}
		}
	}
 
	@Override
	protected void onResume() {
		super.onResume();
		
		// Create the ad
		if (mAppAd == null) {
			// Built only once per instance, even though onResume runs on every return to the
			// foreground.
			mAppAd = new AppAd(this, R.id.phraseLayout, AppAd.TOP);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mAppAd != null) mAppAd.remove();

		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		selectedPhrasePosition = position;
		selectedPhraseId = id;
		selectedCursor = (Cursor) l.getItemAtPosition(position);
		startManagingCursor(selectedCursor);
		showDialog(PHRASE_DIALOG);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// If the phrase dialog exists but is closed, the selection is dropped so a restore does
		// not reselect a row. If the dialog was never prepared, the current values are saved
		// unchanged.
		if (phraseDlg != null) {
			if (!phraseDlg.isShowing()) {
				selectedPhrasePosition = -1;
				selectedPhraseId = -1;
			}
		}
		outState.putInt("com.soldania.snapchop.selectedPhrasePosition", selectedPhrasePosition);
		outState.putLong("com.soldania.snapchop.selectedPhraseId", selectedPhraseId);
		outState.putString("com.soldania.snapchop.textEntry", editTextPhraseAdd.getText().toString());
	};
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
	    switch(id) {
	    case PHRASE_DIALOG:
	    	// Yields "" when nothing is selected, so setSelection below puts the caret at 0.
	    	String phrase = selectedPhrase();
	    	phraseDlg = (AlertDialog) dialog;
	    	editTextPhraseEdit = (EditText)phraseDlg.findViewById(R.id.editTextPhraseEdit);
	    	editTextPhraseEdit.setText(phrase);
	    	// Places the caret after the last character; for "hello" the selection index is 5.
	    	editTextPhraseEdit.setSelection(phrase.length());
	    	// Forces the soft keyboard open whenever the edit field gains focus inside the dialog
	    	// window.
	    	editTextPhraseEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
				        phraseDlg.getWindow().setSoftInputMode(
				                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				    }
				}
	    	});
	    	break;
	    }
	}
	
    @Override
    public Dialog onCreateDialog(int id) {
    	// Unknown ids fall through and return null.
    	Dialog dialog = null;
    	
        switch(id) {
        case PHRASE_DIALOG:
            // Inflate the layout for this dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.phrase_dialog, null);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle("Phrase")
            	.setView(layout);
            dialog = builder.create();
            break;
        default:
        	break;
        }
        
        return dialog;
    }	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.phrase_main_menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_settings:
        	Intent intent = new Intent(this, SettingsActivity.class);
        	startActivity(intent);
            return true;
        case R.id.menu_phrase_reset:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(R.string.reset_prompt)
        		.setCancelable(false)
        		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Un-hides every non-custom phrase. This list shows only custom rows, so
						// it is not refilled here.
						MainActivity.dbAdapter.resetBasePhrases();
						showToast(getResources().getString(R.string.reset_msg));
						dialog.cancel();
					}
				})
        		.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
        	AlertDialog alert = builder.create();
        	alert.show();
        default:
        	return super.onMenuItemSelected(featureId, item);
        }
    }
    
	public void addPhrase(View v) {
		removeSoftKeyboard(v);
		// Trimmed text is checked for emptiness, so a whitespace-only entry shows the no-phrase
		// message and nothing is inserted.
		String phrase = editTextPhraseAdd.getText().toString().trim();
		if (phrase.length() == 0) {
			showToast(getResources().getString(R.string.noPhraseMessage));
		} else {
			// Inserted as a custom phrase with phase 0. createPhrase trims again before storing.
			MainActivity.dbAdapter.createPhrase(phrase, true, 0);
			fillData();
			showToast(String.format("\"%s\" has been added.", phrase));
			// The box is cleared only after a successful add, so after an empty attempt its
			// contents stay.
			editTextPhraseAdd.setText("");		// Now clear
		}
	}
	
	public void updatePhrase(View v) {
		removeSoftKeyboard(v);
		// Blankness is tested on the trimmed text, but the untrimmed text is what gets stored.
		String phrase = editTextPhraseEdit.getText().toString();
		if (phrase.trim().length() == 0) {
			showToast(getResources().getString(R.string.noPhraseMessage));
		} else {
			MainActivity.dbAdapter.updatePhrase(selectedPhraseId, phrase);
			fillData();
			showToast(String.format("\"%s\" has been updated.", phrase));
			dismissDialog(PHRASE_DIALOG);
		}
	}
	
	public void deletePhrase(View v) {
		removeSoftKeyboard(v);
		// Reads the custom flag from the tapped row. Custom rows are deleted outright and base
		// rows are only hidden.
		int idx = selectedCursor.getColumnIndex(PhrasesDbAdapter.KEY_CUSTOM);
		boolean custom = (selectedCursor.getInt(idx) == 1);
		if (custom) {
			MainActivity.dbAdapter.deletePhrase(selectedPhraseId);
		} else {
			MainActivity.dbAdapter.hidePhrase(selectedPhraseId);
		}
		fillData();
		showToast(String.format("\"%s\" has been deleted.", selectedPhrase()));
		dismissDialog(PHRASE_DIALOG);
	}
	
	private void showToast(String t) {
		Toast toast = Toast.makeText(this, t, Toast.LENGTH_SHORT);
		toast.show();
	}
    
	private void fillData() {
		// Only rows with custom=1 are returned, newest _id first. startManagingCursor ties the
		// cursor's lifecycle to this activity.
		mPhrasesCursor = MainActivity.dbAdapter.fetchCustomPhrases();
		startManagingCursor(mPhrasesCursor);
		
		// Create an array to specify the fields we want to display in the list (only the phrase)
		String[] from = new String[]{PhrasesDbAdapter.KEY_PHRASE};
		
		// and an array of the fields we want to bind those fields to (in this case just text1)
		int[] to = new int[]{android.R.id.text1};
		
		// SimpleCursorAdapter needs an _id column, which fetchCustomPhrases includes along with
		// the phrase text bound to text1.
		SimpleCursorAdapter phraseAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, 
				mPhrasesCursor, from, to);
		setListAdapter(phraseAdapter);		
	}
	
	private String selectedPhrase() {
		return (selectedCursor == null ? "" : 
			selectedCursor.getString(selectedCursor.getColumnIndex(PhrasesDbAdapter.KEY_PHRASE)));
	}

	private void removeSoftKeyboard(View v) {
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the keyboard attached to the window that holds the clicked view.
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);		
	}
}
