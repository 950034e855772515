/*
 * Shows page images of a dictionary, stored as PNG files in app-private storage, with pinch zoom,
 * search and page stepping. On creation it reads the download flags from the "myData" preferences.
 * If the full set is missing, it asks whether to download the full or the sample archive.
 * DownloadFileAsync saves the zip, extracts every entry flat under the "GaffiotExtractedFile"
 * prefix, then records the flag and builds an "indexSet" of glossary words. Searches map a word or
 * number to a page through getIndexOfPage, and the previous and next menu items step from the
 * "selectedPage" preference, which every navigation path reads and writes.
 */
package nick.oliver.latinvocablereviser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class gaffiotActivity extends AppCompatActivity {

ImageView gaffiotView;
/**
 * Set to true by the search close button and back to false when the search icon is tapped; while
 * it is true, text changes do not navigate, so clearing the query does not jump to the page found
 * for an empty string.
 */
Boolean closeClicked = false;
/**
 * Static reference set in onCreate; showGetPremium's dialog uses it to finish the screen.
 */
static Activity activity;
PhotoViewAttacher mAttacher;
static SharedPreferences sharedPreferences;
static SharedPreferences.Editor editor;
String TAG = "Gaffiot";
private ProgressDialog mProgressDialog;
/**
 * Holds the task last created by startDownload; the progress dialog's Cancel button cancels this
 * instance.
 */
private DownloadFileAsync mTask;
Tracker mTracker;

/**
 * Relies on onCreate having set mTracker, which the activity lifecycle guarantees by running
 * onCreate before onResume.
 */
@Override
protected void onResume() {
    Log.i(TAG, "Setting screen name: " + TAG);
    mTracker.setScreenName("Image~" + TAG);
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    super.onResume();
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("gaffiot", "started");
    activity = this;
    setContentView(R.layout.gaffiot_layout);
    AnalyticsApplication application = (AnalyticsApplication) getApplication();
    mTracker = application.getDefaultTracker();
    sharedPreferences = getApplicationContext().getSharedPreferences("myData", Context.MODE_PRIVATE);
    editor = sharedPreferences.edit();
    // These statics are reloaded from preferences on every creation, so values left by an earlier
    // instance are overwritten.
    gotPremium = sharedPreferences.getBoolean("gotPremium", false);
    downloaded10 = sharedPreferences.getBoolean("downloaded10", false);
    downloaded1700 = sharedPreferences.getBoolean("downloaded1700", false);
    // It's better to instantiate and configure the dialog
    // on onCreateDialog or onCreate methods
    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setMessage("Downloading file..");
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressDialog.setCancelable(false);
    // Cancelling returns to the stored page if the sample is on disk; without any images there is
    // nothing to show, so the screen closes.
    mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mTask.cancel(true);
            if (downloaded10){
                populateView(sharedPreferences.getInt("selectedPage", 0));
            }
            else {
                finish();
            }
            mProgressDialog.dismiss();
        }
    });
    gaffiotView        = (ImageView) findViewById(R.id.gaffiotView);
    // PhotoViewAttacher adds pinch and double-tap zoom to the ImageView; the medium and maximum
    // zoom levels are set just below.
    mAttacher = new PhotoViewAttacher(gaffiotView);
    mAttacher.setMediumScale(2.25f);
    mAttacher.setMaximumScale(3.7f);
    //check if there is internet connection
    ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    Boolean isConnected = false;
    if (ni != null) {
        isConnected = ni.isConnected();
    }
    Log.i(gotPremium.toString(), downloaded1700.toString() + isConnected.toString());

    // The prompt appears whenever the full set is missing, including when only the sample is
    // present, so the user is offered the full download again.
    if (!downloaded1700) {
        showQuestion(isConnected);
    }
    else if (downloaded1700){
        populateView(sharedPreferences.getInt("selectedPage", 0));
    }
}

/**
 * Chooses one of three messages: no connection, sample already present, or nothing downloaded.
 * Without a connection, the only button is OK. With a connection, the user gets a download button
 * and Cancel, plus a Sample button only if no sample exists yet.
 */
public void showQuestion(Boolean isConnected) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.downloadGaffiot))
            .setCancelable(false);
    String yes = "yes";
    if (!isConnected) {//if there is no internet connection
        builder.setMessage(getString(R.string.internetForGaffiot));
    }
    else if (downloaded10) {//has the user downloaded the sample?
        builder.setMessage(getString(R.string.downloadGaffiotTextBig));
        yes=getString(android.R.string.yes);
    }
    else{//has neither downloaded a sample nor the full version
        builder.setMessage(getString(R.string.downloadGaffiotText));
        yes = getString(R.string.full);
    }
    if (isConnected) {
        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload(true);
            }
        });
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (downloaded10) populateView(sharedPreferences.getInt("selectedPage", 0));
                else finish();
            }
        });
        // The sample button is offered only until the sample has been downloaded once.
        if (!downloaded10){
            builder.setNegativeButton(R.string.sample, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownload(false);//download the sample pages
                }
            });
        }
    }
    else {//if no internet connection
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (downloaded10) populateView(sharedPreferences.getInt("selectedPage", 0));
                else finish();
            }
        });
    }
    builder.show();
}

/**
 * Static so that onPostExecute and the dialogs can see the same state; onPostExecute sets both
 * these fields and the matching preferences.
 */
static Boolean gotPremium = false, downloaded10 = false, downloaded1700 = false;
static String gaffiotZippedUrl10      = "https://www.dropbox.com/s/o3tekgghegyjxgq/Gaffiot25first.zip?dl=1";
static String gaffiotZippedUrlPremium = "https://www.dropbox.com/s/khp1lv86vuglt9q/GaffiotPNG.zip?dl=1";

/**
 * true selects the full archive and false the sample; onPostExecute later tells the two apart by
 * comparing the returned URL with gaffiotZippedUrlPremium.
 */
private void startDownload(Boolean premium) {
    String url;
    if (premium) url = gaffiotZippedUrlPremium;
    else url = gaffiotZippedUrl10;
    Log.i(TAG, "startdownland");
    mTask = new DownloadFileAsync();
    mTask.execute(url);
}

/**
 * Loads "GaffiotExtractedFile<n>.png" from private storage. If the file is missing or cannot be
 * decoded, the current image stays. This method does not store the page number; callers do that.
 */
private void populateView(int pageNumber) {

    Bitmap bm = null;
    try {
        InputStream inputStream = openFileInput("GaffiotExtractedFile" + pageNumber + ".png");
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        bm = BitmapFactory.decodeStream(bufferedInputStream);
        bufferedInputStream.close();
    }
    catch (Exception e) {
        e.printStackTrace();
    }
    // update() makes the zoom attacher recompute its matrix for the new bitmap's size.
    if (bm != null){
    gaffiotView.setImageBitmap(bm);
    //refresh the attacher for the new image
    mAttacher.update();}
    else {Log.i("gaffiotactivity", "bitmap null");}
}

/**
 * Called for directory entries in the zip. File entries are written flat under their last path
 * segment, so directory structure never reaches the extracted names.
 */
private void _dirChecker(String dir) {
    File f = new File("GaffiotExtractedFile" + dir);
    if (!f.isDirectory()) {
        f.mkdirs();
    }
}

/**
 * Takes the URL as its parameter and reports progress as numeric strings. It returns the URL on
 * success or null on failure, and onPostExecute branches on that result.
 */
class DownloadFileAsync extends AsyncTask<String, String, String> {

    /**
     * Maximum for the progress bar, read on every progress update. During the transfer it holds
     * the content length divided by 1000; during extraction it is 1704.
     */
    int MAX = 1;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i(TAG, "showprogress");
        mProgressDialog.show();
        Log.i(TAG, "showprogress");
    }

    @Override
    protected String doInBackground(String... aurl) {
        int count;
        // Stays the URL unless the transfer or unzip throws; null then tells onPostExecute.
        String fetched = aurl[0];
        Log.i(TAG, "do in background");
        try {

            URL url = new URL(aurl[0]);
            URLConnection conexion = url.openConnection();
            conexion.connect();
// this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conexion.getContentLength();
            Log.d("ANDRO_ASYNC", "Length of file: " + lenghtOfFile);
            // Example: a 5,000,000-byte file gives MAX 5000, and the published progress,
            // total/1000, climbs to 5000 at the same scale. An unknown length (-1) gives MAX 0
            // through integer division.
            MAX = lenghtOfFile/1000;
            InputStream input = new BufferedInputStream(url.openStream());
            // The archive is written to a private file named "GaffiotZipFile", replacing any
            // earlier copy; it is deleted after extraction.
            FileOutputStream output = openFileOutput("GaffiotZipFile", MODE_PRIVATE);
            byte data[] = new byte[1024];
            long total = 0;
            // Cancel stops the transfer here and the unzip loop below, so nothing is extracted.
            while (!isCancelled() && (count = input.read(data)) != -1) {
                total += count;
// publishing the progress....
                publishProgress(""+total/1000);
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();

            // Dialog views may only be touched on the UI thread, and doInBackground runs on a
            // worker thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    mProgressDialog.setMessage("Unzipping file..");
                }
            });

            // From here, progress counts zip entries rather than kilobytes.
            MAX = 1704;
// Create a ZipInputStream to read the zip file
            FileInputStream fin = openFileInput("GaffiotZipFile");
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            int counter = 0;
// Loop over all of the entries in the zip file
            while (!isCancelled() && (ze = zin.getNextEntry()) != null) {
                counter++;
// The zipEntry is a directory
                if (ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    // Keeps only the text after the last '/', so "dir/12.png" becomes
                    // "GaffiotExtractedFile12.png". That matches the name populateView opens, and
                    // glossary.txt becomes the file onPostExecute reads.
                    FileOutputStream fout = openFileOutput("GaffiotExtractedFile" + ze.getName().substring(ze.getName().lastIndexOf("/")+1), MODE_PRIVATE);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    // Reads the current entry to its end; read returns -1 at the entry boundary,
                    // not at the end of the archive.
                    while ((read = zin.read(buffer)) != -1) {
                        bufout.write(buffer, 0, read);
                    }
                    zin.closeEntry();
                    bufout.close();
                    fout.close();
                }
                // Counts every entry, directories included.
                publishProgress(""+counter);
            }
            zin.close();
            Log.i("Counter", counter + "");
        }

        catch (Exception e) { e.printStackTrace(); fetched = null; }
        // This runs whether or not the transfer or unzip threw, so the temporary zip is always
        // removed. The URL is returned only when neither threw, so a failure is not recorded.
        deleteFile("GaffiotZipFile");
        mProgressDialog.dismiss();
        return fetched;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Progress strings are always whole numbers built in doInBackground, so parseInt does not
        // fail on them.
        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        mProgressDialog.setMax(MAX);
    }
    @Override
    protected void onPostExecute(String linkURL) {
        mProgressDialog.dismiss();
        populateView(sharedPreferences.getInt("selectedPage", 0));
        if (linkURL == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.downloadFailed), Toast.LENGTH_LONG).show();
            return;
        }
        if (linkURL.equals(gaffiotZippedUrlPremium)) {
            editor.putBoolean("downloaded1700", true).apply();
            downloaded1700 = true;
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                    .setAction("Downloaded Full Gaffiot").build());
        }
        else{
            editor.putBoolean("downloaded10", true).apply();
            downloaded10 = true;
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                    .setAction("Downloaded Sample Gaffiot").build());
        }

        // Blank lines are skipped. A repeated word is made unique by appending itself: "a", "a",
        // "a" are stored as "a", "aa", "aaa". This keeps every line as its own entry in the set,
        // so the set's size still counts them.
        Set<String> index = new HashSet<>();
        String line;
        try {
            InputStream inputStream = openFileInput("GaffiotExtractedFile"+"glossary.txt");

            if ( inputStream != null ) {
                InputStreamReader inputreader = new InputStreamReader(inputStream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                try {
                    while (( line = buffreader.readLine()) != null) {
                        if (!line.equals("")){
                        String toBeAdded = line;
                        while (index.contains(toBeAdded)){//repeated glossary entries are made unique by appending the line again
                            toBeAdded = toBeAdded.concat(line);
                        }
                        index.add(toBeAdded);}
                    }
                    buffreader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Written even when the glossary could not be read, in which case an empty set replaces
        // the previous index.
        editor.putStringSet("indexSet", index).apply();
    }
}

/**
 * The search view is set up only on API 11 and above; older devices get the menu without these
 * listeners.
 */
public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.menu_gaffiot, menu);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView search = (SearchView) menu.findItem(R.id.action_search_gaffiot).getActionView();
        search.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Navigates on every keystroke unless the close button has just cleared the text.
                if (!closeClicked) populateView(getIndexOfPage(query));
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query){
                populateView(getIndexOfPage(query));
                //hide the keyboard
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
        });
        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // getIndexOfPage has already saved the last searched page, so closing search stays
                // on that page rather than returning to the page shown before searching.
                populateView(sharedPreferences.getInt("selectedPage", 0));
                return false;
            }
        });
        search.setMaxWidth(920);
        search.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeClicked = false;
            }
        });
        // Replaces the close button's default behaviour. It sets closeClicked before clearing the
        // text, so the onQueryTextChange("") that follows does not navigate.
        ImageView closeButton = (ImageView)search.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("gaffiot", "Search close button clicked");
                closeClicked = true;
                EditText et = (EditText) findViewById(R.id.search_src_text);
                et.setText("");
                search.setQuery("", false);
                search.onActionViewCollapsed();
            }
        });
    }
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case R.id.action_prev2:
            left2right();
            break;
        case R.id.action_next2:
            right2left();
            break;
        default:
            return super.onOptionsItemSelected(item);
    }
    return true;
}

/**
 * For a word, the query is inserted into the sorted index, and the result is the position of the
 * last original entry that is less than or equal to it. Example: index [amo, bellum, caesar]. For
 * "bos", the list becomes [amo, bellum, bos, caesar]; indexOf is 2, minus 1 gives 1. For "bellum",
 * indexOf finds the original at 1, giving 0, and the loop adds 1 at the second copy, giving 1.
 */
public Integer getIndexOfPage(String query) {
    int index;
    ArrayList<String> indexArray = new ArrayList<>(sharedPreferences.getStringSet("indexSet", new TreeSet<String>()));
    if (isNumeric(query)==-1) {//if the search string is a word and not a number

        // The query is looked up and compared in the same unaccented lower-case form that is
        // added, so "Rosa" or "rosā" finds rosa.
        query = unaccent(query).toLowerCase();
        indexArray.add(query);
        Collections.sort(indexArray);//puts it in alphabetical order
        index = indexArray.indexOf(query) - 1;
        Boolean oneTime = true, twice = false;
        for (int i = 0; i<indexArray.size(); i++){//if the word occurs twice, move on by one position
            // oneTime stops the loop from adding more than once if the query appears three or more
            // times.
            if ((indexArray.get(i).equals(query)) & oneTime) {
                if (twice) {
                    index += 1; oneTime = false;
                }
                twice = true;
            }
        }
        //fixed position for "graecia"
        if (query.equals("graecia")) index = 719;
    }
    else index = isNumeric(query)-1;//if the query is the number of the page
    if (index<0) index = 0;
    else if (index > indexArray.size()-2) index = indexArray.size()-2;
    // Saved so that the arrow buttons and closing the search continue from the page found.
    editor.putInt("selectedPage", index).apply();
    Log.i(""+index, "selPage");
    return index;
}

public void left2right () {
    //move one page to the left
    int pageNumber = sharedPreferences.getInt("selectedPage", 0);
    Log.i("pagenumber", sharedPreferences.getInt("selectedPage", 9999)+"");
    // Index 0 is the first page; stepping below it only shows a toast.
    if (pageNumber > 0) {
        populateView(pageNumber - 1);
        editor.putInt("selectedPage", pageNumber - 1).apply();
    }
    else Toast.makeText(getApplicationContext(), getString(R.string.firstPage), Toast.LENGTH_SHORT).show();
}
public void right2left() {
//move one page to the right
    int pageNumber = sharedPreferences.getInt("selectedPage", 0)+1;
    Log.i(downloaded1700+"", pageNumber+"");
    int totalNumber;
    // The next index must stay below 1703 when the full set is flagged, or below 25 otherwise, so
    // the highest index reachable by stepping is 1702 or 24.
    if (downloaded1700) totalNumber = 1703;
    else totalNumber = 25;
    if (pageNumber < totalNumber) {
        populateView(pageNumber);
        editor.putInt("selectedPage", pageNumber).apply();
    }
    else Toast.makeText(getApplicationContext(), getString(R.string.lastPage), Toast.LENGTH_SHORT).show();
}

public void showGetPremium () {

    AlertDialog.Builder builder = new AlertDialog.Builder(gaffiotActivity.this)
            .setTitle(getString(R.string.getPremium))
            .setMessage(getString(R.string.getPremiumText))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Sets a static flag on Overview before finishing, so that code outside this
                    // screen can read it.
                    Overview.comeBackAfterPremiumClick = true;//setting resume variable
                    activity.finish();
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            }});
    builder.show();
}

public static String unaccent(String s) {
    // NFD splits accented letters into a base letter plus combining marks, and the regex removes
    // every non-ASCII character, so "rosā" becomes "rosa". Characters without an ASCII base are
    // removed entirely.
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
}
/**
 * Returns the rounded value or -1 when parsing fails. Example: "3.5" gives 4 and "abc" gives -1.
 * An input of "-1" also returns -1, so getIndexOfPage treats it as a word.
 */
public static Integer isNumeric(String text) {
    Integer integer;
    try {//trying to cast the string to a double
        double parsed = Double.parseDouble(text);
        integer = (int)Math.round(parsed);
    } catch (NumberFormatException nfe) {
        integer = -1;//if it's not a number, return -1
    }
    return integer;
}
}
