package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
        assertEquals(0.5, loaded.getDouble("Values", "gain", 0), 0);
    }
}
