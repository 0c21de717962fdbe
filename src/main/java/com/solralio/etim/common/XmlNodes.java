/*
 * Stateless helpers for building, querying, loading and editing W3C DOM trees. Parsers and StAX
 * factories are held one per thread in ThreadLocals, built from a shared DocumentBuilderFactory
 * that the static block configures before any builder exists. Queries run relative XPath through
 * findElement or scan direct children, and node lists become lazy, type-filtered Iterables through
 * where, which select, getChild and hasChildElements build on. Loading goes through XmlTransformer
 * into a DOMResult, readDOM copies StAX events into a fresh document, and the setValue methods
 * edit existing elements or fall back to putElement.
 */
package com.solralio.etim.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class public methods closely resemble xml events and document interface calls.
 * However these XML methods add convenience use cases. The most common behaviour of DOMs
 * is very stateful whenever anything uses Document.getDocumentElement() and other methods. Whilst
 * the methods within this wrapper class are stateless in nature. Some of these methods (e.g. select)
 * are still a bit odd.
 * 
 */
public final class XmlNodes
{
    private XmlNodes() {}

    /**
     * After static setup it is only used under docbuilderLock, when a thread first needs its own
     * builder.
     */
    private static final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    private static final Object docbuilderLock = new Object();
    /**
     * DocumentBuilder instances are not thread-safe, so each thread lazily gets its own on its
     * first get().
     */
    public static final ThreadLocal<DocumentBuilder> docBuilder = new ThreadLocal<DocumentBuilder>()
    {
        @Override
        public DocumentBuilder initialValue()
        {
            synchronized(docbuilderLock)
            {
                try
                {
                    return docBuilderFactory.newDocumentBuilder();
                }catch(ParserConfigurationException e) {Throwables.throwRuntimeException(e);}
                return null;
            }
        }
    };

    private static final ThreadLocal<XMLEventFactory> xmlEventFactory = new ThreadLocal<XMLEventFactory>() { @Override public XMLEventFactory initialValue() { return XMLEventFactory.newInstance(); } };
    /**
     * Each thread's input factory has external entity support switched off, so readDOM does not
     * fetch external entities.
     */
    private static final ThreadLocal<XMLInputFactory> xmlInputFactory = new ThreadLocal<XMLInputFactory>()
    {
        @Override
        public XMLInputFactory initialValue()
        {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            //do not resolve external entities while reading
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            return factory;
        }
    };
    private static final ThreadLocal<XMLOutputFactory> xmlOutputFactory = new ThreadLocal<XMLOutputFactory>() { @Override public XMLOutputFactory initialValue() { return XMLOutputFactory.newInstance(); } };
    private static final XPathFactory xPathFactory;

    static
    {
        // Runs during class initialisation, before any ThreadLocal builder can be created, so
        // every builder is namespace aware and drops comments and ignorable whitespace.
        docBuilderFactory.setNamespaceAware( true );
        docBuilderFactory.setIgnoringComments( true );
        docBuilderFactory.setIgnoringElementContentWhitespace( true );

        xPathFactory = XPathFactory.newInstance();
    }


    /**
     * The document has no root element; putElement(Document, ...) turns the first added element
     * into the root.
     */
    public static Document createDOM()
    {
        return docBuilder.get().newDocument();
    }

    public static Document createDOM(String name)
    {
        Document document = createDOM();
        document.appendChild(document.createElement( name ));
        return document;
    }

    /**
     * Only node's owner document is used; the new element is not attached to node.
     */
    public static Element createElement(Element node, String name)
    {
        return node.getOwnerDocument().createElement(name);
    }

    public static Iterable<Element> findElement(Document document, String path) throws XPathExpressionException
    {
        return findElement( document.getDocumentElement(), path );
    }

    public static Iterable<Element> findElement(Element element, String path) throws XPathExpressionException
    {
        // The ./ prefix makes the path relative to element, e.g. "a/b" becomes "./a/b" and matches
        // only below this element.
        path = String.format("./%s", path);

        // A new XPath object is compiled on each call; the node-set result is then filtered to
        // Element nodes, so matching text or attribute nodes are skipped.
        NodeList nodeList = (NodeList)xPathFactory.newXPath().compile(path).evaluate(element, XPathConstants.NODESET);

        return select(Element.class,nodeList);
    }

    public static String findValue(Document document, String path, String defaultValue)
    {
        return findValue(document.getDocumentElement(), path, defaultValue);
    }

    /**
     * Returns the text content of the first matching element, or defaultValue when nothing matches
     * or the path is not valid XPath.
     */
    public static String findValue(Element node, String path, String defaultValue)
    {
        try
        {
            Iterable<Element> nodes = findElement(node, path);

            for (Element element : nodes)
            {
                return element.getTextContent();
            }

            return defaultValue;
        }
        catch (XPathExpressionException xpathExIgnore)
        {
            return defaultValue;
        }
    }

    /**
     * A null document, or one without a root element, gives null.
     */
    public static Element getChild(Document document, String path)
    {
        if (document == null) {
            return null;
        }

        Element node = document.getDocumentElement();

        return node == null ? null : getChild(node, path);
    }

    /**
     * Searches only direct children and compares the full node name, prefix included; the first
     * match in document order wins.
     */
    public static Element getChild(Element node, String path)
    {
        if (node == null || Strings.isNullOrEmpty(path)) {
            return null;
        }

        for (Element child : select(Element.class, node.getChildNodes()))
        {
            if (path.equals(child.getNodeName()))
            {
                return child;
            }
        }

        return null;
    }

    public static String getChildValue(Element node, String path)
    {
        Element child = getChild(node, path);
        return child != null ? child.getTextContent() : null;
    }

    /**
     * True as soon as one direct child is an Element; text and comment children are ignored.
     */
    public static boolean hasChildElements(Element node)
    {
        return select(Element.class, node.getChildNodes()).iterator().hasNext();
    }

    /**
     * The caller picks T through an unchecked cast, so a mismatched type fails with
     * ClassCastException where the result is assigned; the node is whatever XmlTransformer wrote
     * into the empty DOMResult.
     */
    public static <T extends Node> T loadDOM(File file) throws TransformerException
    {
        DOMResult result = new DOMResult();
        XmlTransformer.transform(new StreamSource(file), result);
        return (T)result.getNode();
    }

    public static <T extends Node> T loadDOM(InputStream stream) throws TransformerException
    {
        DOMResult result = new DOMResult();
        XmlTransformer.transform(new StreamSource(stream), result);
        return (T)result.getNode();
    }

    public static <T extends Node> T loadDOM(byte[] bytes) throws TransformerException
    {
        DOMResult result = new DOMResult();
        XmlTransformer.transform(new StreamSource(new ByteArrayInputStream(bytes)), result);
        return (T)result.getNode();
    }

    public static <T extends Node> T loadDOM(Node node) throws TransformerException
    {
        //default transform a DOMSource into a new DOM document
        DOMResult result = new DOMResult();
        XmlTransformer.transform(new DOMSource(node), result);
        return (T)result.getNode();
    }

    public static <T extends Node> T loadDOM(Reader reader) throws TransformerException
    {
        DOMResult result = new DOMResult();
        XmlTransformer.transform(new StreamSource(reader), result);
        return (T)result.getNode();
    }

    /**
     * The other loadDOM overloads wrap their input in a Source and repeat these same steps.
     */
    public static <T extends Node> T loadDOM(Source source) throws TransformerException
    {
        DOMResult result = new DOMResult();
        XmlTransformer.transform(source, result);
        return (T)result.getNode();
    }

    public static <T extends Node> T loadDOM(String xml) throws TransformerException
    {
        DOMResult result = new DOMResult();
        XmlTransformer.transform(new StreamSource(new StringReader(xml)), result);
        return (T)result.getNode();
    }

    public static Attr putAttribute(Element node, String name, Object value)
    {
        // setAttributeNode replaces any attribute of the same name; a null value is stored as an
        // empty string.
        Attr attribute = node.getOwnerDocument().createAttribute(name);
        attribute.setValue(Strings.orEmpty(value));
        node.setAttributeNode(attribute);
        return attribute;
    }

    public static Element putElement(Document node, String path, Object value)
    {
        Element child = node.createElement(path);
        child.setTextContent(Strings.orEmpty(value));
        (node.getDocumentElement() == null ? node : node.getDocumentElement()).appendChild(child);
        return child;
    }

    /**
     * Appends as node's last child; a null value becomes empty text.
     */
    public static Element putElement(Element node, String path, Object value)
    {
        Element child = node.getOwnerDocument().createElement(path);
        child.setTextContent(Strings.orEmpty(value));
        node.appendChild(child);
        return child;
    }

    /**
     * Copies StAX events from stream into a fresh document, stopping as soon as the first
     * top-level element closes.
     */
    public static Document readDOM(InputStream stream) throws XMLStreamException
    {
        Document document = docBuilder.get().newDocument();
        DOMResult result = new DOMResult(document);
        XMLEventWriter writer = xmlOutputFactory.get().createXMLEventWriter(result);
        XMLEventReader reader = xmlInputFactory.get().createXMLEventReader(stream);
        XMLEvent currentEvent;
        // Counts open elements; it returns to zero only when the root's end tag is read.
        int docDepth = 0;

        while (reader.hasNext())
        {
            currentEvent = reader.nextEvent();

            switch (currentEvent.getEventType())
            {
                case XMLEvent.START_DOCUMENT:
                    // A fresh start-document event is written in place of the one read.
                    writer.add(xmlEventFactory.get().createStartDocument());
                    break;

                case XMLEvent.START_ELEMENT:
                    writer.add(currentEvent);
                    docDepth++;
                    break;

                case XMLEvent.END_ELEMENT:
                    writer.add(currentEvent);

                    // On the root's end tag the document is finished and returned; closing the
                    // event reader does not close the underlying stream, so data after the root
                    // stays unread.
                    if (--docDepth == 0)
                    {
                        writer.add(xmlEventFactory.get().createEndDocument());
                        System.out.println(document);
                        reader.close();
                        return document;
                    }
                    break;

                default:
                    writer.add(currentEvent);
                    break;
            }
        }

        // Reached only if the stream ends before the root closes; the document then holds whatever
        // was copied so far.
        return document;
    }

    /**
     * Generic selection method, returns Iterable to a set of nodes selected from a node list
     * @param type - The type parameter, must be Node, or extend from Node
     * @param nodes - the NodeList parameter containing the actual list of nodes to parse for value
     * @return Iterable object that references the nodes of the given type
     * @param <T>
     */
    public static <T extends Node> Iterable<T> select(final Class<T> type, final NodeList nodes)
    {
        // A null condition means only the type filter applies.
        return where(type, nodes, null);
    }

    /**
     *
     * Sets text value for all elements with the given tag name, appending a new element if none exists
     *
     * @param node - base Element source
     * @param path - tag name of the elements to set the value of
     * @param value - value to set
     */
    public static void setValueAll(Element node, String path, Object value)
    {
        String val = Strings.orEmpty(value);
        // getElementsByTagName matches all descendants, not just direct children, so nested
        // elements of that name are updated too.
        NodeList list = node.getElementsByTagName(path);
        int maxNodes = list.getLength();
        if(0 < maxNodes)
        {//element already exists, simply change its value...
            for(int i = 0; i < maxNodes; ++i)
            {
                ((Element)list.item(i)).setTextContent(val);
            }
            return;
        }
        //otherwise, append a new one...
        putElement( node, path, value );
    }

    /**
     *
     * Sets text value for the first element with the given tag name, appending a new element if none exists
     *
     * @param node - base Element source
     * @param path - tag name of the element to set the value of
     * @param value - value to set
     */
    public static void setValueSingle(Element node, String path, Object value)
    {
        String val = Strings.orEmpty(value);
        // Only the first match in document order is changed, and it may be a nested descendant.
        NodeList list = node.getElementsByTagName(path);
        int maxNodes = list.getLength();
        if(0 < maxNodes)
        {
            ((Element)list.item(0)).setTextContent(val);
            return;
        }
        //element was not in list...
        putElement(node, path, value);
    }

    /**
     * Returns a lazy view: each iterator walks nodes by index and yields only items whose runtime
     * class is assignable to type and that satisfy condition.
     */
    public static <T extends Node> Iterable<T> where(final Class<T> type, final NodeList nodes, final Predicate<T> condition)
    {
        return new Iterable<T>()
        {
            @Override
            public Iterator<T> iterator()
            {
                return new Iterator<T>()
                {
                    // Index of the next node to examine; after next() it is one past the item just
                    // returned.
                    private int position = 0;

                    @Override
                    public boolean hasNext()
                    {
                        // Skips non-matching items by advancing position but leaves a match in
                        // place, so repeated hasNext calls are harmless; e.g. for [text, <a>,
                        // text] with type Element it stops at index 1.
                        if (position < nodes.getLength())
                        {
                            Node item = nodes.item(position);
                            if (type.isAssignableFrom(item.getClass()) && (condition == null || condition.eval((T) item)))
                            {
                                return true;
                            }
                            ++position;
                            return hasNext();
                        }

                        return false;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public T next()
                    {
                        // Also skips non-matches, so next() works without a prior hasNext(); past
                        // the end it throws IndexOutOfBoundsException.
                        if (position < nodes.getLength())
                        {
                            Node temp = nodes.item(position++);

                            if (type.isAssignableFrom(temp.getClass()) && (condition == null || condition.eval((T) temp)))
                            {
                                return (T) temp;
                            }

                            return next();
                        }

                        throw new IndexOutOfBoundsException();
                    }

                    @Override
                    public void remove()
                    {
                        Node parentNode;
                        // Removes the item last returned by next() from its parent.
                        Node item = nodes.item(position - 1);
                        if ((parentNode = item.getParentNode()) != null) {
                            parentNode.removeChild(item);
                        }

                        // With a live list such as getChildNodes(), removal shifts later items
                        // down by one, so position steps back to avoid skipping the next item;
                        // with a static list the item stays and position is kept.
                        if (nodes.item(position - 1) != item) {
                            --position;
                        }
                    }
                };
            }
        };
    }
}
