/*
 * Fills the phrase database from raw text resources in numbered phases and picks a random phrase
 * for a photo. initPhrases checks each phase from 1 to 5 and loads only the missing ones; after
 * loading, phase 4 also corrects stored text, and phases 4 and 5 rewrite speech text. random
 * returns the chosen phrase as a Bundle of text, speech text and row id, falling back to a
 * built-in default when no cursor is returned. The shared Random is seeded once from the clock
 * when the class loads.
 */
package com.soldania.snapchop.free;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class Phrase {

	/**
	 * Bundle keys that Photo.view reads when it takes a random phrase.
	 */
	public static final String BUNDLE_PHRASE_KEY = "phrase";
	public static final String BUNDLE_SPEECH_KEY = "phrase_speech";
	public static final String BUNDLE_ROW_KEY = "rowId";
	
	/**
	 * Row id returned with DEFAULT_PHRASE when fetchPhrases gives no cursor.
	 */
	public static final int DEFAULT_PHRASE_ID = -1;
	public static final String DEFAULT_PHRASE = "Dude, what did you do with all the phrases?";

	// Phrases are shipped in phases; each phase is loaded into the database only if it isn't there yet.
	public static final int CURRENT_PHASE = 5;
	
	/**
	 * Seeded from the clock once and shared by every call to random.
	 */
	private static Random generator = new Random(System.currentTimeMillis());
		
	/**
	 * Each phase is checked separately, so a database already holding phases 1 to 3 only gets 4
	 * and 5 loaded; fixes and speech rewrites run only right after their phase is loaded.
	 */
	public static void initPhrases(Resources res, PhrasesDbAdapter dbAdapter) {
		// contruct basic phrases if we need to
		if(!dbAdapter.hasPhasePhrases(1)) {
			loadPhrases(res, dbAdapter, 1, R.raw.phrases);
		}
		
		if(!dbAdapter.hasPhasePhrases(2)) {
			loadPhrases(res, dbAdapter, 2, R.raw.phrases2);
		}
		
		if(!dbAdapter.hasPhasePhrases(3)) {
			loadPhrases(res, dbAdapter, 3, R.raw.phrases3);
		}
		
		if(!dbAdapter.hasPhasePhrases(4)) {
			loadPhrases(res, dbAdapter, 4, R.raw.phrases4);
			
			// text fixes	
			fixPhrases(dbAdapter.mDb, 4); // fixes any phrases where you need to 
			translatePhrases(dbAdapter.mDb, 4); // updates newly added phrased to trigger proper text to speech
		}

		if(!dbAdapter.hasPhasePhrases(5)) {
			loadPhrases(res, dbAdapter, 5, R.raw.phrases5);
			translatePhrases(dbAdapter.mDb, 5); // updates newly added phrased to trigger proper text to speech
		}
	}

	// true once the database holds the current phase.
	public static boolean upToDate(PhrasesDbAdapter dbAdapter) {
		// CURRENT_PHASE matches the last phase initPhrases loads, which is 5.
		return (dbAdapter.currentVersion() == CURRENT_PHASE);
	}

	// corrects the text of phrases loaded with a given phase
	protected static void fixPhrases(SQLiteDatabase db, int phase_version) {

		// Each fixPhrase call pairs stored text with its corrected text; only phase 4 has
		// corrections, so any other phase does nothing.
		PhraseDatabaseHelper ph = new PhraseDatabaseHelper(db);
		
		switch ( phase_version )
		{
			case 4:
				ph.fixPhrase("Lets get shithoused", "Let's get shit housed");
				ph.fixPhrase("Put on your diaper mask. We're getting shitfaced!", "Put on your diaper mask. We're getting shit faced!");
				ph.fixPhrase("Save a virgin...do me instead", "Save a virgin... do me instead");
				ph.fixPhrase("Suck me, beautiful", "Suck me beautiful");
				break;
			default:
				break;
		}		
	}

	
	// updates speech phrase to allow for readability by text to speech for only new phases.
	protected static void translatePhrases(SQLiteDatabase db, int phase_version) {

		// Each call pairs a displayed phrase with a respelled version for text to speech; only
		// phases 4 and 5 have entries.
		PhraseDatabaseHelper ph = new PhraseDatabaseHelper(db);
		
		switch ( phase_version )
		{
			case 4:
				ph.translatePhrase("STFU", "Shut the fuck up");
				ph.translatePhrase("Yo DAWG", "yo dog");
				ph.translatePhrase("Ohhh that's naaaasty...", "oh that's nasty");
				ph.translatePhrase("We'll do it live! Fuck it!", "we'll do it leyev! fuck it!");
				ph.translatePhrase("What would you say ya do here?", "what would you say ye do here?");
				ph.translatePhrase("NSFW", "not safe for work");
				ph.translatePhrase("Call 555-ANUS for a good time", "call 5 5 5 anus for a good time");
				ph.translatePhrase("i'm in ur base, killin ur d00dz", "i'm in yer base, killin yer dudes");
				ph.translatePhrase("Douchebag", "douche bag");
				ph.translatePhrase("Suck it Trebek", "suck it trehbeck");
				
				ph.translatePhrase("LOLWUT", "l o l what");
				ph.translatePhrase("It's a bromance", "it's a bro mance");
				ph.translatePhrase("No! No! Too Sexy!", "no no! too sexy!");
				
				ph.translatePhrase("Awwww yeah", "aw yeah");
				ph.translatePhrase("Get me paid, bitch!", "get me paid bitch");
				ph.translatePhrase("Yo, I'm really happy for you, I'mma gonna let you finish, but...", "Yo, I'm really happy for you, Ima gonna let you finish, but...");
				
				ph.translatePhrase("In da butt", "in duh butt");
				ph.translatePhrase("Homie don't play that", "Homey don't play that");
				ph.translatePhrase("I can has cheezburger?", "I can has cheeseburger?");
				ph.translatePhrase("Vote for Pedro", "vote for paydro");
				
				ph.translatePhrase("My name is Pussy Galore", "my name is pussee galore");
				ph.translatePhrase("There are 3 ninjas in this picture. Try to find them.", "There are 3 ninja in this picture. Try to find them.");
				ph.translatePhrase("I love teabags", "i love tea bags");
				
				ph.translatePhrase("Woah biggest boner ever!", "Woah, biggest boner ever");
				ph.translatePhrase("10/10. Would bang.", "10 out of 10... would bang");

				ph.translatePhrase("P.S. Shut the fuck up", "P S ... shut the fuck up");
				ph.translatePhrase("I <3 beatboxing cinnamon holes", "i love beat boxing cinnamon holes");
				ph.translatePhrase("Lemme take you to the candy shop", "Lem me take you to the candy shop");

				ph.translatePhrase("OMGWTFBBQ", "oh my god what the fuck bar be q");
				ph.translatePhrase("ROID RAGE!", "roid rage");
				ph.translatePhrase("Let's get shit housed", "Let's get shit houst");
				ph.translatePhrase("Put on your diaper mask. We're getting shit faced!", "Put on your diaper mask. We're getting shit faced!");
				ph.translatePhrase("Close your buttcheeks!", "Close your butt cheeks!");

				ph.translatePhrase("Tits or GTFO", "tits or get the fuck out");
				
				ph.translatePhrase("Awkwarddddd", "Awkward");
				break;
			case 5:
				ph.translatePhrase("Yahtzee!", "Yahtzie!");
				ph.translatePhrase("When your mom told you that you could do anything you put your mind to... she fucking lied", 
						           "When your mom told you that you could do anything you put your mind to... she fucking lide");
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the raw resource line by line and passes every non-blank line, untrimmed, to
	 * createPhrase with false and the phase number.
	 */
	protected static void loadPhrases(Resources res, PhrasesDbAdapter dbAdapter, int phase_version, int file) {
		try{
			  // Open the raw phrase resource
			  InputStream fstream = res.openRawResource(file);
			  
			  DataInputStream in = new DataInputStream(fstream);
		      BufferedReader br = new BufferedReader(new InputStreamReader(in));
			  String strLine;
			  //Read File Line By Line
			  while ((strLine = br.readLine()) != null)   {

				  // Lines holding only whitespace are skipped.
				  if(strLine.trim().length() != 0) {
				      dbAdapter.createPhrase(strLine, false, phase_version);
				  }
			  }
			  //Close the input stream
			  in.close();
		    }catch (Exception e){//Catch exception if any
		      System.err.println("Error: " + e.getMessage());
		    }
	}
	
	public static Bundle random(PhrasesDbAdapter adapter, SharedPreferences sp) {

		// The custom_only preference, false by default, is handed to fetchPhrases to choose which
		// phrases are eligible.
		boolean custom = sp.getBoolean("custom_only", false);
		Cursor cur;
		long phraseId = DEFAULT_PHRASE_ID;
		String phraseLabel = null;
		String phraseSpeech = null;
		
		Bundle phraseBundle = new Bundle();
		
		cur = adapter.fetchPhrases(custom);
		
		// Without a cursor, the default text, DEFAULT_PHRASE_ID and a null speech text are
		// returned, and nothing is marked viewed.
		if(cur == null) {
			phraseLabel = DEFAULT_PHRASE;
			phraseId = DEFAULT_PHRASE_ID;
		} else { 
			int num_phrases = cur.getCount();
			// Picks a uniformly random row index from 0 to count - 1.
			cur.moveToPosition(generator.nextInt(num_phrases));		
	
			phraseLabel = cur.getString(cur.getColumnIndex(PhrasesDbAdapter.KEY_PHRASE));
			phraseSpeech = cur.getString(cur.getColumnIndex(PhrasesDbAdapter.KEY_SPEECH_PHRASE));
			
			phraseId = cur.getLong(cur.getColumnIndex(PhrasesDbAdapter.KEY_ROWID));
			cur.close();
			
			// Records the chosen row as viewed, after the cursor is closed.
			adapter.viewedPhrase(phraseId);
		}
		
		phraseBundle.putString(BUNDLE_PHRASE_KEY, phraseLabel);
		phraseBundle.putString(BUNDLE_SPEECH_KEY, phraseSpeech);
		phraseBundle.putLong(BUNDLE_ROW_KEY, phraseId);
		
		return phraseBundle;
	}
}
