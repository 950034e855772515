/*
 * Lists the chapters of the year chosen in selectYearActivity as checkboxes, with one Year object
 * per chapter. Each chapter's selection is kept in Overview.selectedChapters as the year's entry
 * from availableYears joined to the chapter name. Ticking a box, or using the select-all menu
 * item, adds or removes those keys and updates the Year objects that the adapter draws from.
 */
package nick.oliver.latinvocablereviser;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class selectChapterActivity extends AppCompatActivity {

MyCustomAdapter dataAdapter = null;
ArrayList<Year> chapterList;
String TAG = "select Chapter";
Tracker mTracker;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select_years_chapters);
    AnalyticsApplication application = (AnalyticsApplication) getApplication();
    mTracker = application.getDefaultTracker();
    //Generate list View from ArrayList
    displayListView();
}

@Override
protected void onResume() {
    Log.i(TAG, "Setting screen name: " + TAG);
    mTracker.setScreenName("Image~" + TAG);
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    super.onResume();
}

private void displayListView() {
    chapterList = new ArrayList<>();//creating list of all chapters of one year
    // Both the chapter list and the key prefix are looked up with selectYearActivity.enteredYear,
    // so that value must be set before this screen opens.
    ArrayList<String> listOfAvailableChaptersInSYear = Overview.availableChapters.get(selectYearActivity.enteredYear);
    for (int i = 0; i<listOfAvailableChaptersInSYear.size(); i++) {
        String name = listOfAvailableChaptersInSYear.get(i);
        // The tick state is rebuilt from the shared selection on each display. Example: year entry
        // "Y1" and chapter "chapter 3" give the key "Y1chapter 3".
        Boolean selected = Overview.selectedChapters.contains(Overview.availableYears.get(selectYearActivity.enteredYear)+ listOfAvailableChaptersInSYear.get(i));
        Year chapter = new Year(name, selected);
        chapterList.add(chapter);
    }
    //create an ArrayAdapter from the chapter list
    dataAdapter = new MyCustomAdapter(getApplicationContext(),
            R.layout.one_year_chapter, chapterList);
    ListView listView = (ListView) findViewById(R.id.yearListView);
    // Assign adapter to ListView
    listView.setAdapter(dataAdapter);
    //Set title
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
        ab.setTitle(selectYearActivity.enteredYearNice + ": " + getString(R.string.selectChapters));
    }
}

public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.menu_chapter_selection, menu);
    return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item){
    if (item.getItemId()==R.id.action_select_all) {
        // The item's title decides the direction and is swapped afterwards, so the same item
        // alternates between selecting all and clearing all.
        if (item.getTitle().toString().equals(getString(R.string.selectAll))) {
            for (Year chapter: chapterList){
                // A key is added only when absent, so repeating select-all adds no second copy.
                if (!Overview.selectedChapters.contains(Overview.availableYears.get(selectYearActivity.enteredYear)+chapter.getName()))
                    Overview.selectedChapters.add(Overview.availableYears.get(selectYearActivity.enteredYear)+chapter.getName());
                chapter.setSelected(true);
            }
            dataAdapter.notifyDataSetChanged();
            item.setTitle(getString(R.string.unSelectAll));
        }
        else {
            for (Year chapter: chapterList){
                if (Overview.selectedChapters.contains(Overview.availableYears.get(selectYearActivity.enteredYear)+chapter.getName())){
                    Overview.selectedChapters.remove(Overview.availableYears.get(selectYearActivity.enteredYear)+chapter.getName());}
                chapter.setSelected(false);
            }
            dataAdapter.notifyDataSetChanged();
            item.setTitle(getString(R.string.selectAll));
        }
    }
    // Returns the superclass result even after handling select-all.
    return super.onOptionsItemSelected(item);
}

private class MyCustomAdapter extends ArrayAdapter<Year> {

    private ArrayList<Year> chapterOfOneYearList;
    public MyCustomAdapter(Context context, int textViewResourceId,
                           ArrayList<Year> chapters) {
        super(context, textViewResourceId, chapters);
        this.chapterOfOneYearList = new ArrayList<>();
        // The copy holds the same Year objects as chapterList, so setSelected calls from the menu
        // handler show up here after notifyDataSetChanged.
        this.chapterOfOneYearList.addAll(chapters);
    }

    private class ViewHolder {
        CheckBox name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A row's view is inflated and given its click listener only once. Recycled rows keep that
    // listener, which finds the current chapter through the tag set at the end of this method.
    if (convertView == null) {
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(R.layout.one_year_chapter, null);
        holder = new ViewHolder();
        holder.name = (CheckBox) convertView.findViewById(R.id.checkBoxSelectYear);
        convertView.setTag(holder);
        holder.name.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v ;
                Year chapter = (Year) cb.getTag();
                // Updates both the Year object and the shared key set, so the tick survives
                // scrolling and reopening the screen.
                chapter.setSelected(cb.isChecked());
                if (cb.isChecked())
                    Overview.selectedChapters.add(Overview.availableYears.get(selectYearActivity.enteredYear)+chapter.getName());
                else
                    Overview.selectedChapters.remove(Overview.availableYears.get(selectYearActivity.enteredYear)+chapter.getName());
            }
        });
    }
    else {
        holder = (ViewHolder) convertView.getTag();
    }
    Year oneChapter = chapterOfOneYearList.get(position);
    // Replaces the word "chapter" with the localized string. For example, "chapter 3" shows the
    // localized word followed by " 3".
    if (oneChapter.getName().contains("chapter")) {
        holder.name.setText(oneChapter.getName().replace("chapter", getString(R.string.chapter)));
    }
    else holder.name.setText(oneChapter.getName());
    // setChecked does not fire the OnClickListener, so redrawing a row never changes the selection
    // set.
    holder.name.setChecked(oneChapter.isSelected());
    holder.name.setTag(oneChapter);
    return convertView;
}
}
}
