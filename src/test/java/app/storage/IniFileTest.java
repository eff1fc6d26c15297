/*
 * Tests IniFile, whose text lives in content: values written with setValue survive saveTo and
 * loadFrom, typed getters find a key only inside its own section and fall back on unreadable text,
 * and setValue edits the text in place.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        StorageTest.useInternalStorage();
    }

    @Test
    public void settingsSurviveSaveAndLoad() throws Exception {
        File file = new File(folder.getRoot(), "JTip.ini");
        IniFile ini = new IniFile();
        ini.loadFrom(file);
        ini.setValue("General", "Name", "J-TIP 1");
        ini.setValue("Values", "gain", "0,5");
        ini.setValue("General", "Address", "00:18:D7:00:00:01");
        assertTrue(ini.saveTo(file, ini.getContent()));

        IniFile loaded = new IniFile();
        assertTrue(loaded.loadFrom(file));
        assertEquals("J-TIP 1", loaded.getString("General", "Name", ""));
        assertEquals("00:18:D7:00:00:01", loaded.getString("General", "Address", ""));
        // The comma in 0,5 is read as a decimal point.
        assertEquals(0.5, loaded.getDouble("Values", "gain", 0), 0);
    }

    @Test
    public void typedGettersReadTheirSectionOrFallBack() {
        IniFile ini = new IniFile();
        ini.content = "[A]\nab=1\nb=yes\nd= 3,5\ni=42\nx=maybe\n\n[B]\nb=off\nz=7\n\n";
        // a key starts a line, and the search starts at the section
        assertEquals("yes", ini.getString("A", "b", "-"));
        assertEquals("-", ini.getString("C", "b", "-"));
        assertEquals("-", ini.getString("A", "zz", "-"));
        // z exists only in [B], so the search also stops where section A ends.
        assertEquals("-", ini.getString("A", "z", "-"));
        assertEquals("7", ini.getString("B", "z", "-"));
        assertTrue(ini.getBoolean("A", "b", false));
        assertFalse(ini.getBoolean("B", "b", true));
        // maybe is neither true nor false, so the default true comes back.
        assertTrue(ini.getBoolean("A", "x", true));
        // A leading space and a decimal comma still parse: 3,5 gives 3.5.
        assertEquals(3.5, ini.getDouble("A", "d", 0), 0);
        assertEquals(-1, ini.getDouble("A", "x", -1), 0);
        assertEquals(42, ini.getInt("A", "i", 0));
        assertEquals(-1, ini.getInt("A", "x", -1));
    }

    @Test
    public void setValueReplacesAddsOrAppends() {
        IniFile ini = new IniFile();
        ini.content = "[A]\nx=1\ny=2\n\n[B]\nz=3\n\n";
        ini.setValue("A", "x", "9");
        assertEquals("[A]\nx=9\ny=2\n\n[B]\nz=3\n\n", ini.getContent());
        ini.setValue("A", "w", "5");
        // A new key goes after the last key of its section, before the blank line that closes it.
        assertEquals("[A]\nx=9\ny=2\nw=5\n\n[B]\nz=3\n\n", ini.getContent());
        ini.setValue("C", "k", "v");
        // A missing section is appended at the end, with its own closing blank line.
        assertEquals("[A]\nx=9\ny=2\nw=5\n\n[B]\nz=3\n\n[C]\nk=v\n\n", ini.getContent());
    }
}
