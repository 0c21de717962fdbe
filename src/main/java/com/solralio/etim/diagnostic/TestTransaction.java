package com.solralio.etim.diagnostic;

import javax.xml.bind.annotation.XmlElement;

/**
 * One ready-made request of a {@link TestTransactionSuite}: its name in the test
 * tree, its type, and the request text with its placeholders.
 */
public class TestTransaction {

    private String name;
    private String type;
    private String data;

    public String getName() {
        return name;
    }

    @XmlElement(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    @XmlElement(name = "type")
    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    @XmlElement(name = "data")
    public void setData(String data) {
        this.data = data;
    }
}
