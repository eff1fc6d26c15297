package filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the third-party file picker the probe screens start (no registry serves it): lists
 * the files of START_PATH whose extension is in FORMAT_FILTER and returns the tapped file's path
 * as RESULT_PATH.
 */
public class FilePickerActivity extends ListActivity {
    File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] formats = getIntent().getStringArrayExtra("FORMAT_FILTER");
        files = new File(getIntent().getStringExtra("START_PATH")).listFiles(file -> file.isFile() && accepts(file.getName(), formats));
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getName();
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    static boolean accepts(String name, String[] formats) {
        for (String format : formats)
            if (name.toLowerCase().endsWith("." + format.toLowerCase()))
                return true;
        return false;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", files[position].getAbsolutePath()));
        finish();
    }
}
