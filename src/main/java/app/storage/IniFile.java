/*
 * Reads and edits INI-style text held in the inherited content string. A section starts with a
 * [name] header, keys are name=value lines, and a blank line separates sections. Lookups search
 * from the header up to the first blank line after it, and the typed getters parse that string,
 * falling back to their default. setValue rewrites content in memory only; saveTo writes the text
 * it is given through AppStorage.writeText, and loadFrom delegates to the inherited load.
 */
package app.storage;

import java.io.File;

public class IniFile extends IniBase {

    public IniFile() {
        super();
    }

    /**
     * Returns the text after name= up to the end of the line. Example: for content "[a]\nk=5\n\n",
     * section a and key k, i2 lands on the newline before k. Skipping the newline, the name and
     * '=' puts i2 on '5', and the next newline ends the value, giving "5". Returns "" rather than
     * defaultValue when content is null.
     */
    public String getString( String section, String name, String defaultValue) {
        String text = content;
        if( text == null )
            return "";

        int i1 = text.indexOf( "[" + section + "]" );

        if( i1 == -1 )
            return defaultValue;

        // The search starts at the header, so the header's own newline lets the first key match.
        // The key must start a line and stand before the section's blank line.
        int i2 = text.indexOf( "\n" + name + "=", i1 );
        // The section ends at its blank line; a key further on belongs to another section.
        int sectionEnd = text.indexOf( "\n\n", i1 );

        if( i2 == -1 || ( sectionEnd != -1 && i2 > sectionEnd ) )
            return defaultValue;

        i2++;
        i2 += name.length();

        int i3 = text.indexOf( "\n", ++i2 );

        return i3 != -1 ? text.substring( i2, i3 ) : text.substring( i2 );
    }

    /**
     * Accepts exactly the lowercase words true/yes/1/on and false/no/0/off; any other text,
     * including the empty result for a missing key, gives defValue.
     */
    public boolean getBoolean(String section, String key, boolean defValue) {
        String str = getString( section, key, "" );

        if( str.equals("true") || str.equals("yes") || str.equals("1") || str.equals("on") )
            return true;

        if( str.equals("false") || str.equals("no") || str.equals("0") || str.equals("off") )
            return false;

        return defValue;
    }

    /**
     * Trims the text and accepts a comma as decimal separator, so "2,5" parses as 2.5; empty or
     * unparsable text gives defValue.
     */
    public double getDouble( String section, String key, double defValue ) {
        String str = getString( section, key, "" );
        if( str != null && str.length() != 0 ) {
            str = str.trim().replace(",", ".");

            try {
                return Double.parseDouble( str );

            } catch ( NumberFormatException e ) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * The empty string returned for a missing key fails parseInt and so yields defValue; the text
     * is not trimmed, so surrounding spaces also give defValue.
     */
    public int getInt( String section, String key, int defValue ) {
        String str = getString( section, key, "" );
        try {
            return Integer.parseInt( str );

        } catch ( NumberFormatException e ) {
            return defValue;
        }
    }

    public boolean loadFrom( File infoFile ) {
        return load( infoFile );
    }

    public boolean saveTo( File infoFile, String text ) {
        return AppStorage.writeText( infoFile, text );
    }

    /**
     * Replaces propertyName's value inside sectionName, or appends the key to the section when it
     * is absent, or appends a new one-key section at the end. An existing section spans from its
     * header to the next blank line; it is rebuilt, made to end with a blank line and spliced
     * back. Runs of three newlines are then collapsed to two. Expects content to be non-null.
     */
    public void setValue( String sectionName, String propertyName, String propertyValue ) {

        // check if section already exist
        String text;

        int sectionStart = content.indexOf( "[" + sectionName + "]" );

        if( sectionStart != -1 ) {
            // section already existed

            int sectionEnd = content.indexOf( "\n\n", sectionStart );

            if( sectionEnd == -1 )
                sectionEnd = content.length();

            String section = content.substring( sectionStart, sectionEnd );

            // find property
            int propertyIndex = section.indexOf( "\n" + propertyName + "=" );

            String sectionReplaced;

            if( propertyIndex != -1 ) {

                // Example: for section "[s]\nk=1\nm=2" and key k, propertyIndex is the newline
                // before k and textEnd the newline after 1. So s1 is "[s]", s2 is "m=2", and the
                // rebuilt section is "[s]\nk=new\nm=2\n".
                int textEnd = section.indexOf('\n', propertyIndex + 1);

                if( textEnd == -1 )
                    textEnd = section.length();

                String s1 = section.substring(0, propertyIndex);

                int i1 = textEnd + 1;

                String s2 = section.length() > i1 ? section.substring(i1) : "";

                if( s1.length() > 0 && !s1.endsWith( "\n" ) )
                    s1 += "\n";

                sectionReplaced = s1 + propertyName + "=" + propertyValue + "\n";

                sectionReplaced += s2;

                if( sectionReplaced.length() > 0 && !sectionReplaced.endsWith( "\n" ) )
                    sectionReplaced += "\n";
            }
            else {
                // property did not exist
                if( section.length() > 0 && !section.endsWith( "\n" ) )
                    section += "\n";

                sectionReplaced = section + propertyName + "=" + propertyValue + "\n";
            }

            // remove all double empty lines
            sectionReplaced = sectionReplaced.replace( "\n\n\n", "" );

            // section must always be followed by a blank line
            if( sectionReplaced.length() > 0 && !sectionReplaced.endsWith( "\n\n" )) {
                if( sectionReplaced.endsWith( "\n" ) )
                    sectionReplaced += "\n";
                else
                    sectionReplaced += "\n\n";
            }

            String s1 = content.substring(0, sectionStart);

            // The remaining content starts with the old blank line, and the collapsing loop below
            // merges it with the blank line just added to the section.
            String s2 = content.substring(sectionEnd);

            text = s1 + sectionReplaced + s2;

        } else {

            // new section, appended at the end

            String s = content;

            if (s.length() > 0 && !s.endsWith("\n"))
                s += "\n";

            // A new section gets the header, its single key and a trailing blank line, after a
            // newline is ensured at the end of the previous text.
            s += "[" + sectionName + "]\n";
            s += propertyName + "=" + propertyValue + "\n\n";

            text = s;
        }

        // remove all triple sequences of empty lines
        while( text.indexOf( "\n\n\n" ) != -1 ) {
            text = text.replace( "\n\n\n", "\n\n" );
        }

        content = text;
    }
}
