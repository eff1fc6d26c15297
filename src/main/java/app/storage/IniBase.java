/*
 * Loads a whole file into one string for subclasses to parse. load must run before getContent,
 * which returns null until then, and each load starts from an empty string so a failed read never
 * keeps the previous file's text.
 */
package app.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the text of an INI file in content; IniFile reads and edits it.
 */
public class IniBase {
    protected String content;

    /**
     * Reads the whole file as UTF-8, the encoding AppStorage.writeText uses. A missing or
     * unreadable file leaves empty content and returns false.
     */
    public boolean load( File file ) {
        content = "";
        InputStream input = null;
        try {
            input = AppStorage.openInputStream( file );
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across two 4096-byte reads still decodes whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while( (count = input.read( buffer )) != -1 )
                bytes.write( buffer, 0, count );
            content = bytes.toString( "UTF-8" );
            return true;

        } catch ( IOException e ) {
            return false;

        } finally {
            try { if( input != null ) input.close(); } catch ( IOException e ) { e.printStackTrace(); }
        }
    }

    public String getContent() {
        return content;
    }
}
