/*
 * Robolectric tests of the vocabulary flow: adding words in addVocabulary, choosing chapters
 * through the year and chapter screens, and the Spanish toggle. Each is checked by reading the
 * files addVocabulary writes and the list Overview shows. Overview keeps its year, chapter and
 * selection lists in static fields, so startOverview clears them before each test. Helpers open
 * screens from menu items, write vocabulary files, and pause and resume Overview so showList
 * reloads, as returning from another screen does.
 */
package nick.oliver.latinvocablereviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VocabularyTest {
    /**
     * The controller is kept so backToOverview can pause and resume the same instance.
     */
    ActivityController<Overview> overview;
    Context context;

    @Before
    public void startOverview() {
        // Static lists outlive a test; without clearing, a chapter ticked in one test would still
        // be selected in the next.
        Overview.selectedChapters.clear();
        Overview.availableYears.clear();
        Overview.availableChapters.clear();
        overview = Robolectric.buildActivity(Overview.class).setup();
        context = overview.get().getApplicationContext();
    }

    /** Picks an item of Overview's menu and starts the screen that it opens. */
    <T extends Activity> T open(Activity from, int item, Class<T> screen) {
        // The target is built from the Intent the source actually started, so it receives what the
        // app sends.
        shadowOf(from).getOptionsMenu().performIdentifierAction(item, 0);
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    void backToOverview() {
        // onResume calls showList, which rereads the file and the selection.
        overview.pause().resume();
    }

    List<String> listed() {
        ListView list = (ListView) overview.get().findViewById(R.id.vocabularyList);
        List<String> words = new ArrayList<>();
        // Reads the adapter rather than child views, so rows not yet laid out still count.
        for (int i = 0; i < list.getAdapter().getCount(); i++) words.add((String) list.getAdapter().getItem(i));
        return words;
    }

    /** A vocabulary file as the user had it, which Overview reads when it comes back. */
    void write(String file, String text) throws Exception {
        try (FileOutputStream out = context.openFileOutput(file, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Resuming refills availableYears and availableChapters from the new file before any
        // screen reads them.
        backToOverview();
    }

    String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), file).toPath()), StandardCharsets.UTF_8);
    }

    void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    void submit(Activity screen) {
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.action_submit, 0);
    }

    /**
     * getGeneralList always leaves exactly one entry, the English or Spanish vocabulary name, so
     * index 0 is the current year.
     */
    String year() {
        return Overview.availableYears.get(0);
    }

    @Test
    public void launcherOpensEachScreenFromItsMenu() {
        assertNotNull(open(overview.get(), R.id.action_add_vocabulary, addVocabulary.class));
        assertNotNull(open(overview.get(), R.id.action_choose_chapters, selectYearActivity.class));
        assertNotNull(open(overview.get(), R.id.action_gaffiot, gaffiotActivity.class));
    }

    @Test
    public void addWordUnderNewChapterAndReturn() throws Exception {
        addVocabulary add = open(overview.get(), R.id.action_add_vocabulary, addVocabulary.class);
        type(add, R.id.customChapter, "C1");
        type(add, R.id.newLatinValue, "rosa");
        type(add, R.id.newFrenchValue, "rose");
        submit(add);

        // A new chapter is written as three newlines, its name, then the word line; the leading
        // gap splits off an empty first block that getGeneralList skips.
        assertEquals("\n\n\nC1\nrosa = rose", read("voc_user.txt"));
        // Adding under a new chapter also selects it, keyed as year plus name, so its word is
        // listed on return.
        assertTrue(Overview.selectedChapters.contains(year() + "C1"));
        assertEquals(context.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        backToOverview();
        assertEquals(List.of("rosa = rose"), listed());
    }

    @Test
    public void addWordUnderExistingChapterKeepsLaterChaptersAndStays() throws Exception {
        // Two chapters where one name, C1, is the start of the other, C10.
        write("voc_user.txt", "\n\n\nC1\nrosa = rose\n\n\n\nC10\nbellum = guerre");
        addVocabulary add = open(overview.get(), R.id.action_add_vocabulary, addVocabulary.class);
        // Both are selected so the final list check covers every chapter.
        Overview.selectedChapters.add(year() + "C1");
        Overview.selectedChapters.add(year() + "C10");
        ((Spinner) add.findViewById(R.id.chapterSpinner)).setSelection(0);
        ((RadioButton) add.findViewById(R.id.stayRadio)).setChecked(true);
        type(add, R.id.newLatinValue, "amo");
        type(add, R.id.newFrenchValue, "aimer");
        submit(add);

        String file = read("voc_user.txt");
        // The new word goes right after the chapter's name line, ahead of older words, and C10's
        // block is left whole.
        assertTrue(file, file.contains("C1\namo = aimer\n"));
        assertTrue(file, file.contains("C10\nbellum = guerre"));
        assertEquals("", ((EditText) add.findViewById(R.id.newLatinValue)).getText().toString());
        assertEquals("", ((EditText) add.findViewById(R.id.newFrenchValue)).getText().toString());
        // With the stay option the fields are cleared and the screen stays open for another word.
        assertFalse(add.isFinishing());

        // A new chapter whose name is part of existing chapter names gets its own chapter.
        type(add, R.id.customChapter, "C");
        type(add, R.id.newLatinValue, "lupus");
        type(add, R.id.newFrenchValue, "loup");
        submit(add);
        // Chapter "C" is appended at the end with the same three-newline gap instead of being
        // merged into C1 or C10.
        assertEquals("\n\n\nC1\namo = aimer\nrosa = rose\n\n\n\nC10\nbellum = guerre\n\n\n\nC\nlupus = loup", read("voc_user.txt"));
        add.onBackPressed();
        backToOverview();
        // Words are listed chapter by chapter in file order, since getGeneralList walks the blocks
        // in order.
        assertEquals(List.of("amo = aimer", "rosa = rose", "bellum = guerre", "lupus = loup"), listed());
    }

    @Test
    public void addScreenRefusesMissingWordsOrChapter() {
        addVocabulary add = open(overview.get(), R.id.action_add_vocabulary, addVocabulary.class);
        type(add, R.id.newLatinValue, "rosa");
        // With no chapter given, the chapter check fails first; once a chapter is set, the missing
        // French word is reported.
        submit(add);
        assertEquals(context.getString(R.string.nofirstchapter), ShadowToast.getTextOfLatestToast());

        type(add, R.id.customChapter, "C1");
        submit(add);
        assertEquals(context.getString(R.string.insertfrenchandlatin), ShadowToast.getTextOfLatestToast());
        // Neither refusal writes a file or closes the screen.
        assertFalse(new File(context.getFilesDir(), "voc_user.txt").exists());
        assertFalse(add.isFinishing());
    }

    @Test
    public void spanishUsesItsOwnFile() throws Exception {
        write("voc_user.txt", "\n\n\nC1\nrosa = rose");
        // The key uses the English year name, so only the English file's C1 is selected.
        Overview.selectedChapters.add(context.getString(R.string.userVocabulary) + "C1");
        MenuItem spanish = shadowOf(overview.get()).getOptionsMenu().findItem(R.id.action_spanish);
        // Toggling stores "espagnol" and calls showList, which switches both the file read and the
        // year name.
        shadowOf(overview.get()).getOptionsMenu().performIdentifierAction(R.id.action_spanish, 0);
        assertTrue(spanish.isChecked());

        addVocabulary add = open(overview.get(), R.id.action_add_vocabulary, addVocabulary.class);
        assertEquals(context.getString(R.string.spanish), ((EditText) add.findViewById(R.id.newLatinValue)).getHint());
        type(add, R.id.customChapter, "Capitulo");
        type(add, R.id.newLatinValue, "casa");
        type(add, R.id.newFrenchValue, "maison");
        submit(add);
        // Spanish words go to their own file; the English file is unchanged.
        assertEquals("\n\n\nCapitulo\ncasa = maison", read("voc_user_spanish.txt"));
        assertEquals("\n\n\nC1\nrosa = rose", read("voc_user.txt"));
        backToOverview();
        // The new Spanish chapter is selected under the Spanish year name, so only its word shows.
        assertEquals(List.of("casa = maison"), listed());

        shadowOf(overview.get()).getOptionsMenu().performIdentifierAction(R.id.action_spanish, 0);
        assertFalse(spanish.isChecked());
        // Turning Spanish off lists the English C1 again, since its key stayed in
        // selectedChapters.
        assertEquals(List.of("rosa = rose"), listed());
    }

    @Test
    public void doneKeyMovesToTheNextField() {
        addVocabulary add = open(overview.get(), R.id.action_add_vocabulary, addVocabulary.class);
        EditText latin = (EditText) add.findViewById(R.id.newLatinValue);
        EditText french = (EditText) add.findViewById(R.id.newFrenchValue);
        EditText chapter = (EditText) add.findViewById(R.id.customChapter);
        // Done on the Latin field moves to French; on the chapter field it moves to Latin while
        // Latin is empty and to French once Latin has text.
        latin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(french.isFocused());
        chapter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(latin.isFocused());
        latin.setText("rosa");
        chapter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(french.isFocused());
    }

    /** Overview's menu, then a tap on the year in the year list. */
    AppCompatActivity openChapters() {
        selectYearActivity years = open(overview.get(), R.id.action_choose_chapters, selectYearActivity.class);
        // The tap sets selectYearActivity.enteredYear and enteredYearNice, which the chapter
        // screen reads when built below.
        shadowOf((ListView) years.findViewById(R.id.yearListView)).performItemClick(0);
        return Robolectric.buildActivity(selectChapterActivity.class, shadowOf(years).getNextStartedActivity()).setup().get();
    }

    CheckBox row(ListView list, int position) {
        // Runs pending layout work so the list's rows exist before getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        return (CheckBox) list.getChildAt(position).findViewById(R.id.checkBoxSelectYear);
    }

    @Test
    public void tickingChaptersChoosesTheListedWords() throws Exception {
        write("voc_user.txt", "\n\n\nchapter 1\nrosa = rose\n\n\n\nC2\nbellum = guerre");
        AppCompatActivity chapters = openChapters();
        ListView chapterList = (ListView) chapters.findViewById(R.id.yearListView);
        CheckBox first = row(chapterList, 0);
        // The file's "chapter 1" is shown capitalised, while the selection key below keeps the
        // file's spelling.
        assertEquals("Chapter 1", first.getText().toString());
        assertEquals(year() + ": " + context.getString(R.string.selectChapters),
                chapters.getSupportActionBar().getTitle().toString());

        // A tick adds year plus chapter name to selectedChapters, and a second tap removes it.
        first.performClick();
        assertEquals(List.of(year() + "chapter 1"), Overview.selectedChapters);
        backToOverview();
        assertEquals(List.of("rosa = rose"), listed());

        first.performClick();
        assertTrue(Overview.selectedChapters.isEmpty());
        backToOverview();
        assertTrue(listed().isEmpty());
    }

    @Test
    public void selectAllTogglesEveryChapter() throws Exception {
        write("voc_user.txt", "\n\n\nC1\nrosa = rose\n\n\n\nC2\nbellum = guerre");
        AppCompatActivity chapters = openChapters();
        ListView chapterList = (ListView) chapters.findViewById(R.id.yearListView);
        MenuItem all = shadowOf(chapters).getOptionsMenu().findItem(R.id.action_select_all);

        // Select all adds every chapter in file order, ticks every row and switches the menu title
        // to unSelectAll; a second press clears them all and restores selectAll.
        shadowOf(chapters).getOptionsMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(List.of(year() + "C1", year() + "C2"), Overview.selectedChapters);
        assertTrue(row(chapterList, 1).isChecked());
        assertEquals(context.getString(R.string.unSelectAll), all.getTitle().toString());

        shadowOf(chapters).getOptionsMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertTrue(Overview.selectedChapters.isEmpty());
        assertFalse(row(chapterList, 1).isChecked());
        assertEquals(context.getString(R.string.selectAll), all.getTitle().toString());
    }
}
