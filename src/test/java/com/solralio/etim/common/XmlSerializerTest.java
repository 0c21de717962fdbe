/*
 * Checks that XmlSerializer.registerClasses rejects a class JAXB cannot bind with a JAXBException,
 * and that deserializing another class still works afterwards.
 */
package com.solralio.etim.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class XmlSerializerTest {

    @XmlRootElement(name = "good")
    public static class Good {
        public String name;
    }

    public static class InterfaceField {
        /**
         * JAXB cannot bind a field of interface type, so registering this class fails.
         */
        public Runnable task;
    }

    @Test
    public void aClassThatCannotBeBoundLeavesTheOthersWorking() throws Exception {
        try {
            XmlSerializer.registerClasses(InterfaceField.class);
            fail("bound a field of an interface type");
        } catch (JAXBException expected) {
        }
        assertEquals("x", XmlSerializer.deserialize(Good.class, "<good><name>x</name></good>").name);
    }
}
