/*
 * Tests XmlNodes: the element iterator from select removes from the DOM the node it last returned
 * without skipping the next one, and findValue searches below the node it is given.
 */
package com.solralio.etim.common;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlNodesTest {

    @Test
    public void iteratorRemovesTheNodeItReturned() throws Exception {
        Document document = XmlNodes.loadDOM("<A><B/><C/><D/></A>");
        Element root = document.getDocumentElement();
        Iterator<Element> it = XmlNodes.select(Element.class, root.getChildNodes()).iterator();
        StringBuilder seen = new StringBuilder();
        while (it.hasNext()) {
            Element element = it.next();
            seen.append(element.getTagName());
            if (!"C".equals(element.getTagName())) {
                it.remove();
            }
        }
        assertEquals("BCD", seen.toString());
        // B and D are removed and C kept, so one child node is left; the parsed text has no
        // whitespace nodes to count.
        assertEquals(1, root.getChildNodes().getLength());
        assertEquals("C", root.getFirstChild().getNodeName());
    }

    @Test
    public void findsValuesBelowAnInnerElement() throws Exception {
        Document document = XmlNodes.loadDOM("<A><B><C>1</C></B><C>2</C></A>");
        Element b = XmlNodes.getChild(document, "B");
        assertEquals("1", XmlNodes.findValue(b, "C", null));
        // From the document the result is 2, not the 1 that comes first in document order inside
        // B.
        assertEquals("2", XmlNodes.findValue(document, "C", null));
    }
}
