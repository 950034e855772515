/*
 * Shows the loaded years as a plain list and, on a tap, stores the chosen position and name in
 * static fields before starting the chapter screen, which reads them. When Overview has not yet
 * filled availableYears, the vocabulary file is read first, which always leaves one year in the
 * list.
 */
package nick.oliver.latinvocablereviser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists Overview.availableYears. A tap on a year remembers it and opens its chapters.
 */
public class selectYearActivity extends AppCompatActivity {

/**
 * Position of the tapped row in availableYears, set before the chapter screen starts.
 */
static int enteredYear;
static String enteredYearNice;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select_years_chapters);
    if (Overview.availableYears.isEmpty()) {
        // getGeneralList fills availableYears and availableChapters as a side effect of building
        // the word list.
        Overview.listOfVoc = Overview.getGeneralList(getApplicationContext());
    }
    ListView listView = (ListView) findViewById(R.id.yearListView);
    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Overview.availableYears));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            enteredYear = position;
            enteredYearNice = Overview.availableYears.get(position);
            startActivity(new Intent(selectYearActivity.this, selectChapterActivity.class));
        }
    });
}
}
