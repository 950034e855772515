/*
 * Adds one Latin (or Spanish) word with its translation to the user's vocabulary text file in
 * internal storage, filed under a chapter chosen from a spinner or typed as a new name. onCreate
 * picks the file from the "espagnol" preference and shows the newest chapter list held by
 * Overview. The submit menu item calls submitClicked, which reads the whole file, splices in the
 * line "word = translation" under the chapter header and writes the whole file back. The file
 * holds chapter headers, each preceded by two blank lines, each followed by its entries. Saving
 * and leaving, going back and resuming all rebuild Overview.listOfVoc from getGeneralList.
 */
package nick.oliver.latinvocablereviser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class addVocabulary extends AppCompatActivity {
    /**
     * Used as the log tag and, prefixed with "Image~", as the analytics screen name.
     */
    String TAG = "addVocabulary";
    EditText newLatin, newFrench, newChapter;
    Spinner selectChapter;
    ArrayList<String> mTempArrayChapter;
    RadioButton stayRadio, leaveRadio;
    /**
     * Static, so every instance shares it; each onCreate sets it from the language preference, and
     * submitClicked reads and writes this file.
     */
    static String fileNameUserVocs = "voc_user.txt";

    ArrayAdapter<String> adapterChapter;

    TextView info, or;
    Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_voc);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        newLatin = (EditText) findViewById(R.id.newLatinValue);
        newFrench = (EditText) findViewById(R.id.newFrenchValue);
        newChapter = (EditText) findViewById(R.id.customChapter);
        selectChapter = (Spinner) findViewById(R.id.chapterSpinner);
        stayRadio = (RadioButton) findViewById(R.id.stayRadio);
        leaveRadio = (RadioButton) findViewById(R.id.returnRadio);
        or = (TextView) findViewById(R.id.or);
        info = (TextView) findViewById(R.id.infoOnHowToNewChapter);


        // Preference file "myData" in private mode (0); "espagnol" true selects the Spanish file,
        // otherwise the Latin file.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("myData", 0);
        boolean espagnol = prefs.getBoolean("espagnol", false);
        if (espagnol) {
            fileNameUserVocs = "voc_user_spanish.txt";
        } else {
            fileNameUserVocs = "voc_user.txt";
        }

        // No chapter lists are loaded, so the vocabulary is reloaded through getGeneralList before
        // the next line reads the last entry of availableChapters.
        if (Overview.availableChapters.size() == 0) {
            //no chapters loaded, reload the vocabulary list
            Log.i("add voc", "We have a problem. No years are saved, neither are chapters.");
            Overview.listOfVoc.clear();
            Log.i(TAG, "lets test to reget them");
            Overview.listOfVoc = Overview.getGeneralList(getApplicationContext());
        }
        // The newest entry of availableChapters is used directly as the spinner's list, so names
        // added to it in submitClicked also change Overview's shared data.
        mTempArrayChapter = Overview.availableChapters.get(Overview.availableChapters.size() - 1);

        // With no chapters yet, the spinner and the "or" label are hidden so the user must type a
        // chapter; submitClicked shows them again once the first one is created.
        if (mTempArrayChapter.isEmpty()) {
            or.setVisibility(View.GONE);
            selectChapter.setVisibility(View.GONE);
            info.setText(getString(R.string.createnew));
        }

        adapterChapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mTempArrayChapter);
        selectChapter.setAdapter(adapterChapter);
        // Leaving the screen after a save is the default.
        leaveRadio.setChecked(true);

        // The watcher's effect on the spinner's enabled state is what submitClicked later uses to
        // tell a typed new chapter from a picked one.
        newChapter.addTextChangedListener(newWatcherChapter);

        newLatin.setRawInputType(InputType.TYPE_CLASS_TEXT);    //this is needed to enable the enter to proceed with the next step
        newLatin.setImeActionLabel("done", EditorInfo.IME_ACTION_DONE);
        newLatin.setImeOptions(EditorInfo.IME_ACTION_DONE);
        newLatin.setOnEditorActionListener(forEnterListener);
        // Reads the same preference again to label the word field Spanish or Latin.
        if (getApplicationContext().getSharedPreferences("myData", 0).getBoolean("espagnol", false))
            newLatin.setHint(getString(R.string.spanish));
        else
            newLatin.setHint(getString(R.string.latin));


        newFrench.setRawInputType(InputType.TYPE_CLASS_TEXT);
        newFrench.setImeActionLabel("done", EditorInfo.IME_ACTION_DONE);
        newFrench.setImeOptions(EditorInfo.IME_ACTION_DONE);
        newFrench.setOnEditorActionListener(forEnterListener);

        newChapter.setRawInputType(InputType.TYPE_CLASS_TEXT);
        newChapter.setImeActionLabel("done", EditorInfo.IME_ACTION_DONE);
        newChapter.setImeOptions(EditorInfo.IME_ACTION_DONE);
        newChapter.setOnEditorActionListener(forEnterListener);
    }

    /**
     * Disables the spinner whenever the chapter field holds any text and enables it again once the
     * field is cleared, e.g. typing "A" disables it and deleting it re-enables it.
     */
    TextWatcher newWatcherChapter = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().equals("")) {
                selectChapter.setEnabled(true);
            } else {
                selectChapter.setEnabled(false);
            }


        }
    };

    /**
     * Moves the focus or hides the keyboard when done is pressed
     */
    TextView.OnEditorActionListener forEnterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only callbacks without a key event, as sent by the keyboard's action button, are
            // handled; hardware Enter presses pass through.
            if (event == null) {
                /*
                 * Done pressed
                 */
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
                    // Latin moves focus to the translation, the translation hides the keyboard,
                    // and the chapter field jumps to the first empty word field or hides the
                    // keyboard if both are filled.
                    if (v.equals(newLatin)) {
                        //Focus newFrench
                        newFrench.requestFocus();
                    } else if (v.equals(newFrench)) {
                        newFrench.clearFocus();
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    } else if (v.equals(newChapter)) {
                        if (newLatin.getText().toString().equals("")) {
                            newLatin.requestFocus();
                        } else if (newFrench.getText().toString().equals("")) {
                            newFrench.requestFocus();
                        } else {
                            newChapter.clearFocus();
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        }
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the system's default action still
            // runs.
            return false;

        }
    };

    /**
     * Checks run in order: no chapters at all and no typed name gives the first-chapter toast,
     * then an empty word or translation gives a second toast; only when both pass is the file
     * written.
     */
    void submitClicked() {
        String latin = newLatin.getText().toString();
        String french = newFrench.getText().toString();
        String toSave;

        // The adapter is empty exactly when the chapter list is empty.
        if (selectChapter.getAdapter().isEmpty() && newChapter.getText().toString().isEmpty())
            Toast.makeText(this, getString(R.string.nofirstchapter), Toast.LENGTH_LONG).show();
        else if (latin.equals("") || french.equals("")) {
            Toast.makeText(this, getString(R.string.insertfrenchandlatin), Toast.LENGTH_SHORT)
                    .show();
        } else {
            String newChapterName = newChapter.getText().toString();
            // Whole file as one string with every line ending in "\n"; a missing file gives "".
            String textContainedInFile = readFromInternalStorage(getApplicationContext(), fileNameUserVocs);
            // The spinner is disabled only while the custom chapter field holds text (see
            // afterTextChanged). A typed name that is already a chapter header in the file (its own
            // line after two blank lines) falls through to the else branch and is filed under that
            // existing chapter.
            if (!selectChapter.isEnabled() && !textContainedInFile.contains("\n\n\n" + newChapterName + "\n")) {
                //a new chapter has been entered
                mTempArrayChapter.add(newChapterName);
                // The adapter wraps mTempArrayChapter, so the appended name appears in the spinner
                // once notified.
                adapterChapter.notifyDataSetChanged();

                //update selected chapters
                Overview.selectedChapters.add(
                        Overview.availableYears.get(Overview.availableYears.size() - 1) + newChapterName);
                // Restores the views hidden in onCreate for an empty chapter list.
                or.setVisibility(View.VISIBLE);
                selectChapter.setVisibility(View.VISIBLE);
                info.setText(R.string.selectorcreate);
                // A new chapter goes at the end of the file; e.g. chapter "Ch3", "rosa" and "rose"
                // append "\n\n\nCh3\nrosa = rose".
                toSave = textContainedInFile.concat("\n\n\n" + newChapterName).concat(
                        "\n" + latin + " = " + french);
            } else {
                // An enabled spinner means the chapter field is empty, so the selected spinner
                // item supplies the chapter name.
                if (selectChapter.isEnabled())
                    newChapterName = selectChapter.getSelectedItem().toString();
                // Splitting on the quoted chapter header line cuts the file at that header, not at
                // the name inside a word or another chapter's name, so the new word is written
                // directly under it. Index 0 is the text before the header and index 1 is all the
                // text after it, later chapters included.
                // Pattern.quote makes regex characters in a chapter name match literally.
                String[] splitted = textContainedInFile.split(Pattern.quote("\n\n\n" + newChapterName + "\n"), 2);
                Log.i("splitted", splitted[0] + " den 2. " + splitted[1]);
                // E.g. file "\n\n\nCh1\na = b\n", chapter Ch1, word "c = d": the parts are "" and
                // "a = b\n", giving "\n\n\nCh1\nc = d\na = b\n", so the newest word comes first.
                toSave = splitted[0].concat("\n\n\n" + newChapterName).concat(
                        "\n" + latin + " = " + french).concat("\n" + splitted[1]);
            }
            // Replaces the whole file with the rebuilt text.
            writeFileOnInternalStorage(getApplicationContext(), fileNameUserVocs, toSave);
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            Log.i(TAG, "saved");
            // Reloads the shared list before finishing so the calling screen sees the new word.
            if (leaveRadio.isChecked()) {
                Overview.listOfVoc.clear();
                Overview.listOfVoc = Overview.getGeneralList(getApplicationContext());
                this.finish();
            } else {
                newLatin.setText("");
                newFrench.setText("");
                // A disabled spinner means a new chapter was just added at the end of the list, so
                // it is selected for the next word; clearing the field also lets the watcher
                // re-enable the spinner.
                if (!selectChapter.isEnabled()) {
                    selectChapter.setSelection(selectChapter.getCount() - 1);
                    selectChapter.setEnabled(true);
                    newChapter.setText("");
                }
                // Returns focus and the keyboard to the word field for the next entry.
                newLatin.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(newLatin,
                        InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Reloads the shared vocabulary so the screen returned to includes any additions.
        Overview.listOfVoc.clear();
        Overview.listOfVoc = Overview.getGeneralList(getApplicationContext());
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "Setting screen name: " + TAG);
        // Reports a screen view each time the activity comes to the foreground.
        mTracker.setScreenName("Image~" + TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The shared vocabulary list is rebuilt on every resume, not only after a save.
        Overview.listOfVoc.clear();
        Log.i(TAG, "resumed");
        Overview.listOfVoc = Overview.getGeneralList(getApplicationContext());
        super.onResume();
    }

    /**
     * The analytics event is sent before the write, so it fires even when writing fails;
     * FileWriter opened without append truncates the file, and any exception is only printed.
     */
    public void writeFileOnInternalStorage(Context context, String sFileName, String sBody) {
        try {
            //Analytics
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Added Vocabulary").build());

            File vocabularyFile = new File(context.getFilesDir(), sFileName);
            FileWriter writer = new FileWriter(vocabularyFile);
            writer.append(sBody);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Gets the String from the saved file
     */
    static String readFromInternalStorage(Context context, String name) {
        // Returns "" when the file is missing or unreadable; each line read gets "\n" appended, so
        // the result always ends with a newline unless empty, which the chapter-header search in
        // submitClicked relies on.
        String ret = "";
        FileInputStream fis;
        try {
            fis = context.openFileInput(name);

            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String receiveString;
            while ((receiveString = bufferedReader.readLine()) != null) {
                ret = ret.concat(receiveString + "\n");
            }
            bufferedReader.close();
        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_vocs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the submit item triggers saving; every item is still passed on to the superclass.
        if (item.getItemId() == R.id.action_submit) {
            submitClicked();
        }
        return super.onOptionsItemSelected(item);
    }
}
