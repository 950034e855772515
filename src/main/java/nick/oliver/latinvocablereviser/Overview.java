package nick.oliver.latinvocablereviser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The launcher: lists the words of the selected chapters and holds the state that the other
 * screens share. The user's vocabulary file is one year; its chapters are the blocks that
 * addVocabulary writes.
 */
public class Overview extends AppCompatActivity {

static ArrayList<String> availableYears = new ArrayList<>();
static ArrayList<ArrayList<String>> availableChapters = new ArrayList<>();
static ArrayList<String> selectedChapters = new ArrayList<>();
static ArrayList<String> listOfVoc = new ArrayList<>();
static boolean comeBackAfterPremiumClick = false;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.overview);
}

@Override
protected void onResume() {
    super.onResume();
    showList();
}

/**
 * Rebuilt on every resume, since the chapter screen changes only selectedChapters.
 */
void showList() {
    listOfVoc = getGeneralList(getApplicationContext());
    ((ListView) findViewById(R.id.vocabularyList)).setAdapter(
            new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listOfVoc));
}

/**
 * Reads the user's file into availableYears and availableChapters and returns the
 * "latin = french" lines of the selected chapters. Chapters are separated by two or more blank
 * lines and start with their name.
 */
static ArrayList<String> getGeneralList(Context context) {
    boolean espagnol = context.getSharedPreferences("myData", 0).getBoolean("espagnol", false);
    String year = context.getString(espagnol ? R.string.userVocabularySpanish : R.string.userVocabulary);
    String text = addVocabulary.readFromInternalStorage(context, espagnol ? "voc_user_spanish.txt" : "voc_user.txt");
    // The chapter list object is kept, so a screen that holds it sees the reloaded chapters.
    if (availableChapters.isEmpty()) availableChapters.add(new ArrayList<String>());
    ArrayList<String> chapters = availableChapters.get(0);
    chapters.clear();
    availableYears.clear();
    availableYears.add(year);
    ArrayList<String> words = new ArrayList<>();
    for (String chapter : text.split("\n\\s*\n\\s*\n")) {
        String[] lines = chapter.split("\n");
        if (lines[0].isEmpty()) continue;
        chapters.add(lines[0]);
        if (!selectedChapters.contains(year + lines[0])) continue;
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) words.add(lines[i].trim());
        }
    }
    return words;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_overview, menu);
    menu.findItem(R.id.action_spanish).setChecked(
            getSharedPreferences("myData", 0).getBoolean("espagnol", false));
    return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case R.id.action_add_vocabulary:
            startActivity(new Intent(this, addVocabulary.class));
            return true;
        case R.id.action_choose_chapters:
            startActivity(new Intent(this, selectYearActivity.class));
            return true;
        case R.id.action_gaffiot:
            startActivity(new Intent(this, gaffiotActivity.class));
            return true;
        case R.id.action_spanish:
            item.setChecked(!item.isChecked());
            SharedPreferences.Editor editor = getSharedPreferences("myData", 0).edit();
            editor.putBoolean("espagnol", item.isChecked()).apply();
            showList();
            return true;
        default:
            return super.onOptionsItemSelected(item);
    }
}
}
