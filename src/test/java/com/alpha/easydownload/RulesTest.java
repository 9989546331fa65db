/*
 * Pins the exact behaviour of Util's rules and of Search's form checks, with no network involved:
 * matching and edit distance, extensions and icons, state icons, byte formatting, free space,
 * saved sessions, query filtering, the version check and parseLinks. Changing any of these rules
 * means changing the numbers here.
 */
package com.alpha.easydownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.golshadi.majid.core.DownloadManagerPro;
import com.golshadi.majid.report.ReportStructure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void clearCache() {
        // Util.distance is static and outlives each test, so it is emptied first to keep earlier
        // results from leaking in.
        Util.distance.clear();
    }

    @Test
    public void isMatchTakesAWordOfTheQueryOrASimilarName() {
        // A query word inside the name matches, and so does a near spelling such as Matrx for
        // matrix; yet Casino.1995.mkv fails for "heat 1995" even though it shares 1995.
        assertTrue(Util.isMatch("heat 1995", "Heat.Trailer.mp4"));
        assertTrue(Util.isMatch("matrix", "Matrx.avi"));
        assertFalse(Util.isMatch("heat 1995", "Casino.1995.mkv"));
        assertFalse(Util.isMatch("heat", "Casino.mkv"));
    }

    @Test
    public void similarityIsEditDistanceOverTheLongerLength() {
        assertEquals(3, Util.editDistance("kitten", "sitting"));
        assertEquals(0, Util.editDistance("HEAT", "heat"));
        // heat against heat 1995 is 5 edits over the longer length of 9, so the similarity is 1 -
        // 5/9 = 4/9; two empty strings count as identical.
        assertEquals(4 / 9.0, Util.similarity("heat", "heat 1995"), 1e-9);
        assertEquals(1.0, Util.similarity("", ""), 1e-9);
    }

    @Test
    public void fileExtAndIcons() {
        // The extension comes lower-cased from the path, with any query string and trailing %20
        // dropped; a name with no dot gives null.
        assertEquals(".mkv", Util.fileExt("http://h/Heat.MKV?x=1"));
        assertEquals(".mp3", Util.fileExt("http://h/Song.mp3%20"));
        assertNull(Util.fileExt("readme"));
        assertEquals(R.drawable.ico_3gp, Util.getIcon("clip.3gp"));
        assertEquals(R.drawable.ico_m4a, Util.getIcon("song.m4a"));
        assertEquals(R.drawable.ico_xmp, Util.getIcon("photo.xmp"));
        // wav shares the mp3 icon, while no extension, an unknown one and null all get x_unknown.
        assertEquals(R.drawable.mp3, Util.getIcon("song.wav"));
        assertEquals(R.drawable.x_unknown, Util.getIcon("readme"));
        assertEquals(R.drawable.x_unknown, Util.getIcon("a.qqq"));
        assertEquals(R.drawable.x_unknown, Util.getIcon(null));
    }

    @Test
    public void statesGiveStatusIconAndResume() {
        // Indexed by state 0 to 6; the paused states 0, 1 and 3 are exactly the resumable ones
        // that Main's tap restarts.
        int[] icons = {R.drawable.status_paused, R.drawable.status_paused, R.drawable.status_downloading, R.drawable.status_paused,
                R.drawable.status_downloading, R.drawable.status_finished, R.drawable.status_error};
        ReportStructure task = new ReportStructure();
        for (int state = 0; state <= 6; state++) {
            task.state = state;
            assertEquals(icons[state], Util.getStatusIcon(task));
            assertEquals(state == 0 || state == 1 || state == 3, Util.canResume(task));
        }
    }

    @Test
    public void convertByteCount() {
        // SI units step at 1000 with one decimal, so 3670016 bytes shows as 3.7 MB; binary units
        // step at 1024, and zero has no unit.
        assertEquals("0", Util.convertByteCount(0, true));
        assertEquals("999 B", Util.convertByteCount(999, true));
        assertEquals("1.0 kB", Util.convertByteCount(1000, true));
        assertEquals("3.7 MB", Util.convertByteCount(3670016, true));
        assertEquals("1.0 KiB", Util.convertByteCount(1024, false));
    }

    @Test
    public void freeSpaceNeedsMountedStorageAndMustExceedTheFile() {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        // The arguments are total, free and available blocks; 10 available blocks times BLOCK_SIZE
        // is the expected free byte count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        long free = 10L * ShadowStatFs.BLOCK_SIZE;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(0, Util.getAvailableExternalMemorySize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(free, Util.getAvailableExternalMemorySize());
        // The file must be strictly smaller than the free space: one byte less fits, but an equal
        // size does not.
        assertTrue(search.canFitFile(free - 1));
        assertFalse(search.canFitFile(free));
    }

    @Test
    public void sessionsRoundTripInTheDownloadFolder() {
        new DownloadManagerPro(RuntimeEnvironment.getApplication()).init("EasyDownload/", 1, null);
        assertTrue(Util.loadSessions().isEmpty());
        Util.saveSessions(Map.of(1L, 2048L));
        assertEquals(Map.of(1L, 2048L), Util.loadSessions());
    }

    @Test
    public void searchFormRules() {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        assertFalse(search.canSearch("ab"));
        assertTrue(search.canSearch("abc"));
        assertTrue(search.canSearch("ab "));
        assertEquals("s03e01", search.seasonFromInt(3));
        assertEquals("s12e01", search.seasonFromInt(12));
        // Hyphens and the words movie and mp3 are removed, and avi is cut even from inside savior,
        // which leaves sor; a trailing space stays.
        assertEquals("spiderman ", search.filterQuery("spider-man movie"));
        assertEquals("the sor ", search.filterQuery("the savior mp3"));
        // In movie mode only a bare video name passes, whatever its case: audio, a query string or
        // an encoded & is refused, and setting isMovie to false accepts audio instead.
        assertTrue(search.isValidLink("Heat.MP4"));
        assertFalse(search.isValidLink("Song.mp3"));
        assertFalse(search.isValidLink("Heat.mp4?x=1"));
        assertFalse(search.isValidLink("Tom%26Jerry.mkv"));
        search.isMovie = false;
        assertTrue(search.isValidLink("Song.wav"));
        assertFalse(search.isValidLink("Heat.mkv"));
    }

    @Test
    public void storedVersionOtherThan3NeedsUpdate() {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        // With nothing stored, no update is needed; any stored value except 3, even an HTML page,
        // asks for one.
        assertFalse(search.needUpdate());
        search.saveVersion("4");
        assertTrue(search.needUpdate());
        search.saveVersion("<html>");
        assertTrue(search.needUpdate());
        search.saveVersion("3");
        assertFalse(search.needUpdate());
    }

    @Test
    public void parseLinksTakesResultTitleLinks() throws Exception {
        String html = "<div><a href=\"/url?q=http://h/films/%3Fx&amp;sa=U\"><h3>Index of /films</h3></a></div>"
                + "<div><a href=\"http://h/music/\"><h3>Index of /music</h3></a></div><a href=\"http://h/next\">Next</a>";
        assertEquals(Arrays.asList("http://h/films/?x", "http://h/music/"), GoogleCrawler.parseLinks(html));
    }
}
