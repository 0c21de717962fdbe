/*
 * Keeps the process-wide pool of devices keyed by an "address:port" ID and lends them out to
 * requests. initialize() and reload() load DeviceSettings from a file and build or refresh one
 * device per local section, running a startup sequence only on the first load. release() finds or
 * creates the device named by a request, refuses it while it is busy, and hands it out. accept()
 * takes it back, applies its pending settings and may save the configuration on a pool thread. An
 * optional DeviceMediaManager found through ServiceLoader hears of each release, accept and
 * shutdown, and shutdown() shows a shutdown screen on every device and empties the pool.
 */
package com.solralio.etim.devices;

import com.solralio.etim.common.Data;
import com.solralio.etim.common.Strings;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.ResultCode;
import com.solralio.etim.shared.Subsystem;
import com.solralio.etim.shared.XmlElement;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceManager implements Subsystem
{
    private static final boolean SAVE_CONFIGURATION_DEFAULT = false;
    /**
     * Flag key that release() puts into a newly created device's settings; accept() removes it and
     * triggers one save of the configuration file.
     */
    private static final String SAVE_CONFIGURATION = "SAVE_CONFIGURATION";
    private static final Logger log = LoggerFactory.getLogger(DeviceManager.class);
    /**
     * putIfAbsent on this concurrent map lets two requests that create the same device ID at once
     * end up sharing a single device.
     */
    private static final ConcurrentHashMap<String, Device> devicePool = new ConcurrentHashMap<>();
    /**
     * Cached pool that starts threads on demand for configuration saves, startups and shutdowns.
     */
    private static final Executor deviceThreadPool = Executors.newCachedThreadPool();
    private static final DeviceManager singleInstance = new DeviceManager();
    private static DeviceMediaManager deviceMediaManager;
    /**
     * True until the first reload() finishes, so the connect and show-initial sequence in
     * startup() runs only for devices found on that first load.
     */
    private static boolean firstRun;
    /**
     * Set by initialize() and read again on every reload().
     */
    private String fileName;

    /**
     * Only the first DeviceMediaManager provider is used; when none is found the field stays null
     * and every media manager call in this class is skipped.
     */
    static
    {
        log.debug("attempt to load the first DeviceMediaManager in the classpath");
        DeviceMediaManager temp = null;
        Iterator<DeviceMediaManager> iterator = ServiceLoader.load(DeviceMediaManager.class).iterator();
        if (iterator.hasNext()) temp = iterator.next();
        if (null == temp)
        {
            log.info("DeviceMediaManager not found");
            deviceMediaManager = null;
        }
        else
        {
            final String mediaManagerName = temp.getClass().getName();
            log.info("detected Device Media Manager: {}", mediaManagerName);
            deviceMediaManager = temp;
            // The result of initialize() is only logged; the manager is kept and used even when it
            // returns false.
            if(deviceMediaManager.initialize())
            {
                log.info("initialized Device Media Manager: {}", mediaManagerName);
            }
        }
        firstRun = true;
    }

    public static DeviceManager sharedInstance() { return singleInstance; }

    /**
     * Returns a device obtained from release(): applies the device's pending properties, passes
     * the settings to the media manager, then saves the configuration if SAVE_CONFIGURATION is
     * set, which release() does only for a device it has just created.
     */
    public static void accept(Device device)
    {
        log.debug("accept() applying new properties if applicable");
        PropertyMap settings = device.getSettings();
        settings.applyNewProperties();
        if(null != deviceMediaManager)
        {
            log.debug("accept() sending device to media manager");
            deviceMediaManager.accept(device.getID(), settings);
        }

        if(settings.hasEnabled(SAVE_CONFIGURATION, SAVE_CONFIGURATION_DEFAULT))
        {
            log.info("accept() new configuration detected");
            // Removing the flag before the save is scheduled means later accept() calls for the
            // same device do not save again.
            settings.remove(SAVE_CONFIGURATION);
            final String threadName = "SAVE " + settings.getString(DeviceSettings.DEVICEID, "");
            log.debug("accept() starting configuration change on thread: {}", threadName);
            deviceThreadPool.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Pool threads are reused, so the thread is named after the device for log
                    // output while saving and the old name is put back afterwards.
                    Thread thread = Thread.currentThread();
                    String threadNameBackup = thread.getName();
                    thread.setName(threadName);
                    saveConfigChanges();
                    thread.setName(threadNameBackup);
                }
            });

        }
    }

    /**
     * Returns null when the request carries neither DEVICEIP nor DEVICEPORT. With fail false, any
     * ETIMException raised on the way is logged and turned into a null result; with fail true it
     * propagates.
     */
    public static Device release(XmlElement request, boolean fail) throws ETIMException
    {
        try
        {
            final String deviceIP = request.getString(DeviceSettings.DEVICEIP, null);
            final String devicePort = request.getString(DeviceSettings.DEVICEPORT, null);
            boolean ip = !Strings.isNullOrWhiteSpace(deviceIP);
            boolean port = !Strings.isNullOrWhiteSpace(devicePort);

            log.debug("release() determining if device information exists in request");
            // Neither key present: the request simply has no device, which is not an error.
            if (!(ip|port))
            {
                log.info("release() skipping... no device information present");
                return null;
            }
            else
            {
                log.debug("release() checking that DEVICEIP/DEVICEPORT combination is present");
                // Exactly one of the two keys present is rejected as an incomplete pair.
                if (!(ip&port))
                {
                    throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER, "DEVICEIP/DEVICEPORT combination");
                }
                else
                {
                    // The pool key is the IP as returned by Data.toIPAddress, a colon and the port
                    // text unchanged; for example, port 9001 gives "<address>:9001".
                    final String deviceID = Data.toIPAddress(deviceIP) + ":" + devicePort;
                    log.debug("release() The DEVICEID is '{}'", deviceID);
                    Device device;
                    log.debug("release() looking for DEVICEID in device pool");
                    device = devicePool.get(deviceID);
                    if (device == null)
                    {
                        log.debug("release() Device not configured... checking for {} in message", DeviceSettings.DEVICETYPE);
                        final String deviceType = request.getString(DeviceSettings.DEVICETYPE, null);
                        if (null == deviceType)
                        {
                            log.warn("release() {} is not present", DeviceSettings.DEVICETYPE);
                            throw new ETIMException(deviceID + " not configured and " + DeviceSettings.DEVICETYPE + " not present");
                        }
                        else
                        {
                            log.info("release() {} is {}", DeviceSettings.DEVICETYPE, deviceType);
                            log.debug("release() Looking for {} configuration...", deviceType);
                            // Null means the device type has no known defaults, so an unpooled
                            // device of that type cannot be built.
                            PropertyMap temp = DeviceTypeSettings.getDefaultValues(deviceType);
                            if (null == temp)
                            {
                                log.warn("{} is not configured", DeviceSettings.DEVICETYPE);
                                throw new ETIMException("DEVICETYPE not configured.. please configure device type");
                            }
                            else
                            {
                                DeviceSettings settings = DeviceSettings.sharedInstance();
                                // Settings layer by putAll order: type defaults first, then the
                                // type's global section, then the device's local values, so a
                                // DEVICEPORT in the local map overrides one in the globals.
                                PropertyMap global = settings.getGlobalSection(deviceType, false);
                                log.debug("release() adding device globals to settings");
                                if (global != null)
                                {
                                    temp.putAll(global);
                                }
                                else
                                {
                                    // With no global section yet, an empty one is registered for
                                    // the type.
                                    settings.setTerminalGlobalProperties(deviceType, new PropertyMap());
                                }
                                log.info("release() Creating new device");
                                PropertyMap local = new PropertyMap();
                                // The new local section is recorded in DeviceSettings under the
                                // device ID and merged last, so its IP, port and ID win over
                                // defaults and globals.
                                local.putString("SECTIONCATEGORY", deviceType);
                                local.putString(DeviceSettings.DEVICEID, deviceID);
                                local.putString(DeviceSettings.DEVICEIP, Data.toIPAddress(request.getString(DeviceSettings.DEVICEIP, null)));
                                local.putString(DeviceSettings.DEVICEPORT, request.getString(DeviceSettings.DEVICEPORT, null));
                                settings.setTerminalLocalProperties(deviceType, local);
                                temp.putAll(local);
                                // Marks this newly created device so that its first accept()
                                // writes the updated configuration to disk.
                                temp.put(SAVE_CONFIGURATION, true);
                                device = DeviceTypeSettings.getNewDevice(temp);
                                // If another thread pooled a device under the same ID first, that
                                // device is used and the one just built is dropped.
                                Device pooled = devicePool.putIfAbsent(deviceID, device);
                                if (null != pooled) device = pooled;
                            }
                        }
                    }
                    // The lock covers only the busy check; a busy device fails the request, or
                    // gives null when fail is false.
                    synchronized (device)
                    {
                        if (device.isBusy())
                        {
                            log.error("release() DEVICE '{}' IS BUSY", deviceID);
                            throw new ETIMException("DEVICE '" + deviceID + "' IS BUSY");
                        }
                    }
                    if(null != deviceMediaManager)
                    {
                        log.debug("release() requesting device from mediamanager");
                        // The media manager is told before the device's settings are prepared for
                        // use.
                        deviceMediaManager.release(deviceID);
                    }

                    log.debug("release() applying new properties if applicable");
                    // Pending properties are applied, then a copy of the resulting settings is set
                    // as the device's new properties, which the next applyNewProperties() call,
                    // for example in accept(), applies.
                    device.getSettings().applyNewProperties();
                    // copy the settings
                    PropertyMap temp = new PropertyMap(device.getSettings());
                    // set the settings
                    device.getSettings().setNewProperties(temp);
                    log.debug("release() releasing device for use");
                    return device;
                }
            }
        }
        catch (ETIMException e)
        {
            if(fail) throw e;
            log.info("release() no device available");
            return null;
        }
    }

    /**
     * Waits up to 45 seconds, polling every 215 ms, for the device to stop being busy, then
     * connects, shows the shutdown screen and disconnects in finally whether or not the action
     * succeeded. With async true the work runs on a pool thread and this method returns at once.
     */
    private static void shutdown(final Device device, final boolean async)
    {
        final PropertyMap params = new PropertyMap();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Only pool threads are renamed; a synchronous run leaves the caller's thread name
                // alone.
                if (async) Thread.currentThread().setName("SHUTDOWN->" + device.getID());
                log.debug("shutdown() ENTER");
                log.info("shutdown() waiting for devices to stop being busy or 45 seconds");
                long start = System.currentTimeMillis();
                long now = start;
                while(device.isBusy())
                {
                    // Once 45 seconds have passed the loop ends and the shutdown screen is
                    // attempted even if the device is still busy.
                    if(now - start < 45_000)
                    {
                        try
                        {
                            Thread.sleep(215);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt is logged and the wait goes on.
                            log.warn("shutdown() error during Thread.Sleep(): ", e);
                        }
                        now = System.currentTimeMillis();
                    }
                    else
                    {
                        break;
                    }
                }
                try
                {
                    log.debug("shutdown() connecting to device");
                    device.connect();
                    log.debug("shutdown() display SHUTDOWN to customer");
                    device.performAction(params, DeviceAction.ShowShutdown);
                }
                catch (ETIMException e)
                {
                    log.error("shutdown() {}", e.getMessage());
                }
                finally
                {
                    try
                    {
                        log.debug("shutdown() disconnecting from device");
                        device.disconnect();
                    }
                    catch (ETIMException e)
                    {
                        log.error("shutdown() {}", e.getMessage());
                    }
                    log.debug("shutdown() EXIT");
                }
            }
        };
        if(async)
        {
            log.debug("shutdown() performing asynchronously");
            deviceThreadPool.execute(runnable);
        }
        else
        {
            log.debug("shutdown() performing synchronously");
            runnable.run();
        }
    }

    /**
     * Connects, requests device information into params, logs it, pauses 800 ms, shows the initial
     * screen, then disconnects in finally. The inner catch handles failures of connect and the
     * actions; the outer catch handles a failing disconnect.
     */
    private static void startup(final Device device, final boolean async)
    {
        final PropertyMap params  = new PropertyMap();
        final PropertyMap ginfo = new PropertyMap();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (async) Thread.currentThread().setName("START->" + device.getID());
                try
                {
                    try
                    {
                        log.debug("startup() connecting to device");
                        device.connect();
                        log.debug("startup() requesting device information");
                        device.performAction(params, DeviceAction.DeviceInfo);
                        // Logged after the DeviceInfo action, so any values the device wrote into
                        // params are included.
                        log.info("startup() Device Information:" + params);
                        log.info("startup() Device Settings:" + ginfo);
                        try
                        {
                            Thread.sleep(800);
                        }
                        catch (InterruptedException e)
                        {
                            log.warn("startup() error during Thread.Sleep(): ", e);
                        }
                        device.performAction(params, DeviceAction.ShowInitial);
                    }
                    catch (ETIMException e)
                    {
                        log.error("startup() {}", e.getMessage());
                    }
                    finally
                    {
                        log.debug("startup() disconnecting from device");
                        device.disconnect();
                    }
                }
                catch (ETIMException e)
                {
                    log.error("startup() {}", e.getMessage());
                }
            }
        };
        if(async)
        {
            log.debug("startup() performing asynchronously");
            deviceThreadPool.execute(runnable);
        }
        else
        {
            log.debug("startup() performing synchronously");
            runnable.run();
        }
    }

    /**
     * Static synchronized, so saves started by several accept() calls run one at a time and also
     * never overlap the static shutdown(); the file written is the one DeviceSettings last loaded,
     * and an IOException is only logged.
     */
    private static synchronized void saveConfigChanges()
    {
        try
        {
            log.info("saveConfigChanges() storing device configuration changes");
            DeviceSettings settings = DeviceSettings.sharedInstance();
            settings.store(settings.getLoadedFile(), true);
        }
        catch (IOException e)
        {
            log.warn("saveConfigChanges() ", e);
        }
    }

    /**
     * Stops the media manager first, waiting up to the number of milliseconds its shutdown()
     * returns, then schedules an asynchronous shutdown for each pooled device and waits up to 45
     * seconds while emptying the pool.
     */
    public static synchronized void shutdown()
    {
        if(null != deviceMediaManager)
        {
            log.info("shutdown() signaling media manager to shutdown");
            int timeout = deviceMediaManager.shutdown();
            log.info("shutdown() waiting for media manager to finish or {} ms", timeout);
            long start = System.currentTimeMillis();
            long now = start;
            while(!deviceMediaManager.isShutdown())
            {
                if(now - start < timeout)
                {
                    try
                    {
                        Thread.sleep(215);
                    }
                    catch (InterruptedException e)
                    {
                        log.warn("shutdown() error during Thread.Sleep(): ", e);
                    }
                    now = System.currentTimeMillis();
                }
                else
                {
                    break;
                }
            }
        }
        log.debug("shutdown() configured devices: {}", devicePool.size());
        for(Device device: devicePool.values())
        {
            // Each device's shutdown runs on its own pool thread, so the devices are shut down in
            // parallel rather than one after another.
            shutdown(device, true);
        }
        log.info("shutdown() waiting for all devices to shutdown or 45 seconds");
        long start = System.currentTimeMillis();
        long now = start;
        // Each pass removes devices that are not busy; on the first busy one it sleeps 215 ms,
        // sets loop to false and starts a new pass. For example, with one idle and one busy
        // device, the first pass removes the idle one and sleeps, and passes repeat until the busy
        // one goes idle or 45 seconds pass. A pass that meets no busy device leaves loop true and
        // ends the wait.
        while(devicePool.size() != 0)
        {
            boolean loop = true;
            if(now - start < 45_000)
            {
                for(Device device: devicePool.values())
                {
                    if(!device.isBusy())
                    {
                        log.debug("shutdown() removing {} from the device pool", device.getID());
                        devicePool.remove(device.getID());
                        continue;
                    }
                    try
                    {
                        Thread.sleep(215);
                    }
                    catch (InterruptedException e)
                    {
                        log.warn("error while in Thead.sleep()", e);
                    }
                    loop = false;
                    break;
                }
                now = System.currentTimeMillis();
            }
            else
            {
                break;
            }
            if(loop) break;
        }
        log.debug("shutdown() removing any remaining devices from device pool");
        // Devices still busy when the time runs out are dropped from the pool as well.
        devicePool.clear();
    }

    @Override
    public void initialize(String fileName) throws ETIMException
    {
        // The name is stored before the file check, and reload() depends on it being set.
        this.fileName = fileName;
        File file = new File(fileName);
        // A path that is missing or not a regular file fails with DEVICE_CONFIGURATION before
        // anything is loaded.
        if (!file.isFile())
        {
            log.error("initialize() ERROR LOADING DEVICE PROPERTIES. EXIT");
            throw new ETIMException(ResultCode.DEVICE_CONFIGURATION, "loading device properties: [" + fileName + "]");
        }

        reload();
    }

    /**
     * If loading fails, the exception is wrapped and thrown before the pool is touched. Otherwise
     * each local section of each known device type yields one pooled device: an existing device
     * with the same ID is kept and given the new settings as pending properties, and a missing one
     * is created.
     */
    @Override
    public void reload() throws ETIMException
    {
        log.debug("load() starting");
        DeviceSettings settings = DeviceSettings.sharedInstance();
        try
        {
            log.debug("load() attempting to load device info...");
            settings.load(new File(fileName));
            log.info("load() device info loaded.");
        }
        catch (ETIMException e)
        {
            log.error("load() ERROR LOADING DEVICE PROPERTIES. EXIT - II", e);
            throw new ETIMException(e);
        }

        for(String deviceType: DeviceTypeSettings.getAllDeviceTypes())
        {
            PropertyMap[] localSections = settings.getLocalSectionsForCategory(deviceType, true);
            log.info("load() number of {} devices configured: {}", deviceType, localSections.length);

            for (PropertyMap section : localSections)
            {
                // Defaults are chosen by the section's own SECTIONCATEGORY, not by the loop's
                // device type, and the section's values are laid over them.
                PropertyMap temp = DeviceTypeSettings.getDefaultValues(section.getString("SECTIONCATEGORY", null));
                temp.putProperties(section);
                final String deviceID = temp.getString(DeviceSettings.DEVICEID, null);
                try
                {
                    Device device = devicePool.get(deviceID);
                    if (null == device)
                    {
                        log.info("load() adding '{}': {}", deviceID, temp);
                        device = DeviceTypeSettings.getNewDevice(temp);
                    }

                    // Applies to both reused and newly created devices, so a reload does not
                    // change a device's settings until its pending properties are applied.
                    device.getSettings().setNewProperties(temp);
                    // Startup runs asynchronously and only on the first load.
                    if(firstRun) startup(device, true);
                    devicePool.put(deviceID, device);
                }
                catch (ETIMException e)
                {
                    // A device that fails to build is logged and skipped, and the remaining
                    // sections still load.
                    log.error("error while loading device {}: ", deviceID, e);
                }
            }
        }
        // Cleared even if some devices failed, so later reloads never run startup.
        firstRun = false;
    }
}
