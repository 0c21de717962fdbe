/*
 * Provides one shared property map instance and the default path, relative to the working
 * directory, of its properties file.
 */
package com.solralio.etim.payment;

import com.solralio.etim.shared.PropertyMap;

public final class ResultSettings extends PropertyMap {
    static private ResultSettings instance = new ResultSettings();
    static public final String DEFAULT_FILE_NAME = "./props/resultxlate.properties";

    static public ResultSettings sharedInstance() {
        return instance;
    }
}
