/*
 * Checks XmlElement loading of a UTF-8 file, keeping attributes on a leaf element, and that a
 * copy's attributes, children, values and name change without touching the original or its place
 * in a parent.
 */
package com.solralio.etim.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class XmlElementTest {

    @Test
    public void loadsAUtf8File() throws Exception {
        File file = new File("xml-element-test.xml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Raw UTF-8 bytes, so load must decode UTF-8 to get the accented names back.
            out.write("<A><NAME>Café Zoë</NAME></A>".getBytes(StandardCharsets.UTF_8));
        }
        XmlElement element = XmlElement.load(file);
        file.delete();
        assertEquals("Café Zoë", element.getString("NAME", null));
    }

    @Test
    public void keepsTheAttributesOfALeaf() throws Exception {
        // This overload parses the string as XML text rather than reading a file.
        XmlElement element = XmlElement.load("<A><AMOUNT currency=\"USD\">1.00</AMOUNT></A>");
        assertEquals("USD", element.get("AMOUNT").getAttributes().get("currency"));
        assertEquals("1.00", element.getString("AMOUNT", null));
    }

    @Test
    public void aCopyChangesApartFromItsOriginal() throws Exception {
        XmlElement original = XmlElement.load("<A x=\"1\"><B>2</B></A>");
        XmlElement parent = new XmlElement("P");
        // The parent holds the original under A, to check below that renaming the copy does not
        // touch that entry.
        parent.put("A", original);
        XmlElement copy = XmlElement.copy(original);
        copy.getAttributes().put("x", "9");
        copy.get("B").setInnerXML("8");
        copy.putString("C", "7");
        copy.setName("Z");
        assertEquals("1", original.getAttributes().get("x"));
        assertEquals("<B>2</B>", original.getInnerXML().trim());
        // The parent still holds the original under A, and nothing appears under the copy's new
        // name.
        assertEquals(original, parent.get("A"));
        assertNull(parent.get("Z"));
    }
}
