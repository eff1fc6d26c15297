/*
 * Checks three preference classes on activities that are built but not started. ButtonPreference
 * takes its background colour from a literal or a theme attribute and turns it dark under the
 * night configuration. JavadEditTextPreference passes its inputType to the edit field that the
 * standard dialog binds. CoordinatePickerPreference returns its default value as the raw string.
 * buttonAttrs compiles a start tag in memory so ButtonPreference receives an attribute set the way
 * inflation would give it.
 */
package com.eldenia.utils.preferences;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.res.android.ResourceTypes.ResStringPool_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_attrExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_endElementExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_node;
import org.robolectric.res.android.ResourceTypes.Res_value;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import app.storage.ThemeManager;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void buttonColourComesFromAttributeAndDarkensOnBlackTheme() {
        Activity day = Robolectric.buildActivity(Activity.class).get();
        // The theme is applied before each ButtonPreference is built, and ?lightbuttoncolor
        // resolves through it.
        ThemeManager.applyTheme(day);
        // #FAFAD2 is 250, 250, 210 in decimal; the attribute must give the same colour.
        assertEquals(Color.rgb(250, 250, 210), new ButtonPreference(day, buttonAttrs("#FAFAD2")).backgroundColor);
        assertEquals(Color.rgb(250, 250, 210), new ButtonPreference(day, buttonAttrs("?lightbuttoncolor")).backgroundColor);

        // setQualifiers switches the configuration to night for activities built after it.
        RuntimeEnvironment.setQualifiers("+night");
        Activity night = Robolectric.buildActivity(Activity.class).get();
        try {
            ThemeManager.applyTheme(night);
            // Under night, the light colour becomes 74, 74, 74, whether it is given directly or
            // through the attribute.
            assertEquals(Color.rgb(74, 74, 74), new ButtonPreference(night, buttonAttrs("#FAFAD2")).backgroundColor);
            assertEquals(Color.rgb(74, 74, 74), new ButtonPreference(night, buttonAttrs("?lightbuttoncolor")).backgroundColor);
            // #C86432 (200, 100, 50) becomes 92, 10, 10, so the night colour depends on the colour
            // given.
            assertEquals(Color.rgb(92, 10, 10), new ButtonPreference(night, buttonAttrs("#C86432")).backgroundColor);
        } finally {
            // Day qualifiers and the theme are restored even if an assertion fails, so later tests
            // start in day mode.
            RuntimeEnvironment.setQualifiers("+notnight");
            ThemeManager.applyTheme(Robolectric.buildActivity(Activity.class).get());
        }
    }

    @Test
    public void editTextDialogTakesInputType() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.inputType, "number").build();
        JavadEditTextPreference preference = new JavadEditTextPreference(activity, attrs);

        EditText dialogEditText = new EditText(activity);
        // android.R.id.edit is the id the dialog fragment looks up for its field.
        dialogEditText.setId(android.R.id.edit);
        FrameLayout dialogView = new FrameLayout(activity);
        dialogView.addView(dialogEditText);
        // The anonymous fragment returns the preference directly and binds from its instance
        // initializer, so binding runs without attaching a fragment or showing a dialog.
        new EditTextPreferenceDialogFragmentCompat() {
            @Override
            public DialogPreference getPreference() {
                return preference;
            }

            {
                onBindDialogView(dialogView);
            }
        };
        // The flag name number must arrive as TYPE_CLASS_NUMBER.
        assertEquals(InputType.TYPE_CLASS_NUMBER, dialogEditText.getInputType());
    }

    @Test
    public void coordinateDefaultValueStaysText() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.defaultValue, "48.8566,2.3522").build();
        CoordinatePickerPreference preference = new CoordinatePickerPreference(activity, attrs);
        // The TypedArray reads the same attribute set, so index 0 is defaultValue.
        TypedArray a = activity.obtainStyledAttributes(attrs, new int[] {android.R.attr.defaultValue});
        // The value comes back as the full text, comma included, not as a number.
        assertEquals("48.8566,2.3522", preference.onGetDefaultValue(a, 0));
        a.recycle();
    }

    // <ButtonPreference backgroundColor=".."/> compiled the way aapt does (a plain attribute, no namespace),
    // since Preference reads its attributes only from compiled XML
    private static AttributeSet buttonAttrs(String backgroundColor) {
        // Compiled XML is little-endian; 1024 bytes hold this one element.
        ByteBuffer buf = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        ResStringPool_header.Writer strings = new ResStringPool_header.Writer();
        ResXMLTree_attrExt.Writer start = new ResXMLTree_attrExt.Writer(buf, strings, null, "ButtonPreference");
        // The value is typed as a string in both slots, so ButtonPreference gets the text as
        // written, a hex colour or a ?name.
        start.attr(-1, strings.uniqueString("backgroundColor"), strings.string(backgroundColor),
                new Res_value((byte) Res_value.TYPE_STRING, strings.string(backgroundColor)), ":backgroundColor");
        ResXMLTree_endElementExt.Writer end = new ResXMLTree_endElementExt.Writer(buf, strings, null, "ButtonPreference");
        // The header writes the string pool gathered by the writers above, then the start node
        // followed by the end node.
        ResXMLTree_header.write(buf, strings, () -> {
            ResXMLTree_node.write(buf, 0x0102, start::write);
            ResXMLTree_node.write(buf, 0x0103, end::write);
        });
        // XmlBlock is not part of the public API, so it is reached by reflection to parse the
        // bytes into a real XmlResourceParser.
        Class<?> xmlBlock = ReflectionHelpers.loadClass(PreferencesTest.class.getClassLoader(), "android.content.res.XmlBlock");
        Object block = ReflectionHelpers.callConstructor(xmlBlock,
                ReflectionHelpers.ClassParameter.from(byte[].class, Arrays.copyOf(buf.array(), buf.position())));
        XmlResourceParser parser = ReflectionHelpers.callInstanceMethod(block, "newParser");
        // Two next() calls move from the document start to the ButtonPreference start tag, where
        // the parser serves as the attribute set.
        ReflectionHelpers.callInstanceMethod(parser, "next");
        ReflectionHelpers.callInstanceMethod(parser, "next");
        return parser;
    }
}
