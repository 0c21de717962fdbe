/*
 * Wraps a StAX XMLEventWriter in a writer for XML that keeps a stack of open element names. Each
 * end call can therefore close the right element with no name given. Every write method turns its
 * arguments into an event from a shared XMLEventFactory and adds it to the underlying writer.
 * close ends any elements still open, ends the document, and then closes the event writer. Output
 * can go to a DOM result, any JAXP Result, a byte stream or a character stream.
 */
package com.solralio.etim.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;

public final class XmlWriter
    implements Closeable {
    
    /**
     * Created once when the class loads and shared by every instance; each instance only creates
     * events and writers from them.
     */
    private static final XMLOutputFactory outputFactory;
    private static final XMLEventFactory eventFactory;
    
    static {
        outputFactory = XMLOutputFactory.newFactory();
        eventFactory = XMLEventFactory.newFactory();
    }
    
    /**
     * If the result has no node, one is filled in from XmlNodes.createDOM() so the event writer
     * has a target to build into.
     */
    public static XmlWriter create(final DOMResult result)
        throws XMLStreamException {
        if (result.getNode() == null) {
            result.setNode(XmlNodes.createDOM());
        }
        return new XmlWriter(outputFactory.createXMLEventWriter(result));
    }
    
    public static XmlWriter create(final Result result)
        throws XMLStreamException {
        return new XmlWriter(outputFactory.createXMLEventWriter(result));
    }
    
    public static XmlWriter create(final OutputStream outputStream)
        throws XMLStreamException {
        return new XmlWriter(outputFactory.createXMLEventWriter(outputStream));
    }
    
    public static XmlWriter create(final Writer writer)
        throws XMLStreamException {
        return new XmlWriter(outputFactory.createXMLEventWriter(writer));
    }
    
    /**
     * Set by writeDocumentEnd so that close does not add a second end-document event.
     */
    private boolean documentEnded;
    
    private final XMLEventWriter writer;
    
    /**
     * Names of open elements with the innermost on top; each start pushes a name and each
     * writeElementEnd pops one to write the matching end tag.
     */
    private final Stack<QName> elementStack = new Stack<>();
    
    private XmlWriter(final XMLEventWriter writer) {
        this.writer = writer;
    }
    
    /**
     * In StAX event order, attributes belong to the most recent element start and must come before
     * any text or child.
     */
    public void writeAttribute(final String localName, final String value)
        throws XMLStreamException {
        writer.add(eventFactory.createAttribute(new QName(localName), value));
    }
    
    public void writeAttribute(final String namespaceUri, final String localName,
                               final String value)
        throws XMLStreamException {
        writer.add(eventFactory.createAttribute(new QName(namespaceUri,
            localName), value));
    }
    
    public void writeDocumentStart()
        throws XMLStreamException {
        writer.add(eventFactory.createStartDocument());
    }
    
    public void writeDocumentStart(final String encoding, final String version,
                                   final boolean standalone)
        throws XMLStreamException {
        writer.add(eventFactory.createStartDocument(encoding, version, standalone));
    }
    
    public void writeDocumentEnd()
        throws XMLStreamException {
        writer.add(eventFactory.createEndDocument());
        documentEnded = true;
    }
    
    public void writeElementStart(final String localName)
        throws XMLStreamException {
        // An empty prefix and namespace put the element in no namespace.
        writeElementStart("", "", localName);
    }
    
    public void writeElementStart(final String prefix, final String namespaceUri,
                                  final String localName)
        throws XMLStreamException {
        writer.add(eventFactory.createStartElement(prefix, namespaceUri, localName));
        // Stored with its prefix and namespace, so the end element written later matches this
        // start exactly.
        elementStack.add(new QName(namespaceUri, localName, prefix));
    }
    
    public void writeElementStart(final QName name)
        throws XMLStreamException {
        writer.add(eventFactory.createStartElement(name.getPrefix(),
            name.getNamespaceURI(), name.getLocalPart()));
        elementStack.add(name);
    }
    
    /**
     * Writes start, text and end in one step, so the stack is balanced again when it returns.
     */
    public void writeElement(final String localName, final CharSequence value)
        throws XMLStreamException {
        writeElementStart(localName);
        writeValue(value);
        writeElementEnd();
    }
    
    public void writeElement(final String prefix, final String namespaceUri,
                             final String localName, final String value)
        throws XMLStreamException {
        writeElementStart(prefix, namespaceUri, localName);
        writeValue(value);
        writeElementEnd();
    }
    
    public void writeElementEnd()
        throws XMLStreamException {
        // Calling this with no open element makes Stack.pop throw EmptyStackException.
        final QName name = elementStack.pop();
        writer.add(eventFactory.createEndElement(name.getPrefix(),
            name.getNamespaceURI(), name.getLocalPart()));
    }
    
    public void writeValue(final CharSequence value)
        throws XMLStreamException {
        // Null becomes empty text, so writeElement(name, null) writes an empty element instead of
        // failing.
        writer.add(eventFactory.createCharacters(value != null ? value.toString()
            : ""));
    }
    
    public void writeComment(final String data)
        throws XMLStreamException {
        writer.add(eventFactory.createComment(data));
    }
    
    public void writeProcessingInstruction(final String target, final String data)
        throws XMLStreamException {
        writer.add(eventFactory.createProcessingInstruction(target, data));
    }
    
    /**
     * Finishes an unfinished document: every open element is closed innermost first, then the
     * document end is added. XMLStreamException is wrapped in IOException to fit Closeable.
     */
    @Override
    public void close()
        throws IOException {
        try {
            if (!documentEnded) {
                // The size is read once before the loop because each writeElementEnd shrinks the
                // stack; e.g. with three open elements, three end tags are written.
                final int size = elementStack.size();
                for (int i = 0; i < size; i++) {
                    writeElementEnd();
                }
                writeDocumentEnd();
            }
            writer.close();
        } catch (final XMLStreamException e) {
            throw new IOException(e);
        }
    }
    
}
