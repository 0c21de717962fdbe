package com.solralio.etim.payment;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.Subsystem;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subsystem over the shared AccountSettings. Settings are loaded from the file given to
 * initialize, and store writes them back to that same file.
 */
public class AccountManager implements Subsystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountManager.class);
    private String settingsFileName;


    /**
     * Returns eTIM ClientID Settings Object or an empty Property Map.
     * 
     * @param clientId ClientId to retrieve settings for.
     * @return Returns eTIM ClientID Settings Object or an empty Property Map
     */
    public static PropertyMap getSettings(String clientId) {
        final String TAG = "getSettings(): ";
        LOGGER.trace(TAG + "ENTER.");

        if (null == clientId) {
            LOGGER.error(TAG + "CLIENT_ID IS NULL");
            LOGGER.trace(TAG + "EXIT 1.");
            return new PropertyMap();
        }

        // A missing section becomes an empty map, so callers never receive null.
        PropertyMap result = sharedInstance().settings.getLocalSection(clientId, true);

        LOGGER.trace(TAG + "EXIT 11.");
        return ((result == null) ? new PropertyMap() : result);
    }

    /**
     * Sets the Local Section Store in the Shared ClientID Settings to contain the Map Argument.
     * 
     * @param settings Object derived from java.util.Map. A null value is logged and ignored.
     */
    public static void setSettings(PropertyMap settings) {
        final String TAG = "setSettings(): ";
        LOGGER.trace(TAG + "ENTER.");

        if (null == settings) {
            LOGGER.error(TAG + "ClientID Settings object is null");
            LOGGER.trace(TAG + "EXIT 1.");
            return;
        }

        sharedInstance().settings.setAccountSettings(settings);
        LOGGER.trace(TAG + "EXIT.");
    }

    /**
     * Singleton accessor.
     *
     * @return shared AccountManager instance
     */
    public static AccountManager sharedInstance() {
        // The instance is created lazily on first call and then reused.
        if (null == SharedInstance) {
            SharedInstance = new AccountManager();
        }

        return SharedInstance;
    }

    /**
     * Loads account file.
     *
     * @param fileName fileName of account file to use.
     * @throws ETIMException Error Thrown when problem initializing.
     */
    @Override
    public void initialize(String fileName) throws ETIMException {
        // The file name is kept so that reload and store use the same file.
        this.settingsFileName = fileName;
        try {
            settings.load(new File(settingsFileName));
        } catch (ETIMException e) {
            LOGGER.error("Error loading ClientID settings. " + e.getMessage());
            // The error is logged and then rethrown wrapped, so the launcher still sees the
            // failure and exits.
            throw new ETIMException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reload() throws ETIMException {
        final String TAG = "reload(): ";
        LOGGER.trace(TAG + "ENTER");
        // This must follow initialize. Before that, settingsFileName is null and new File(null)
        // throws NullPointerException.
        initialize(settingsFileName);
        LOGGER.trace(TAG + "EXIT");
    }

    public void store() throws IOException {
        // This must follow initialize, for the same reason as reload.
        settings.store(new File(settingsFileName), true);
    }
    private final AccountSettings settings;

    private AccountManager() {
        // This holds the AccountSettings shared instance, so the static accessors and store all
        // act on one store.
        settings = AccountSettings.sharedInstance();
    };
    private static AccountManager SharedInstance;
}
