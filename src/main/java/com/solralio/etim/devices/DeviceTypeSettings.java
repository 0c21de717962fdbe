/*
 * Keeps the device type catalogue, loaded from a file into one shared instance, and builds device
 * objects from it. Local sections describe device types, each keyed by SECTIONID and tagged with a
 * SECTIONCATEGORY; the global section keys are the device categories. getNewDevice overlays a
 * device's own properties on the local section named by its SECTIONCATEGORY and instantiates the
 * DEVICE_CLASS found there. validateSettings rejects loaded sections that lack required keys.
 */
package com.solralio.etim.devices;

import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.IniMap;
import com.solralio.etim.shared.PropertyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global Device type related information.
 * 
 */
public final class DeviceTypeSettings extends IniMap {

	private static final Logger log = LoggerFactory.getLogger(DeviceTypeSettings.class);
	/**
	 * Relative path, resolved against the process working directory.
	 */
	public static final String DEFAULT_FILE_NAME = "./props/devicetype.properties";
	private static DeviceTypeSettings instance = new DeviceTypeSettings();

	public static DeviceTypeSettings sharedInstance() {
		return DeviceTypeSettings.instance;
	}
	
	public static Device getNewDevice(PropertyMap properties) throws ETIMException {
		if (properties != null) {
			String deviceCategory = properties.getString("SECTIONCATEGORY", "");
			log.info("execute(): Device Properties Found. Creating {} Device", deviceCategory);
			log.info("Init {} Device.", deviceCategory);
			PropertyMap defaultValues = DeviceTypeSettings.sharedInstance()
					.getLocalSection(deviceCategory, true);
			if (defaultValues != null) {
				String deviceClass =
						defaultValues.getString("DEVICE_CLASS", null);
				if (defaultValues.get("DEVICE_CLASS") != null) {
					try {
						// Merge order makes the device's own values win on shared keys, e.g.
						// defaults {A=1,B=2} and properties {B=3} leave properties as {A=1,B=3}.
						defaultValues.putAll(properties);
						properties.putAll(defaultValues);
						final Device device = (Device) Class.forName(deviceClass)
								.newInstance();
						device.setSettings(properties);
						return device;
					} catch (Exception e) {
						log.error("error while getting new device: ", e);
					}
				} else {
					throw new ETIMException("Device definition not found");
				}
			} else {
				throw new ETIMException("Device definition not found");
			}
		} else {
			throw new ETIMException("Device settings are empty or <null>");
		}
		return null;
	}
	
	public static PropertyMap getDefaultValues(String section) {
		return DeviceTypeSettings.sharedInstance().getLocalSection(section, true);
	}
	
	public static PropertyMap getDeviceCategoryProperties(String section) {
		return DeviceTypeSettings.sharedInstance().getGlobalSection(section, false);
	}
	
	/**
	 * Collects the distinct SECTIONID values of all local sections, skipping sections without one,
	 * sorted alphabetically.
	 */
	public static List<String> getAllDeviceTypes() {
		List<String> loadedList = new ArrayList<>();
		for (PropertyMap properties : DeviceTypeSettings.sharedInstance()
				.getLocalSections()
				.values()) {
			String section = (String) properties.get("SECTIONID");
			if (section != null && !loadedList.contains(section)) {
				loadedList.add(properties.getString("SECTIONID", null));
			}
		}
		Collections.sort(loadedList);
		return loadedList;
	}
	
	/**
	 * Same as getAllDeviceTypes, limited to sections whose SECTIONCATEGORY equals category.
	 */
	public static List<String> getAllDeviceTypes(String category) {
		List<String> listByCategory = new ArrayList<>();
		for (PropertyMap properties : DeviceTypeSettings.sharedInstance()
				.getLocalSections()
				.values()) {
			if (properties.getString("SECTIONCATEGORY",
					null)
					.equals(category)) {
				String section = (String) properties.get("SECTIONID");
				if (section != null && !listByCategory.contains(section)) {
					listByCategory.add(properties.getString("SECTIONID",
							null));
				}
			}
		}
		Collections.sort(listByCategory);
		return listByCategory;
	}
	
	public static Set<String> getAllDeviceCategories() {
		return DeviceTypeSettings.sharedInstance()
				.getGlobalSections()
				.keySet();
	}
							
	public DeviceTypeSettings() {
		super(log);
	}

	@Override
	protected void validateSettings() throws ETIMException {
		for (PropertyMap section : getLocalSections().values()) {
			if (section.getString("SECTIONID", null) == null) {
				throw new ETIMException("SECTIONID Missing");
			}
			section = getLocalSection(
							section.getString("SECTIONID", null),
							true);
			if (section.getString("DEVICE_CLASS", null) == null) {
				throw new ETIMException("DEVICE_CLASS Missing");
			}
			if (section.getString("SETTINGS_PANEL", null) == null) {
				throw new ETIMException("SETTINGS_PANEL Missing");
			}
		}
	}
}
