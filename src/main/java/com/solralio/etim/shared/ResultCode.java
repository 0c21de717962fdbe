/*
 * Catalog of outcome codes, each pairing a broader Result category with a format pattern whose
 * positional placeholders (%1$s, %2$s, %3$s) are filled with context such as the step that was
 * running.
 */
package com.solralio.etim.shared;

public enum ResultCode {
	CANCELATION(Result.CANCEL, "CANCELED BY %1$s"),
	CLIENT_ID_EXCEPTION(Result.ERROR, "Client ID Exception: %1$s"),
	DEVICE_BUSY(Result.DEVICE, "DEVICE IS BUSY"),
	DEVICE_CONFIGURATION(Result.DEVICE, "Device configuration error: %1$s"),
	DEVICE_CONNECTION(Result.DEVICE, "Device connection failed/lost"),
	DEVICE_FAILURE(Result.DEVICE, "Device operation failed while %1$s"),
	DEVICE_REQUIRED(Result.DEVICE, "Device is Required"),
	/**
	 * Built with the one-argument constructor, so its pattern is %S, which prints the first
	 * argument's text in upper case.
	 */
	EXCEPTION(Result.ERROR),
	INSUFFICENT_DATA(Result.INTERNAL, "Received insufficient data while %1$s"),
	/**
	 * Takes two arguments: the offending item first, then what it was used with.
	 */
	INVALID_PARAM(Result. PARAM," %1$s not allowed for %2$s"),
	INVALID_PARAM_VALUE(Result.PARAM, "%1$s is not a valid value"),
	MISSING_DATA(Result.INTERNAL, "Missing data while %1$s"),
	MISSING_REQUIRED_PARAMETER(Result.PARAM, "%1$s is required"),
	NO_DATA(Result.INTERNAL, "Received no data while %1$s"),
	PROCESSOR_CONFIGURATION(Result.ENGINE, "Configuration error: %1$s"),
	PROCESSOR_CONNECT_FAILURE(Result.ENGINE, "UNABLE to connect to %1$s"),
	PROCESSOR_RESPONSE_FAILURE(Result.ENGINE, "%1$s"),
	SERVER_FAILURE(Result.INTERNAL, "Server failure while %1$s"),
	SERVER_INIT_FAILURE(Result.INTERNAL, "Server init failure while %1$s"),
	/**
	 * Takes three arguments: expected count, received count, then the step. For example, 2, 3 and
	 * "parsing" give "Expected 2 parameters received 3 while parsing"; TOO_MANY_PARAMETERS shares
	 * this exact text.
	 */
	TOO_FEW_PARAMETERS(Result.PARAM, "Expected %1$s parameters received %2$s while %3$s"),
	TOO_MANY_PARAMETERS(Result.PARAM, "Expected %1$s parameters received %2$s while %3$s"),
	TOO_MUCH_DATA(Result.INTERNAL, "Received too much data while %1$s"),
	UNEXPECTED_DATA(Result.INTERNAL, "Unexpected data while %1$s"),
	UNSUPPORTED_COMMAND(Result.PARAM, "UNSUPPORTED COMMAND");

	public final String formatString;
	public final Result result;

	ResultCode(Result result) {
		this.result=result;
		this.formatString="%S";
	}

	ResultCode(Result result, String text) {
		this.result=result;
		this.formatString=text;
	}
}
