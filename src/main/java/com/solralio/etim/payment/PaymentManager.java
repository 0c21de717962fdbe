/*
 * Holds the payment processor properties loaded from a file whose name is set once through
 * initialize, and swaps in a newly loaded map on each reload. One shared instance serves all
 * callers. getProperties returns null until a load has succeeded.
 */
package com.solralio.etim.payment;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.Subsystem;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentManager implements Subsystem {
    // utilizing slf4j
    static private final Logger LOGGER = LoggerFactory.getLogger(PaymentManager.class);


    static private PaymentManager SharedInstance = new PaymentManager();
    public static PaymentManager sharedInstance()  { return SharedInstance;}

    /**
     * volatile so a map assigned by reload on one thread is seen by readers on other threads; it
     * is only assigned a fully loaded map.
     */
    private volatile PropertyMap propertiesInstance = null;

    private String _strPaymentProcessorPropertiesFileName;

    //Constructor
    private PaymentManager() {
    }

    /**
     * getProperties
     * Returns the Properties Instance
     */
    public PropertyMap getProperties() {
        return (this.propertiesInstance);
    }

    /**
     * initialize(String)
     * Initializes class members
     */
    @Override
    public void initialize(String params) throws ETIMException {
        if(null == params) {
            throw new NullPointerException("The Payment Processor properties file name set is null.");
        }
        _strPaymentProcessorPropertiesFileName = params;
        reload();
        return;
    }

    /**
     * Reloads the payment processor properties, creating the file if it is missing.
     *
     * @throws ETIMException
     *
     */
    @Override
    public synchronized void reload() throws ETIMException {
        LOGGER.trace("reload():ENTER");

        // Loading into a fresh map and assigning it only after success leaves the previous
        // properties in place when a reload fails.
        PropertyMap properties = new PropertyMap();  // replaces the instance once loaded
        try {
            File propertiesFile = new File(_strPaymentProcessorPropertiesFileName);
            if (!propertiesFile.exists()) {
                // createNewFile makes an empty file but no missing parent folders; if reload runs
                // before initialize, the null name makes new File throw, and that too is wrapped
                // as ETIMException.
                propertiesFile.createNewFile();  // Create file if required
            }
            properties.load(propertiesFile);
        } catch (Exception e) {
            throw new ETIMException(e);
        }
        this.propertiesInstance = properties;

        LOGGER.trace("reload():EXIT");
        return;
    }

 }
