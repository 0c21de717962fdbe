/*
 * Provides JAXP helpers for XML trees and text. It strips namespaces through a stylesheet compiled
 * once at class load. It also compiles caller stylesheets. Every print and transform call gets a
 * new identity Transformer from one shared TransformerFactory, and creation of that Transformer
 * runs under a lock. The print overloads wrap each input kind in a Source and render it to a
 * string without an XML declaration.
 */
package com.solralio.etim.common;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class XmlTransformer {
    
    /**
     * Compiled once; Templates can be shared between threads, and each use creates its own
     * Transformer.
     */
    private static final Templates noNamespaceTemplate;
    private static final TransformerFactory transformerFactory;
    /**
     * Only the write lock is taken, so creating transformers from the shared factory runs one
     * thread at a time.
     */
    private static final ReadWriteLock transformerRWLock;
    
    static {
        transformerRWLock = new ReentrantReadWriteLock();
        
        transformerFactory = TransformerFactory.newInstance();
        Templates templates = null;
        try {
            // The stylesheet rebuilds each element and attribute under its local name only, and
            // copies text, comments and processing instructions as they are, which drops every
            // namespace and prefix.
            templates = transformerFactory.newTemplates(new StreamSource(new StringReader(
                "<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'>" +
                    "<xsl:template match='*'>" +
                    "<xsl:element name='{local-name()}'>" +
                    "<xsl:apply-templates select='@* | node()' />" +
                    "</xsl:element>" +
                    "</xsl:template>" +
                    "<xsl:template match='@*'>" +
                    "<xsl:attribute name='{local-name()}'><xsl:value-of select='.' /></xsl:attribute>" +
                    "</xsl:template>" +
                    "<xsl:template match='text() | comment() | processing-instruction()'><xsl:copy /></xsl:template>" +
                    "</xsl:stylesheet>")));
        } catch (final TransformerConfigurationException e) {
            Throwables.throwRuntimeException(e);
        }
        noNamespaceTemplate = templates;
    }
    
    /**
     * Transforms into an empty DOMResult, so the processor creates a new Document and doc is not
     * changed; e.g. <p:a xmlns:p='u' p:x='1'/> comes out as <a x='1'/>.
     */
    public static Document createCopyNoNamespaces(final Document doc)
        throws TransformerException {
        final DOMResult result = new DOMResult();
        noNamespaceTemplate.newTransformer().transform(new DOMSource(doc), result);
        return (Document) result.getNode();
    }
    
    /**
     * The shared factory compiles the caller's stylesheet; the returned Templates can then create
     * transformers for repeated use.
     */
    public static Templates generateTemplates(final Source source)
        throws TransformerConfigurationException {
        return transformerFactory.newTemplates(source);
    }
    
    /**
     * Each call returns a new Transformer. The output properties set here apply only to that
     * Transformer, so settings from one call never reach another.
     */
    private static Transformer getTransformer(final boolean indent, final String outputMethod) {
        Transformer transformer = null;
        final Lock lock = transformerRWLock.writeLock();
        try {
            lock.lock();
            // With no stylesheet, newTransformer yields an identity transform that copies the
            // source to the result and applies only the output properties.
            transformer = transformerFactory.newTransformer();
        } catch (final TransformerConfigurationException e) {
            Throwables.throwRuntimeException(e);
            return null;
        } finally {
            lock.unlock();
        }
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // A null method leaves the processor's default output method in place.
        if (outputMethod != null) {
            transformer.setOutputProperty(OutputKeys.METHOD, outputMethod);
        }
        if (indent) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This extension property sets two spaces per nesting level; INDENT alone leaves the
            // width to the processor.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                "2");
        }
        return transformer;
    }
    
    public static String print(final File file, final boolean indent) {
        return print(new StreamSource(file), indent);
    }
    
    public static String print(final InputStream inputStream, final boolean indent) {
        return print(new StreamSource(inputStream), indent);
    }
    
    public static String print(final Node node, final boolean indent) {
        return print(new DOMSource(node), indent);
    }
    
    public static String print(final Node node, final boolean indent,
                               final String outputMethod) {
        return print(new DOMSource(node), indent, outputMethod);
    }
    
    public static String print(final Reader reader, final boolean indent) {
        return print(new StreamSource(reader), indent);
    }
    
    public static String print(final Source source, final boolean indent) {
        return print(source, indent, null);
    }
    
    /**
     * Failures are not thrown: the message comes back wrapped in an XmlTransformError element, so
     * callers that need to detect errors must inspect the text.
     */
    public static String print(final Source source, final boolean indent,
                               final String outputMethod) {
        final StringWriter stringResult = new StringWriter();
        try {
            getTransformer(indent, outputMethod).transform(source,
                new StreamResult(stringResult));
            return stringResult.toString();
        } catch (final TransformerException e) {
            return String.format("<XmlTransformError>%s</XmlTransformError>",
                e.getMessage());
        }
    }
    
    public static String print(final String xml, final boolean indent) {
        return print(new StreamSource(new StringReader(xml)), indent);
    }
    
    /**
     * Uses the same identity transformer with no indentation and no output method, but unlike
     * print it lets TransformerException reach the caller.
     */
    public static void transform(final Source source, final Result result)
        throws TransformerException {
        getTransformer(false, null).transform(source, result);
    }
    
    private XmlTransformer() {
    }
    
}
