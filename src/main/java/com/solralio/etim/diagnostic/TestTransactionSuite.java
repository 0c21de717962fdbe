/*
 * JAXB root for a "suite" document; each repeated "test" element is bound through the setter into
 * the list of TestTransaction.
 */
package com.solralio.etim.diagnostic;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "suite")
public class TestTransactionSuite {

    private List<TestTransaction> tests = new ArrayList<>();

    @XmlElement(name = "test")
    public void setTests(List<TestTransaction> tests) {
        this.tests = tests;
    }

    public List<TestTransaction> getTests() {
        return tests;
    }
}
