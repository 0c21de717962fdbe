/*
 * Reads and writes JAXB-bound objects as XML through one shared JAXBContext that covers every
 * class seen so far. Each deserialize or serialize call looks up that context for the given class,
 * then builds a fresh Unmarshaller or Marshaller from it. A class the context does not yet know
 * causes a rebuild from the union of all known classes plus the new one. A read-write lock lets
 * lookups run concurrently while rebuilds run alone. copy chains serialize and deserialize through
 * an in-memory buffer.
 */
package com.solralio.etim.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class XmlSerializer {
    
    /**
     * Built from every class in JAXB_CLASSES and replaced as a whole when the set grows; it is
     * read under the read lock and assigned under the write lock.
     */
    private static JAXBContext jaxbContext;
    /**
     * Classes the current context was built for; the set only grows, and only after a context that
     * includes the new classes was created.
     */
    private static final Set<Class<?>> JAXB_CLASSES;
    /**
     * The read lock guards the membership check and the write lock guards rebuilding, so lookups
     * for known classes do not block each other.
     */
    private static final ReadWriteLock JAXB_LOCK;
    
    static {
        JAXB_CLASSES = new HashSet<>();
        JAXB_LOCK = new ReentrantReadWriteLock();
    }
    
    /**
     * Registering classes up front lets later calls for them take the read-lock path; with no
     * arguments it rebuilds the context from the classes already known.
     */
    public static void registerClasses(final Class<?>... classes)
        throws JAXBException {
        createJAXBContext(classes);
    }
    
    /**
     * The cast is unchecked, so a document that maps to another type surfaces as a
     * ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(final Class<T> clazz, final File file)
        throws JAXBException {
        return (T) getUnmarshaller(clazz).unmarshal(file);
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(final Class<T> clazz, final InputSource source)
        throws JAXBException {
        return (T) getUnmarshaller(clazz).unmarshal(source);
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(final Class<T> clazz, final InputStream inputStream)
        throws JAXBException {
        return (T) getUnmarshaller(clazz).unmarshal(inputStream);
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(final Class<T> clazz, final Node node)
        throws JAXBException {
        return (T) getUnmarshaller(clazz).unmarshal(node);
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(final Class<T> clazz, final Reader reader)
        throws JAXBException {
        return (T) getUnmarshaller(clazz).unmarshal(reader);
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(final Class<T> clazz, final Source source)
        throws JAXBException {
        return (T) getUnmarshaller(clazz).unmarshal(source);
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(final Class<T> clazz, final String xml)
        throws JAXBException {
        // The string is wrapped in a StringReader, so it is parsed as characters rather than as
        // bytes.
        return (T) getUnmarshaller(clazz).unmarshal(new StringReader(xml));
    }
    
    /**
     * formatOutput only adds indentation; output is always written as a fragment, as set in
     * getMarshaller.
     */
    public static <T> void serialize(final Class<T> clazz, final T obj,
                                     final File file, final boolean formatOutput)
        throws JAXBException {
        getMarshaller(clazz, formatOutput).marshal(obj, file);
    }
    
    public static <T> void serialize(final Class<T> clazz, final T obj,
                                     final Node node, final boolean formatOutput)
        throws JAXBException {
        getMarshaller(clazz, formatOutput).marshal(obj, node);
    }
    
    public static <T> void serialize(final Class<T> clazz, final T obj,
                                     final OutputStream outputStream, final boolean formatOutput)
        throws JAXBException {
        getMarshaller(clazz, formatOutput).marshal(obj, outputStream);
    }
    
    public static <T> void serialize(final Class<T> clazz, final T obj,
                                     final Result result, final boolean formatOutput)
        throws JAXBException {
        getMarshaller(clazz, formatOutput).marshal(obj, result);
    }
    
    public static <T> void serialize(final Class<T> clazz, final T obj,
                                     final Writer writer, final boolean formatOutput)
        throws JAXBException {
        getMarshaller(clazz, formatOutput).marshal(obj, writer);
    }
    
    /**
     * Makes a deep copy by a round trip: obj is marshalled unformatted into a byte buffer and then
     * unmarshalled into a new instance, so only state that JAXB maps is carried over.
     */
    public static <T> T copy(final Class<T> clazz, final T obj)
        throws JAXBException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        serialize(clazz, obj, out, false);
        return deserialize(clazz, new ByteArrayInputStream(out.toByteArray()));
    }
    
    /**
     * Only the context is shared; each call gets its own Unmarshaller.
     */
    private static Unmarshaller getUnmarshaller(final Class<?> clazz)
        throws JAXBException {
        return getJAXBContext(clazz).createUnmarshaller();
    }
    
    private static Marshaller getMarshaller(final Class<?> clazz, final boolean formatOutput)
        throws JAXBException {
        final Marshaller marshaller = getJAXBContext(clazz).createMarshaller();
        // JAXB_FRAGMENT leaves out the XML declaration, so the output can be placed inside a
        // larger document or stream.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        if (formatOutput) {
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        }
        return marshaller;
    }
    
    /**
     * Takes the fast path under the read lock; a class not yet in JAXB_CLASSES falls through to a
     * rebuild under the write lock. Example: with {A} known, a call for B builds a context for {A,
     * B}, and later calls for A or B return it without rebuilding.
     */
    private static JAXBContext getJAXBContext(final Class<?> clazz)
        throws JAXBException {
        final Lock readLock = JAXB_LOCK.readLock();
        try {
            readLock.lock();
            if (JAXB_CLASSES.contains(clazz)) {
                return jaxbContext;
            }
        } finally {
            readLock.unlock();
        }
        return createJAXBContext(clazz);
    }
    
    private static JAXBContext createJAXBContext(final Class<?>... classes)
        throws JAXBException {
        final Lock writeLock = JAXB_LOCK.writeLock();
        try {
            writeLock.lock();
            // Null or empty input skips the merge and rebuilds from the existing set.
            if (classes != null && classes.length >= 1) {
                // Works on a copy, so if newInstance throws, JAXB_CLASSES is left as it was; the
                // set is extended only once the new context exists.
                final Set<Class<?>> newClasses = new HashSet<>(JAXB_CLASSES);
                for (final Class<?> clazz : classes) {
                    newClasses.add(clazz);
                }
                jaxbContext = JAXBContext.newInstance(newClasses
                    .toArray(new Class[0]));
                JAXB_CLASSES.addAll(newClasses);
            } else {
                jaxbContext = JAXBContext.newInstance(JAXB_CLASSES
                    .toArray(new Class[0]));
            }
            return jaxbContext;
        } finally {
            writeLock.unlock();
        }
    }
    
    private XmlSerializer() {
    }
    
}
