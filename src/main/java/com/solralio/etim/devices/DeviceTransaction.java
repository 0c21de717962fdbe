/*
 * Runs one device command from an XML request and builds an XML RESPONSE element. It gets a device
 * from DeviceManager and connects to it. It then dispatches on the COMMAND value to a
 * DeviceAction, using one PropertyMap to carry data between the request, the device and the
 * response. On success it appends fixed success fields and echoes the device address fields.
 * Whenever a device was obtained, it runs ShowInitial unless RESET is disabled, then disconnects.
 */
package com.solralio.etim.devices;

import com.solralio.etim.common.Function;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.ResultCode;
import com.solralio.etim.shared.XmlElement;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function object that takes a device transaction request and returns a
 * response. It supports device info, device variables, passthrough of raw
 * device requests and signature capture, selected by the COMMAND property.
 */
public class DeviceTransaction implements Function<XmlElement> {

	private static final Logger log = LoggerFactory.getLogger(DeviceTransaction.class);
	/**
	 * Shared instance returned by get(); call keeps all per-request state in local variables, so
	 * the instance holds none.
	 */
	private static final DeviceTransaction instance = new DeviceTransaction();

	public static DeviceTransaction get() {
		return instance;
	}

	private enum DeviceCommands {
		DEVICE_INFO, DEVICE_VAR, MX_PASSTHRU, PASSTHRU, SIGNATURE
	}

	@Override
	public XmlElement call(final XmlElement request) throws ETIMException {
		log.trace("execute() started");
		// A null device is rejected with "DEVICE is not available", and the finally block then
		// skips reset and disconnect.
		Device device = DeviceManager.release(request, false);
		// Carries input to each device action and receives its output; the ShowInitial action in
		// the finally block reuses it.
		PropertyMap settings = new PropertyMap();
		final XmlElement properties = new XmlElement("RESPONSE");
		try {
			log.debug("execute() adding request to device context");
			if (device != null) {
				log.debug("execute() connecting to device");
				device.connect();
				// A missing COMMAND becomes "UNKNOWN", which valueOf rejects, so the request
				// fails; " device_info " still matches DEVICE_INFO after trimming and
				// upper-casing.
				final String commandString = request.getString("COMMAND", "UNKNOWN")
						.trim()
						.toUpperCase();
				try {
					log.debug("execute() performing device action: {}", commandString);
					switch (DeviceCommands.valueOf(commandString)) {
					case DEVICE_INFO:
						device.performAction(settings, DeviceAction.DeviceInfo);
						properties.putProperties(settings);
						break;

					case DEVICE_VAR:
						settings.copyElements(request, "VARIABLES");
						device.performAction(settings, DeviceAction.DeviceVariables);
						// Each key left in settings becomes a VARIABLE child, e.g. key X with
						// value 5 gives name="X" value="5", and the key is removed from settings
						// once written.
						for (final String name : settings.keySet()) {
							final XmlElement variable =
									properties.add("VARIABLE", new XmlElement());
							final Map attributes = variable.getAttributes();
							attributes.put("name", name);
							attributes.put("value", settings.getString(name, ""));
							settings.remove(name);
						}
						break;

					case PASSTHRU:
					case MX_PASSTHRU:
						if (!request.containsKey("DEVICE_REQUEST_HEX")) {
							throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER,
									"DEVICE_REQUEST_HEX");
						}
						// The whole request goes to the device, so it sees DEVICE_REQUEST_HEX and
						// every other request field.
						settings.putAll(request);
						device.performAction(settings, DeviceAction.DeviceRequest);
						properties.putProperties(settings);
						// These request-side keys are dropped so they are not returned in the
						// response.
						properties.removeElements("DEVICE_REQUEST_HEX", "HAS_RESPONSE", "RESET");
						break;

					case SIGNATURE:
						// A device without SIGNATURE_CAPABLE enabled skips capture, yet the
						// command still reports SUCCESS below, with no SIGNATUREDATA element.
						if (device.getSettings()
								.hasEnabled("SIGNATURE_CAPABLE", false)) {
							device.performAction(settings, DeviceAction.Signature);
							properties.copyElements(settings, "SIGNATUREDATA");
							properties.putString("MIMETYPE", "image/tiff");
						} else {
							log.info("execute() device cannot accept signatures... skipping");
						}
						break;

					default:
						throw new ETIMException(ResultCode.UNSUPPORTED_COMMAND);
					}
				} catch (final IllegalArgumentException e) {
					final String errorMessage =
							commandString + " is an illegal argument for " + "COMMAND";
					log.error("execute() " + errorMessage);
					throw new ETIMException(errorMessage);
				}
				properties.putString("RESULT_CODE", "-1");
				properties.putString("RESULT", "SUCCESS");
				properties.putString("TERMINATION_STATUS", "SUCCESS");
				properties.putString("RESPONSE_TEXT", "Successfully executed COMMAND");
				properties.copyElements(request, "DEVICEIP", "DEVICEPORT", "DEVICETYPE");
				return properties;
			} else {
				throw new ETIMException("DEVICE is not available");
			}
		} finally {
			if (device != null) {
				try {
					// RESET defaults to true, so ShowInitial runs after each command, failed ones
					// included, unless the request disables it.
					if (request.hasEnabled("RESET", true)) {
						device.performAction(settings, DeviceAction.ShowInitial);
					}
				} finally {
					// The nested finally makes disconnect run even when ShowInitial throws.
					device.disconnect();
				}
			}
			log.trace("execute() finished");
		}
	}
}
