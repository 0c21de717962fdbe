package com.solralio.etim.payment;

import com.solralio.etim.bin.BinManager;
import com.solralio.etim.bin.CardRow;
import com.solralio.etim.common.Data;
import com.solralio.etim.common.Function;
import com.solralio.etim.devices.Device;
import com.solralio.etim.devices.DeviceAction;
import com.solralio.etim.devices.DeviceManager;
import com.solralio.etim.devices.DeviceSettings;
import com.solralio.etim.receipt.ReceiptManager;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.PresentFlag;
import com.solralio.etim.shared.PropertyMap;
import com.solralio.etim.shared.Result;
import com.solralio.etim.shared.ResultCode;
import com.solralio.etim.shared.TerminationStatus;
import com.solralio.etim.shared.TrackOrder;
import com.solralio.etim.shared.XmlElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>PaymentTransaction</code> is a type that processes all things
 * payment-related. It initiates a payment at a device, or synchronously
 * processes transactions.
 */
public final class PaymentTransaction implements Function<XmlElement> {
	
	// FIELDS
	private final XmlElement request = new XmlElement("TRANSACTION");
	private final XmlElement response = new XmlElement("RESPONSE");
	private Device device;
	private final PropertyMap settings = new PropertyMap();
	private final PropertyMap data = new PropertyMap();
	
	private enum PaymentActions {
		AGREEMENT,
		PAYMENT_MEDIA,
		PAYMENT_TYPE,
		PAYMENT_DETAILS,
		CONFIRM_AMOUNT,
		SUBMIT_PAYMENT,
		CAPTURE_SIGNATURE,
		UPLOAD_SIGNATURE
	}

	private static final Logger log = LoggerFactory.getLogger(PaymentTransaction.class);
	/**
	 * A cached pool starts a new thread whenever none is idle, so resets on different devices
	 * never wait for each other.
	 */
	private static final Executor threadPool = Executors.newCachedThreadPool();
	
	// CONSTANTS
	@SuppressWarnings("serial")
	private static final HashSet<String> MEDIA_CREDIT_COMMANDS = new HashSet<String>() {{
		add("SALE");
		add("CREDIT");
		add("PRE_AUTH");
		add("POST_AUTH");
		add("VOICE_AUTH");
	}};
	static {
		log.debug("Credit Device Commands: {}", MEDIA_CREDIT_COMMANDS);
	}

	private static final HashSet<String> MEDIA_DEBIT_COMMANDS = new HashSet<String>(){{
		add("SALE");
		add("PRE_AUTH");
		add("CREDIT");
		add("RETURN");
		add("BALANCE");
		add("VOID");
	}};
	static {
		log.debug("Debit Device Commands: {}", MEDIA_DEBIT_COMMANDS);
	}

	@SuppressWarnings("serial")
	private static final HashSet<String> MEDIA_EBT_COMMANDS = new HashSet<String>() {{
		add("SALE");
		add("CREDIT");
		add("RETURN");
		add("POST_AUTH");
		add("BALANCE");
		add("REVERSAL");
	}};
	static {
		log.debug("EBT Device Commands: {}", MEDIA_EBT_COMMANDS);
	}
	
	private static final HashSet<String> MEDIA_PAYPAL_COMMANDS = new HashSet<String>(){{
		add("PRE_AUTH");
	}};
	
	@SuppressWarnings("serial")
	private static final HashSet<String> MEDIA_GIFT_COMMANDS = new HashSet<String>() {{
		add("SALE");
		add("CREDIT");
		add("RETURN");
		add("PRE_AUTH");
		add("BALANCE");
		add("ADD_VALUE");
		add("REMOVE_VALUE");
		add("ACTIVATE");
		add("DEACTIVATE");
		add("REACTIVATE");
		add("REGISTER");
		add("GIFT_CLOSE");
	}};
	static {
		log.debug("GIFT Device Commands: {}", MEDIA_GIFT_COMMANDS);
	}
	
	private static final HashSet<String> MEDIA_PRIVATE_COMMANDS = new HashSet<String>() {{
		add("SALE");
		add("CREDIT");
		add("REVERSAL");
	}};
	static {
		log.debug("PRIVATE Device Commands: {}", MEDIA_PRIVATE_COMMANDS);
	}
	
	// PaymentTransaction MEDIA commands for all devices
	private static final HashSet<String> PAYMENT_TYPE_COMMANDS = new HashSet<String>();
	static {
		// The union of all media sets. A command in none of them never gets a payment-type prompt.
		PAYMENT_TYPE_COMMANDS.addAll(MEDIA_CREDIT_COMMANDS);
		PAYMENT_TYPE_COMMANDS.addAll(MEDIA_DEBIT_COMMANDS);
		PAYMENT_TYPE_COMMANDS.addAll(MEDIA_EBT_COMMANDS);
		PAYMENT_TYPE_COMMANDS.addAll(MEDIA_PAYPAL_COMMANDS);
		PAYMENT_TYPE_COMMANDS.addAll(MEDIA_GIFT_COMMANDS);
		PAYMENT_TYPE_COMMANDS.addAll(MEDIA_PRIVATE_COMMANDS);
		log.debug("All Device Commands: {}", PAYMENT_TYPE_COMMANDS);
	}

	/**
	 * Commands that skip CONFIRM_AMOUNT, matched against the upper-cased COMMAND.
	 */
	private static final HashSet<String> CONFIRM_AMOUNT_EXCLUSION_LIST = new HashSet<String>();
	static {
		CONFIRM_AMOUNT_EXCLUSION_LIST.add("BALANCE");
		CONFIRM_AMOUNT_EXCLUSION_LIST.add("ACTIVATE");
		CONFIRM_AMOUNT_EXCLUSION_LIST.add("DEACTIVATE");
		CONFIRM_AMOUNT_EXCLUSION_LIST.add("COMPLETION");
		CONFIRM_AMOUNT_EXCLUSION_LIST.add("GIFT_CLOSE");
		CONFIRM_AMOUNT_EXCLUSION_LIST.add("REACTIVATE");
		CONFIRM_AMOUNT_EXCLUSION_LIST.add("REGISTER");
		CONFIRM_AMOUNT_EXCLUSION_LIST.add("REVERSAL");
		CONFIRM_AMOUNT_EXCLUSION_LIST.add("VOID");
		log.debug("CONFIRM_AMOUNT command exclusion list: {}", CONFIRM_AMOUNT_EXCLUSION_LIST);
	}

	/**
	 * <code>execute()</code> runs the desired transaction. It executes commands
	 * on the PaymentDevice depending on the COMMAND and data already in the
	 * request to capture the necessary data, then submits the transaction to
	 * the processor. Any values in the request take priority
	 * over values entered at the device.
	 * <p>
	 * @param request the collection of data for the transaction
	 * @return the payment processor's response
	 */
	@Override
	public final XmlElement call(XmlElement request) {
		log.trace("execute() started");
		// A null or empty request gets a new empty RESPONSE without taking the lock or touching a
		// device.
		if(null == request || request.isEmpty()) {
			log.debug("execute() returning empty response");
			return new XmlElement("RESPONSE");
		}
		else {
			// lock until execute() is finished
			log.trace("execute() Transaction object locked");
			// All transaction state lives in instance fields that each call clears, so calls on
			// one instance run one at a time. The lock is not held while the caller reads the
			// returned response.
			synchronized(this) {
				// execute a command and don't touch the rest of the object until it's finished
				try {
					
					log.trace("execute() clearing transaction collections");
					// The RESPONSE element returned at the end is this same field, so the next
					// call() on this instance replaces its content.
					this.request.clear();
					this.response.clear();
					this.data.clear();
					this.settings.clear();
					
					// add the request as our initial data
					log.debug("execute() adding incoming transaction data to request");
					this.request.adds(request);
							
					// add the global settings
					log.debug("execute() adding engine settings to transaction");
					// Global engine settings go in first, so the account settings added next
					// override them key by key.
					this.settings.putAll(PaymentManager.sharedInstance().getProperties());
					
					String clientID = this.request.getString("CLIENT_ID", null);
					PropertyMap accountSettings = AccountManager.getSettings(clientID);
					log.info("CLIENT_ID '{}' IS{} CONFIGURED", clientID, accountSettings.isEmpty() ? " NOT" : "");
					// add the requester's settings
					log.debug("execute() adding account settings to transaction");
					this.settings.putAll(accountSettings);
					
					// try to find an existing device
					if(null == this.device) {
						// Normally true, since finish() clears the device at the end of every
						// call.
						log.trace("execute() device is not yet set");
						log.debug("execute() formatting DEVICEIP to XXX.XXX.XXX.XXX format");
						String deviceIP = this.request.getString("DEVICEIP", "");
						// DEVICEIP is normalized before the lookup because DeviceManager.release()
						// is given the whole request.
						this.request.putString("DEVICEIP", Data.toIPAddress(deviceIP));
						
						log.debug("execute() querying DeviceManager for existing device record");
						this.device = DeviceManager.release(this.request, true);
					}
					
					if(null != this.device) {
						log.debug("execute() adding device settings to transaction");
						
						// transaction data takes precedence over the settings
						int blockTimeout = this.request.getInteger("BLOCK_TIMEOUT",
							this.settings.getInteger("BLOCK_TIMEOUT", DeviceSettings.BLOCK_TIMEOUT_DEFAULT));
						// BLOCK_TIMEOUT must be within 30 - 180
						if(DeviceSettings.BLOCK_TIMEOUT_MIN <= blockTimeout && blockTimeout <= DeviceSettings.BLOCK_TIMEOUT_MAX){
							// The value is taken from the request BLOCK_TIMEOUT first, then the
							// merged settings, then the default. An out-of-range value throws
							// before any device action, and the catch below turns it into a
							// FAILURE response.
							this.settings.put("BLOCK_TIMEOUT",blockTimeout);
						}else{
							throw new ETIMException(ResultCode.DEVICE_CONFIGURATION,
								String.format("BLOCK_TIMEOUT must be in range %d - %d", DeviceSettings.BLOCK_TIMEOUT_MIN, DeviceSettings.BLOCK_TIMEOUT_MAX));
						}
						
						// add the device-specific setting to settings
						this.settings.putAll(this.device.getSettings());
						
						// this.settings now has the device's own values over the global and
						// account values. Writing the merged map back gives the device's settings
						// the account-level keys as well.
						log.debug("execute() adding payment settings to device settings");
						this.device.getSettings().putAll(this.settings); // be sure to get global overrides
						
						// connect to the device
						log.debug("execute() establishing device connection");
						this.device.connect();
						
						// add ad-hoc device overrides from the transaction, if any
						log.debug("execute() added transaction-specific device overrides");
						// BLOCK_TIMEOUT from the request also goes into data, the map handed to
						// every device action.
						this.data.copyElements(this.request, "BLOCK_TIMEOUT");
						
						// if the transaction is for a device, perform it
						log.debug("execute() starting device-driven payment transaction");
						deviceDrivenPayment();
					}
					else {
						
						// No device matched, so the request goes to the processor as received,
						// with no prompts.
						log.debug("execute() starting passthrough payment transaction");
						if(null != this.device) {
							this.device.performAction(this.data, DeviceAction.ShowProgress);
						}
						
						// otherwise, execute the command on the given request
						submitPayment(this.request, this.response,
							this.settings);
					}
				}
				catch(Throwable e) {
					// Any failure, including runtime errors, becomes a FAILURE response with
					// RESULT_CODE 990099. RESULT comes from the ETIMException's result code,
					// otherwise it is "ERROR". finish() still runs afterwards, so receipt data is
					// built from this error response.
					log.error("execute() building error message");
					this.response.clear();
					this.response.putString("TERMINATION_STATUS",
						TerminationStatus.FAILURE.toString());
					this.response.putString("RESPONSE_TEXT", e.getMessage());
					this.response.putString("RESULT_CODE", "990099");
					this.response.putString("RESULT", e instanceof ETIMException
						? ((ETIMException)e).resultCode.result.description : "ERROR");
				}
				finally {
					// finish() resets the device on a background thread so
					// the customer can keep using the device
					// and so POS systems keep moving along
					finish();
					log.trace("execute() finished");
				}
			}
			// stop lock
			log.trace("execute() Transaction object unlocked");
		}
		// return the response
		return response;
	}
	
	/**
	 * <code>register()</code> registers the ID and information reside within
	 * the given request with the transaction engine.
	 * <p>
	 * @param request the collection with the ID and its property information
	 * @param response an object collection for a potential response
	 * @param globalProperties the global settings holding the admin URL
	 * @return the registration response
	 * @throws ETIMException if an error occurs
	 */
	public static XmlElement register(XmlElement request, XmlElement response,
			PropertyMap globalProperties) throws ETIMException {
		if(null == request) {
			throw new ETIMException("Request is empty");
		}
		else if(null == request.get("CLIENT_ID") || null == request.get("USER_ID")
			|| null == request.get("USER_PW")) {
			throw new ETIMException("Request is missing CLIENT_ID, USER_ID, or USER_PW");
		}
		else if(null == globalProperties) {
			throw new ETIMException("Global Properties are empty");
		}
		else {
			// send to the admin URL from the global properties
			String adminUrl = globalProperties.getString("ADMINURL", "");
			// The timeout defaults to 60 when the setting is missing, and ADMINURL defaults to
			// empty.
			int timeout = globalProperties.getInteger("ADMIN_RESPONSE_TIMEOUT", 60);
			log.debug("register() URL: '{}'", adminUrl);
			PWCClient.transmit(request, response, adminUrl, timeout);
			String result = response.getString("RESULT", null);
			// Only RESULT "ERROR", in any case, counts as a failed registration. Any other RESULT
			// goes on to the header checks.
			if("ERROR".equalsIgnoreCase(result)) {
				throw new ETIMException(response.getString("RESPONSE_TEXT", null));
			}
			else {
				XmlElement header = response.get("HEADER");
				if(null == header) {
					throw new ETIMException("No header in registration packet");
				}
				else {
					String serialNumber = header.getString("SERIAL_NUM", null);
					String deviceKey = header.getString("DEVICEKEY", null);
					// SERIAL_NUM and DEVICEKEY must both be non-empty. The response is then
					// returned as received.
					if(null == serialNumber || 1 > serialNumber.length()
						|| null == deviceKey || 1 > deviceKey.length()) {
						throw new ETIMException("Invalid registration packet");
					}
					log.debug("register() returning valid registration");
					return response;
				}
			}
		}
	}
	
	/**
	 * <code>addAccountData()</code> adds the track data and/or manually entered
	 * account number, expiration month, and expiration year to the transaction
	 * request.
	 * @throws ETIMException if a problem occurs gathering account details
	 */
	private void addAccountData() throws ETIMException {
		String trackData = this.data.getString("TRACK_DATA", null);
		String acctNum = this.data.getString("ACCT_NUM", null);
		String expMonth = this.data.getString("EXP_MONTH", null);
		String expYear = this.data.getString("EXP_YEAR", null);
		// TRACK_DATA wins even when data also holds ACCT_NUM and the expiry fields.
		if(null != trackData) {
			// use track data if it is present
			log.debug("requestPaymentMedia() adding TRACK_DATA to request");
			this.request.putString("TRACK_DATA", trackData);
			
			// cardholder is only present when track data is
			if(this.data.containsKey("CARDHOLDER")) {
				log.debug("requestPaymentMedia() adding CARDHOLDER to request");
				this.request.putString("CARDHOLDER",
					this.data.getString("CARDHOLDER", ""));
			}
			
		}
		else if(null == acctNum || null == expMonth || null == expYear) {
			// make sure a full set of account data is available
			throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER,
				"ACCT_NUM, EXP_YEAR, and EXP_MONTH or TRACK_DATA");
		}
		else {
			// otherwise, use the account num, exp year, and exp month
			log.debug("requestPaymentMedia() adding manually entered account data to request");
			this.request.putString("ACCT_NUM", acctNum);
			this.request.putString("EXP_MONTH", expMonth);
			this.request.putString("EXP_YEAR", expYear);
		}
	}
	
	/**
	 * <code>confirmAmount()</code> validates that the amount should be confirmed
	 * with the customer in a custom command.
	 * @throws ETIMException if an error occurs
	 */
	private void confirmAmount() throws ETIMException {
		log.debug("confirmAmount() validating that amount should be confirmed for transaction");
		if(shouldSkipMediaEntry()) {
			// follow-on transaction
			return;
		}

		// custom commands in the exclusion list
		String command = this.request.getString("COMMAND", "UNKNOWN").toUpperCase();
		// The command is upper-cased for this check only. The media sets elsewhere are matched
		// case-sensitively.
		if(CONFIRM_AMOUNT_EXCLUSION_LIST.contains(command)) {
			log.debug("Skipping amount confirmation for COMMAND {}", command);
			return;
		}

		// Every command outside the exclusion list needs TRANS_AMOUNT at this step.
		String amount = this.request.getString("TRANS_AMOUNT", null);

		if(null == amount) {
			throw new ETIMException("TRANS_AMOUNT is required");
		}
		
		log.debug("confirmAmount() adding TRANS_AMOUNT to device context");
		this.data.putString("TRANS_AMOUNT", amount);
		// Refund-style commands show the amount as negative only when the setting is on, which is
		// off by default.
		if (("CREDIT".equals(command) || "RETURN".equals(command) || "REMOVE_VALUE".equals(command))
			&& this.settings.hasEnabled("SHOWNEGATIVEAMTFORREFUNDTXN", false)) {
			log.debug("confirmAmount() adding SHOWNEGATIVEAMTFORREFUNDTXN to device context");
			this.data.put("SHOWNEGATIVEAMTFORREFUNDTXN", true);
		}
		
		log.debug("confirmAmount() requesting user to confirm amount");
		this.device.performAction(this.data, DeviceAction.ConfirmAmount);
	}
	
	/**
	 * <code>deviceDrivenPayment()</code> uses the [PAYMENT_FLOW] definition
	 * from configuration to produce the payment steps to be executed at the
	 * device on which the current transaction is executing.
	 * @throws ETIMException if an error occurs
	 */
	private void deviceDrivenPayment() throws ETIMException{
		// create payment flow from device perspective
		String flowKeyVal = this.settings.getString
			("PAYMENT_FLOW","PAYMENT_MEDIA,PAYMENT_TYPE,PAYMENT_DETAILS,CONFIRM_AMOUNT,SUBMIT_PAYMENT,CAPTURE_SIGNATURE,UPLOAD_SIGNATURE");

		//if ACCEPT_POS_CREDIT_PAYMENTTYPE is not enabled,
		//then we should ignore the PAYMENT_TYPE sent in by POS as CREDIT
		if(!this.settings.hasEnabled("ACCEPT_POS_CREDIT_PAYMENTTYPE", false) && "CREDIT".equalsIgnoreCase(this.request.getString("PAYMENT_TYPE", null))) {
			// With the request's CREDIT removed, later steps may prompt for a type or take one
			// from a BIN match. PAYMENT_TYPE_REMOVED lets submitPayment() put CREDIT back if
			// nothing else set a type.
			log.info("Removing PAYMENT_TYPE because ACCEPT_POS_CREDIT_PAYMENTTYPE is set to false");
			this.data.put("PAYMENT_TYPE_REMOVED", true);
			this.request.remove("PAYMENT_TYPE");
		}
		// Steps must match PaymentActions names exactly. Enum.valueOf is case-sensitive and does
		// not trim, so "PAYMENT_MEDIA, PAYMENT_TYPE" makes the second step " PAYMENT_TYPE", which
		// is logged and skipped. The cancel check runs before each step, so no step runs after one
		// that leaves RESULT as the cancel value.
		for(String s : flowKeyVal.split(",")) {
			if(this.response != null &&
					Result.CANCEL.toString().equals(this.response.getString("RESULT", ""))) {
				log.info("execute() detected RESULT = CANCELED... finishing workflow");
				break; // always stop if the device returns a cancel
			}
			else {
				try {
					// In the default flow PAYMENT_MEDIA runs before PAYMENT_TYPE, so a BIN match
					// can set PAYMENT_TYPE and skip the prompt. PAYMENT_DETAILS needs the chosen
					// type. The signature steps check RESULT and TROUTD from the processor, so
					// they must follow SUBMIT_PAYMENT.
					log.debug("execute() performing payment action: {}", s);
					// Any IllegalArgumentException raised inside a step also lands in the catch
					// below. It is logged as an unknown step name and the loop goes on to the next
					// step.
					switch(PaymentActions.valueOf(s)) {
						case AGREEMENT:
							// ask the customer to sign an agreement containing details
							this.device.performAction(this.data, DeviceAction.Agreement);
							break;
						case CAPTURE_SIGNATURE:
							signatureCapture();
							break;
						case CONFIRM_AMOUNT:
							confirmAmount();
							break;
						case PAYMENT_DETAILS:
							setTrackData();
							// ask the customer for information such as pin block, zip code, etc.
							requestPaymentDetails();
							break;
						case PAYMENT_MEDIA:
							// ask the customer to enter their payment media if necessary
							requestPaymentMedia();
							break;
						case PAYMENT_TYPE:
							// ask the customer what type of payment they are going to use if necessary
							requestPaymentType();
							break;
						case SUBMIT_PAYMENT:
							// send the payment to the payment processor
							if(null != this.device) {
								this.device.performAction(this.data, DeviceAction.ShowProgress);
							}
							submitPayment(this.request, this.response, this.settings);
							
							break;
						case UPLOAD_SIGNATURE:
							// upload the captured signature for a credit payment
							signatureUpload();
							
							break;
					}
				}
				catch(IllegalArgumentException e) {
					// in case any bogus step strings are present in the flow
					log.warn("execute() {} is an illegal argument for {}... action is ignored", s, "PAYMENT_FLOW");
				}
			}
		}
	}
	
	/**
	 * <code>finish()</code> adds signatures, the masked account number and
	 * receipt data to the response, then resets the device and returns it to
	 * the device manager on a background thread.
	 */
	private void finish() {
		try {
			
			log.trace("finish() starting");
		
		// copy signature and mime type
		if(this.data.containsKey("SIGNATUREDATA")) {
			log.debug("finish() adding signature/mimetype to response");
			this.response.copyElements(this.data, "SIGNATUREDATA");
			this.response.copyElement(this.data, "MIMETYPE", "image/tiff");
			
			// STORE_SIGNATURES defaults to on. A file is written only when the response holds
			// INTRN_SEQ_NUM, which becomes the file name.
			if(this.response.containsKey("INTRN_SEQ_NUM") && this.settings.hasEnabled("STORE_SIGNATURES", true)) {
				
				log.trace("finish() adding signature file location to response");
				try {
					// write bmp data to file if it should be stored to disk
					File sigfiledir = new File("./html/signatures/");
					if (! sigfiledir.exists()){
						log.debug("finish() creating signatures directory");
						if (! sigfiledir.mkdirs()) {
							throw new IOException("unable to create directory or parent of directory: './html/signatures/'");
						}
					}
					String file = this.response.getString("INTRN_SEQ_NUM", null) + ".bmp";
					File sigFile = new File("./html/signatures/" + file);
					// Keeps the file inside the signatures directory: an INTRN_SEQ_NUM such as
					// "../x" resolves outside it and is refused with an IOException.
					if (!sigFile.getCanonicalPath().startsWith(sigfiledir.getCanonicalPath() + File.separator)) {
						throw new IOException("signature file name is outside of './html/signatures/': " + file);
					}
					// Any IOException in this block is printed to stderr, and the response goes
					// out without SIGNATURE_FILE.
					FileOutputStream fileStream = new FileOutputStream(sigFile);
					fileStream.write(DatatypeConverter.parseBase64Binary(data.getString("SIGNATUREDATA", "")));
					fileStream.close();
					
					log.debug("finish() wrote {} to file and added location to response", file);
					this.response.putString("SIGNATURE_FILE", "signatures/" + file);
				}
				catch(IOException e) {
					// it's not a big enough deal to fail the whole transaction
					System.err.println(e);
				}
			}
		}
		
		// mask the account number, keeping the first character and the last four
		String acctNumber = this.data.getString("ACCT_NUM", null);
		if(null != acctNumber) {
			log.debug("finish() adding masked account number to response");
			StringBuilder sb = new StringBuilder(acctNumber.length());
			for(int i = 0; i < acctNumber.length(); ++i) {
				// Keeps index 0 and the last four characters and stars the rest, e.g.
				// "4111111111111111" (16 chars) becomes "4***********1111". A number of five or
				// fewer characters comes back unmasked.
				sb.append(0 == i || 4 >= acctNumber.length() - i ? acctNumber.charAt(i) : '*');
			}
			acctNumber = sb.toString();
			this.response.putString("ACCT_NUM", acctNumber);
		}
		
		// added only if available, so it's safe to copy
		log.debug("finish() adding PRESENT_FLAG, ENTRY_MODE, and CARDHOLDER as applicable");
		this.response.copyElements(this.request, "PRESENT_FLAG", "ENTRY_MODE", "CARDHOLDER");
		
		// build receipt data
		if(0 < this.response.size()) {
			log.debug("finish() adding receipt data to response");
			this.response.putString("RECEIPT_DATA", ReceiptManager.sharedInstance().getReceiptData(this.response, null));
		}
		
			log.debug("finish() adding actual result to device context");
			// "See Cashier" is used when the response has no RESULT, and ShowResult on the reset
			// thread displays this value.
			this.data.copyElement(this.response, "RESULT",
				"See Cashier");
		}
		finally {
			if (null != this.device){
				final Device device = this.device;
				// The reset task gets a new PropertyMap built from this.data rather than this.data
				// itself, because the next call() clears this.data under the lock while the task
				// may still be running.
				final PropertyMap data = new PropertyMap(this.data);
				// Clearing the field before the hand-off means the next call() finds no device and
				// asks DeviceManager.release() again. The task below works only on its own final
				// references.
				this.device = null; // handed back to the DeviceManager below
				final String newThreadName = "RESET->"+device.getID();
				log.debug("finish() executing device reset on thread: {}", newThreadName);
				PaymentTransaction.threadPool.execute(new Runnable() {
					@Override
					public void run() {
						// The cached pool reuses its threads, so the original name is put back in
						// the finally below.
						String currentThreadName = Thread.currentThread().getName(); // grab existing thread name
						Thread.currentThread().setName(newThreadName);
						try {
							log.debug("reset() displaying RESULT to customer");
							device.performAction(data, DeviceAction.ShowResult);
							
							log.debug("reset() displaying INIT_FORM to customer");
							device.performAction(data, DeviceAction.ShowInitial);
						}
						catch(ETIMException e) {
							log.error(e.getMessage());
						}
						finally {
							try {
								log.debug("finish() disconnecting");
								device.disconnect();
							}
							catch(ETIMException e) {
								log.error(e.getMessage());
							}
							finally {
								// return the device to the manager
								log.trace("finish() passing device back to DeviceManager");
								// This sits in the innermost finally so the device goes back to
								// DeviceManager even when ShowResult, ShowInitial or disconnect()
								// throws.
								DeviceManager.accept(device);
								log.trace("finish() putting executor thread back in pool");
								Thread.currentThread().setName(currentThreadName); // set thread to its original name
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Checks if the transaction is a manual entry transaction.
	 * @return true if the transaction is manual entry, false if not
	 */
	private boolean isManualEntry() {
		log.trace("isManualEntry() validating if transaction is manual entry");
		// Any one of these counts: ETIM_MODIFIER MANUAL_ENTER, MANUAL_ENTRY enabled, or all of
		// ACCT_NUM, EXP_MONTH and EXP_YEAR in the request.
		String entryMode = this.request.getString("ETIM_MODIFIER", null);
		return "MANUAL_ENTER".equalsIgnoreCase(entryMode)
			|| this.request.hasEnabled("MANUAL_ENTRY", false)
			|| (this.request.containsKey("ACCT_NUM") && this.request.containsKey("EXP_MONTH")
				&& this.request.containsKey("EXP_YEAR"));
	}
	
	/**
	 * <code>setTrackData()</code> determines if TRACK I or II should be set 
	 * to the TRACK_DATA field in the tranaction request depending on the 
	 * PAYMENT_TYPE & TRACK_DATA_ORDER_PREF settings.
	 * For DEBIT, only TRACK II is needed as TRACK I does not have full PAN.
	 * @throws ETIMException if a problem occurs gathering account details
	 */
	private void setTrackData() throws ETIMException {

		// An absent PAYMENT_TYPE counts as CREDIT here. "DEBIT" and "GIFT" must match exactly in
		// case.
		String paymentType = this.request.getString("PAYMENT_TYPE", "CREDIT");

		String trackI = this.data.getString("TRACK_I", null);
		String trackII = this.data.getString("TRACK_II", null);


		if("DEBIT".equals(paymentType)) {
			// set TRACK II only for debit as Track 1 usually does not have
			// full PAN
			if(null == trackII)
				throw new ETIMException("TRACK_II is required for DEBIT");

			log.debug("setting TRACK_II to TRACK_DATA field");
			this.request.putString("TRACK_DATA", trackII);
			return;
		}

		// For non-DEBIT types with neither track, any TRACK_DATA already in the request is left as
		// it is.
		if(null == trackI && null == trackII) {
			// if TRACK I and TRACK II is not present, the request could have
			// TRACK_DATA, return in such cases.
			log.info("TRACK I and TRACK II are not present.. skipping setTrackData()");
			return;
		}

		// default to TWO_ONE and check for each payment type
		TrackOrder trackOrder = TrackOrder.TWO_ONE;
		String giftTrackOrder = this.settings.getString("TRACK_DATA_ORDER_PREF_GIFT", "2-1");
		String creditTrackOrder = this.settings.getString("TRACK_DATA_ORDER_PREF_CREDIT", "1-2");

		String order = "GIFT".equals(paymentType) ? giftTrackOrder : creditTrackOrder;
		// A preference string that matches no TrackOrder name leaves the TWO_ONE default.
		for(TrackOrder to : TrackOrder.values()) {
			if(order.equalsIgnoreCase(to.toString())) {
				trackOrder = to;
				break;
			}
		}

		String value = null;

		if(TrackOrder.TWO_ONE == trackOrder) {
			// order is track II-I
			value = null != trackII ? trackII : trackI;
		} else {
			// order is track I-II
			value = null != trackI ? trackI : trackII;
		}

		if (null != value) {
			// Only the log text depends on this comparison.
			log.debug("setting TRACK " + ((null != trackI && trackI.hashCode() == value.hashCode()) ? "I" : "II")
					+ " to " + "TRACK_DATA" + " field");
			this.request.putString("TRACK_DATA", value);
		}
	}

	/**
	 * <code>performCashback()</code> asks the customer whether to take cashback
	 * and, if so, collects the amount by pre-configured or cardholder entry.
	 * A canceled amount entry asks again.
	 * @throws ETIMException if an error occurs
	 */
	private void performCashback() throws ETIMException {
		// ConfirmCashback decides whether CASHBACK_TRANSACTION is set in data. If the customer
		// declines, the method ends here with no cashback.
		this.device.performAction(this.data, DeviceAction.ConfirmCashback);
		
		if(this.data.hasEnabled("CASHBACK_TRANSACTION", false)) {
			
			// Removed before prompting so that a repeated question, after a canceled amount, is
			// not answered by the old flag.
			this.data.removeElements("CASHBACK_TRANSACTION");
			
			String paymentType = this.data.getString("PAYMENT_TYPE", null);
			AccountSettings.Cashback cashbackEntry = AccountSettings.Cashback.UNKNOWN;
			if(null != paymentType && !paymentType.isEmpty()) {
				try {
					// The key is PAYMENT_TYPE plus the suffix, e.g. "DEBITCASHBACKENTRYMODE". A
					// missing or unmatched value leaves UNKNOWN, which fails the transaction as a
					// configuration error.
					cashbackEntry = AccountSettings.Cashback.valueOf
						(this.settings.getString(paymentType + "CASHBACKENTRYMODE", ""));
				}
				catch(IllegalArgumentException e) {
					log.warn("Unable to determine which cashback mode, setting CashBack to UNKNOWN");
				}
			}
			
			try {
				switch(cashbackEntry) {
					case CARDHOLDER:
						// cashback should be entered on the pinpad
						this.device.performAction(this.data, DeviceAction.CashbackCardholder);
						break;
					case PRE_CONFIGURED:
						// cashback should be preconfigured 
						this.device.performAction(this.data, DeviceAction.CashbackPreConfig);
						break;
					case UNKNOWN:
					default:
						throw new ETIMException(ResultCode.DEVICE_CONFIGURATION,
							paymentType + "CASHBACKENTRYMODE is UNKNOWN");
				}
			}
			catch(ETIMException e) {
				// Canceling the amount entry starts over with the cashback question. There is no
				// retry limit, so the loop ends only when the customer declines, enters an amount,
				// or another error occurs.
				if(e.resultCode == ResultCode.CANCELATION) {
					// ask again whether the customer wants cashback
					performCashback();
					return;
				}
				throw e;
			}
		}
	}
	
	/**
	 * <code>requestPaymentDetails()</code> executes the commands at the device
	 * to get the required payment details, including things like the pin, 
	 * zip code, ebt type, etc.
	 * @throws ETIMException if an error occurs
	 */
	private void requestPaymentDetails() throws ETIMException {
		log.debug("requestPaymentDetails() determining actions for PAYMENT_TYPE/COMMAND combination");

		if(shouldSkipMediaEntry()) {
			return; // follow-on transaction: don't require details again
		}
		String paymentType = this.request.getString("PAYMENT_TYPE", null);
		String command = this.request.getString("COMMAND", null);
	
		// manually entered credit may prompt the customer for the zip code
		if("CREDIT".equalsIgnoreCase(paymentType)
			&& isManualEntry() && MEDIA_CREDIT_COMMANDS.contains(command)) {
			
			if(this.settings.hasEnabled("ALLOWZIPCODEPROMPT", true)
				&& !this.request.containsKey("CUSTOMER_ZIP")) {
				log.debug("requestPaymentDetails() asking customer to enter CUSTOMER_ZIP");
				this.device.performAction(this.data, DeviceAction.PostalCode);
				this.request.copyElements(this.data, "CUSTOMER_ZIP");
			}
		}
		else if("DEBIT".equalsIgnoreCase(paymentType) && MEDIA_DEBIT_COMMANDS.contains(command)) {

			try {
				// if no ksn/pinblock is present, ask the customer
				if(!this.request.containsKey("PIN_BLOCK") || !this.request.containsKey("KEY_SERIAL_NUMBER")) {
					log.debug("requestPaymentDetails() asking customer for DEBIT PIN");
					this.device.performAction(this.data, DeviceAction.PIN);
					this.request.copyElements(this.data, "PIN_BLOCK", "KEY_SERIAL_NUMBER");
				}
			}
			catch(ETIMException e) {
				if(ResultCode.CANCELATION == e.resultCode) {
					
					// Only a DEBIT type picked by BIN lookup gets a second chance: the customer
					// chooses CREDIT or DEBIT and details are requested again. A cancel on a DEBIT
					// chosen any other way fails the transaction.
					if(this.data.hasEnabled("BIN_MATCH", false)) {
						// DEBIT was chosen by bin lookup, so let the customer choose the payment type
						this.request.removeElements("PAYMENT_TYPE");
						// Four slots, matching the list format requestPaymentType() expects.
						this.request.putString("PAYMENT_TYPES", "CREDIT,DEBIT,,");
						// go back to payment type selection with the new set of available payment types
						requestPaymentType();
						
						// retry requesting payment details with the changed payment type
						requestPaymentDetails();
						return;
					}
				}
				throw e;
			}
				
			if(this.settings.hasEnabled("ALLOWDEBITCASHBACK", false) && "SALE".equals(command)) {
				log.debug("requestPaymentDetails() asking customer to enter cashback information");
				this.data.copyElements(this.request, "PAYMENT_TYPE", "TRANS_AMOUNT");
				performCashback();
				// TRANS_AMOUNT comes back from data together with CASHBACK_AMNT, so the value the
				// cashback steps leave in data replaces the request's amount.
				this.request.copyElements(this.data, "CASHBACK_AMNT", "TRANS_AMOUNT");
			}
		}
		else if("EBT".equalsIgnoreCase(paymentType) && MEDIA_EBT_COMMANDS.contains(command)) {
			// get ksn/pinblock if not already in request
			if(!this.request.containsKey("PIN_BLOCK") || !this.request.containsKey("KEY_SERIAL_NUMBER")) {
				log.debug("requestPaymentDetails() asking customer for EBT PIN");
				this.device.performAction(this.data, DeviceAction.PIN);
				this.request.copyElements(this.data, "PIN_BLOCK", "KEY_SERIAL_NUMBER");
			}
			
			// get ebt type if not already in request
			if(!this.request.containsKey("EBT_TYPE")) {
				// EBT-POST-AUTH can only be Food stamp type 
				if("POST_AUTH".equals(command)) {
					log.debug("requestPaymentDetails() EBT-POST_AUTH can only be FOOD_STAMP, setting EBT_TYPE to FOOD_STAMP");
					// POST_AUTH gets no prompt; the type is fixed to FOOD_STAMP.
					this.data.putString("EBT_TYPE", "FOOD_STAMP");
				} else {
					log.debug("requestPaymentDetails() asking customer for EBT_TYPE");
					this.device.performAction(this.data, DeviceAction.EBTType);
				}
				this.request.copyElements(this.data, "EBT_TYPE");
			}
			
			// get ebt cashback if requested and the EBT_TYPE is cash benefits
			if(this.settings.hasEnabled("ALLOWEBTCASHBACK", false) &&
			   "CASH_BENEFITS".equalsIgnoreCase(this.data.getString("EBT_TYPE", "FOOD_STAMP"))
			   && "SALE".equals(command)) {
				log.debug("requestPaymentDetails() asking customer to enter cashback information");
				this.data.copyElements(this.request, "PAYMENT_TYPE", "TRANS_AMOUNT");
				performCashback();
				this.request.copyElements(this.data, "CASHBACK_AMNT", "TRANS_AMOUNT");
			}
		}
		else if("PAYPAL".equalsIgnoreCase(paymentType) && MEDIA_PAYPAL_COMMANDS.contains(command)) {
			if(!this.request.containsKey("PIN_BLOCK")) { // no pin block yet
				log.debug("requestPaymentDetails() asking customer to enter CUSTOMER_PHONE/PAYPAL PIN");
				this.device.performAction(this.data, DeviceAction.PayPal);
				this.request.copyElements(this.data, "PIN_BLOCK", "CUSTOMER_PHONE");
			}
		}
	}
	
	/**
	 * <code>requestPaymentMedia()</code> executes the commands at the device
	 * to get the payment medium (e.g., card/track data, gift account number, 
	 * etc.).
	 * @throws ETIMException if an error occurs
	 */
	private void requestPaymentMedia() throws ETIMException {
		log.debug("requestPaymentMedia() determining actions for PAYMENT_TYPE/COMMAND/isManualEntry? combination");
		
		if(shouldSkipMediaEntry()) {
			// follow-on transaction: no media needed
			return;
		}
		
		String paymentType = this.request.getString("PAYMENT_TYPE", null);
		String command = this.request.getString("COMMAND", null);
		// Computed once from the request. Prompts later in this method do not change it.
		boolean isManualEntry = isManualEntry();

		// validate manual entry if we have a transaction that might prompt for it
		if(isManualEntry && !this.settings.hasEnabled("ALLOW_MANUAL_DATA_ENTRY", false)) {
			throw new ETIMException("Manual Entry not allowed");
		}
		
		log.debug("requestPaymentMedia() transaction is{} a manual entry transaction", isManualEntry ? "" : " NOT");
		// paymentType is read once. A BIN match below that sets PAYMENT_TYPE in the request does
		// not route this call into the DEBIT, EBT, PAYPAL or GIFT branches, which form a separate
		// if chain.
		if(null == paymentType || "CREDIT".equalsIgnoreCase(paymentType)) {
			
			// validate that transaction needs media
			if(!MEDIA_CREDIT_COMMANDS.contains(command)) {
				log.info(command + " does not need media.  Skipping device");
			}
			else if(this.request.containsKey("TRACK_DATA") // track data or...
				|| this.request.containsKey("REF_TROUTD") // a ref troutd or...
				|| (this.request.containsKey("ACCT_NUM") && this.request.containsKey("EXP_MONTH") // a full acctNum/expDt
					&& this.request.containsKey("EXP_YEAR"))) {
				log.info("All required data available.  Skipping device");
			}
			else {
				if(isManualEntry) {
					// if request is manual entry and manual entry is allowed, just do it
					log.debug("requestPaymentMedia() asking customer to manually enter card information");
					this.device.performAction(this.data, DeviceAction.ManualCardEntryVsp);
				}
				else {
					try {
						// swipe card
						log.debug("requestPaymentMedia() asking customer to swipe card");
						this.device.performAction(this.data, DeviceAction.TrackData);
					}
					catch(ETIMException e) {
						log.error("requestPaymentMedia() swipe card failed");
						
						// re-throw exception if customer wants to cancel
						if(ResultCode.CANCELATION == e.resultCode) {
							// A cancel ends the transaction. Any other swipe failure falls back to
							// manual entry.
							throw e;
						}
						
						// fall back to manual entry
						log.debug("requestPaymentMedia() asking customer to manually enter card information");
						this.device.performAction(this.data, DeviceAction.ManualCardEntryVsp);
					}
				}
				
				String trackData = this.data.getString("TRACK_DATA", null);
				String acctNum = this.data.getString("ACCT_NUM", null);
				String expMonth = this.data.getString("EXP_MONTH", null);
				String expYear = this.data.getString("EXP_YEAR", null);
				
				if(null != trackData) {
					// use track data if it is present
					log.debug("requestPaymentMedia() adding TRACK_DATA to request");
					this.request.putString("TRACK_DATA", trackData);
					
					// cardholder is only present when track data is
					if(this.data.containsKey("CARDHOLDER")) {
						log.debug("requestPaymentMedia() adding CARDHOLDER to request");
						this.request.putString("CARDHOLDER",
							this.data.getString("CARDHOLDER", ""));
					}
					
					// local card table bin lookup to find out the card's payment type
					CardRow row = BinManager.lookup(acctNum);
					// determine if this is a card from local table
					if(null != row) {
						String cardType = row.getCardType();
						
						if(null == cardType) {
							log.debug("requestPaymentMedia() {} card type not found in CardTable.xml... skipping", "binLookup(): ");
						}
						else {
							log.debug("requestPaymentMedia() Found match for {} in CardTable.xml... {}", "binLookup(): ", row);
							// Both "DB" and "DEBIT" from the card table select DEBIT. BIN_MATCH
							// lets a later PIN cancel fall back to a payment-type choice.
							if("DB".equalsIgnoreCase(cardType) || "DEBIT".equalsIgnoreCase(cardType)) {
								this.request.putString("PAYMENT_TYPE", "DEBIT");
								this.data.put("BIN_MATCH", true);
								if(!this.data.containsKey("TRACK_II")) {
									throw new ETIMException(
										ResultCode.MISSING_REQUIRED_PARAMETER, "TRACK_II");
								}

								// for debit, set TRACK II into TRACK_DATA field
								this.data.putString("TRACK_DATA", this.data.getString("TRACK_II", ""));
								// For debit, TRACK_II replaces the track data already copied into
								// the request above.
								this.request.copyElements(this.data, "TRACK_DATA");
								log.info("requestPaymentMedia() {} changed to {}", "PAYMENT_TYPE", "DEBIT");
							}
							else if("EBT".equalsIgnoreCase(cardType)) {
								this.request.putString("PAYMENT_TYPE", "EBT");
								this.data.put("BIN_MATCH", true);
								log.info("requestPaymentMedia() {} changed to {}", "PAYMENT_TYPE", "EBT");
							}
							else if("GIFT".equalsIgnoreCase(cardType)) {
								this.request.putString("PAYMENT_TYPE", "GIFT");
								this.data.put("BIN_MATCH", true);
								log.info("requestPaymentMedia() {} changed to {}", "PAYMENT_TYPE", "GIFT");
							}
							else if("PAYPAL".equalsIgnoreCase(cardType)) {
								this.request.putString("PAYMENT_TYPE", "PAYPAL");
								this.data.put("BIN_MATCH", true);
								log.info("requestPaymentMedia() {} changed to {}", "PAYMENT_TYPE", "PAYPAL");
							}
							else {
								log.info("requestPaymentMedia() {} not changed", "PAYMENT_TYPE");
							}
						}
					}
				}
				else if(null != acctNum && null != expMonth && null != expYear) {
					// otherwise, use the account num, exp year, and exp month
					log.debug("requestPaymentMedia() adding manually entered account data to request");
					this.request.putString("ACCT_NUM", acctNum);
					this.request.putString("EXP_MONTH", expMonth);
					this.request.putString("EXP_YEAR", expYear);
				}
				else {
					// make sure a full set of account data is available
					throw new ETIMException(ResultCode.MISSING_REQUIRED_PARAMETER,
						"ACCT_NUM, EXP_YEAR, and EXP_MONTH or TRACK_DATA");
				}
			}
		}
		if("DEBIT".equalsIgnoreCase(paymentType)) {
			
			// Checked before the command test, so a manual DEBIT fails even for commands that need
			// no media.
			if(isManualEntry) {
				// debit doesn't allow manual entry because it's on a track
				throw new ETIMException("Manual Entry not allowed for " + paymentType);
			}
			
			// validate that transaction needs media
			if(!MEDIA_DEBIT_COMMANDS.contains(command)) {
				log.info("requestPaymentMedia() {} does not need media.  Skipping device", command);
			}
			else {
				// swipe card
				log.debug("requestPaymentMedia() asking customer to swipe card");
				this.device.performAction(this.data, DeviceAction.TrackData);
				log.debug("requestPaymentMedia() adding TRACK_DATA to request");
				this.request.putString("TRACK_DATA", this.data.getString("TRACK_DATA", ""));

				// cardholder is only present when track data is
				if(this.data.containsKey("CARDHOLDER")) {
					log.debug("requestPaymentMedia() adding CARDHOLDER to request");
					this.request.putString("CARDHOLDER",
						this.data.getString("CARDHOLDER", ""));
				}
			}
		}
		else if("EBT".equalsIgnoreCase(paymentType)) {
			// validate that transaction needs media
			if(!MEDIA_EBT_COMMANDS.contains(command)) {
				log.info(command + " does not need media.  Skipping device");
			}
			else {
				if(isManualEntry) {
					log.debug("requestPaymentMedia() asking customer to manually enter card information");
					this.device.performAction(this.data, DeviceAction.ManualCardEntryVsp);
				}
				else {
					try {
						// swipe card
						log.debug("requestPaymentMedia() asking customer to swipe card");
						// put the paymentType into our local data collection for the device
						this.data.put("PAYMENT_TYPE", "EBT");
						
						this.device.performAction(this.data, DeviceAction.TrackData);
						
						// cardholder is only present when track data is
						if(this.data.containsKey("CARDHOLDER")) {
							log.debug("requestPaymentMedia() adding CARDHOLDER to request");
							this.request.putString("CARDHOLDER",
								this.data.getString("CARDHOLDER", ""));
						}
					}
					catch(ETIMException e) {
						log.error("requestPaymentMedia() swipe card failed");
						
						// re-throw exception if customer wants to cancel
						if(ResultCode.CANCELATION == e.resultCode) {
							throw e;
						}
						
						// fall back to manual entry
						log.debug("requestPaymentMedia() asking customer to manually enter card information");
						this.device.performAction(this.data, DeviceAction.ManualCardEntryVsp);				
					}
				}
				// add account data (or cancel if account data is not provided)
				addAccountData();
			}
		}
		else if("PAYPAL".equalsIgnoreCase(paymentType)) {
			// validate that transaction needs media
			if(!MEDIA_PAYPAL_COMMANDS.contains(command)) {
				log.info(command + " does not need media.  Skipping device");
			}
			else if(this.request.containsKey("TROUTD") || this.request.containsKey("CTROUTD")) {
				// troutd only for follow-on transactions
				log.info("Follow-on transaction.  Skipping media entry");
			}
			else if(!isManualEntry) {
				// Only a cancel is passed on. Other swipe errors leave the request without new
				// track data, and a manual PAYPAL entry prompts for nothing here.
				try {
					log.debug("requestPaymentMedia() asking customer to swipe card");
					this.device.performAction(this.data, DeviceAction.TrackData);
				
					log.debug("requestPaymentMedia() adding TRACK_DATA to request");
					this.request.putString("TRACK_DATA", this.data.getString("TRACK_DATA", null));
						
					// cardholder is only present when track data is
					if(this.data.containsKey("CARDHOLDER")) {
						log.debug("requestPaymentMedia() adding CARDHOLDER to request");
						this.request.putString("CARDHOLDER",
							this.data.getString("CARDHOLDER", ""));
					}
				}
				catch(ETIMException e) {
					if(ResultCode.CANCELATION == e.resultCode) {
						throw e;
					}
				}
			}
		}
		else if("GIFT".equalsIgnoreCase(paymentType)) {
			if(!MEDIA_GIFT_COMMANDS.contains(command)) {
				log.info("requestPaymentMedia() {} does not need media.  Skipping device", command);
			}
			else if(this.request.containsKey("TRACK_DATA") // track data or...
				|| this.request.containsKey("REF_TROUTD") // a refTroutd or...
				|| this.request.containsKey("TROUTD") // a troutd or...
				|| this.request.containsKey("CTROUTD") // a ctroutd or...
				|| (this.request.containsKey("ACCT_NUM") && this.request.containsKey("EXP_MONTH") // a full acctNum/expDt
					&& this.request.containsKey("EXP_YEAR"))) { 
				log.info("requestPaymentMedia() All required data available.  Skipping device");
			}
			else {
				if(isManualEntry) {
					// if request is manual entry and manual entry is allowed, just do it
					log.debug("requestPaymentMedia() asking customer to manually enter card information");
					this.device.performAction(this.data, DeviceAction.ManualCardEntry);
				}
				else {
					try {
						// swipe card
						log.debug("requestPaymentMedia() asking customer to swipe card");
						// put the paymentType into our local data collection
						this.data.copyElements(this.request, "PAYMENT_TYPE");
						this.device.performAction(this.data, DeviceAction.TrackData);
					}
					catch(ETIMException e) {
						log.error("requestPaymentMedia() swipe card failed");
						
						// re-throw exception if customer wants to cancel
						if(ResultCode.CANCELATION == e.resultCode) {
							throw e;
						}
						// fall back to manual entry
						log.debug("requestPaymentMedia() asking customer to manually enter card information");
						this.device.performAction(this.data, DeviceAction.ManualCardEntry);
					}
				}
				
				addAccountData();
			}
		}
		// PRIVATE LABEL PROCESSING
		else if("PRIV_LBL".equalsIgnoreCase(paymentType)) {

			// validate that transaction needs media
			if(!MEDIA_PRIVATE_COMMANDS.contains(command)) {
				log.info("requestPaymentMedia() {} does not need media.  Skipping device", command);
			}
			else if(this.request.containsKey("TRACK_DATA") // track data or...
					|| this.request.containsKey("REF_TROUTD") // a refTroutd or...
					|| this.request.containsKey("TROUTD") && !"CREDIT".equalsIgnoreCase(command) // a troutd (not CREDIT) or...
					|| this.request.containsKey("CTROUTD") && !"CREDIT".equalsIgnoreCase(command) // a ctroutd (not CREDIT) or...
					|| (this.request.containsKey("ACCT_NUM") && this.request.containsKey("EXP_MONTH") // a full acctNum/expDt
							&& this.request.containsKey("EXP_YEAR"))) { 
				// && binds tighter than ||, so TROUTD or CTROUTD counts only when COMMAND is not
				// CREDIT.
				log.info("requestPaymentMedia() All required data available.  Skipping device");
			}
			else {
				// CREDIT does not support FOLLOW-ON CAPTURED transactions
				if( (this.request.containsKey("CTROUTD")||this.request.containsKey("TROUTD")) && command.equals("CREDIT")) {
					// COMMAND is non-null here because the set check above rejects null.
					log.debug("requestPaymentMedia() removing PRIVATE LABEL CREDIT unsupported field CTROUTD or TROUTD");
					this.request.removeElements("CTROUTD","TROUTD");
				}
				if(isManualEntry) {
					// if request is manual entry and manual entry is allowed, just do it
					log.debug("requestPaymentMedia() asking customer to manually enter card information");
					this.device.performAction(this.data, DeviceAction.ManualCardEntry);
				}
				else {
					try {
						// swipe card
						log.debug("requestPaymentMedia() asking customer to swipe card");
						// put the paymentType into our local data collection
						this.data.copyElements(this.request, "PAYMENT_TYPE");
						this.device.performAction(this.data, DeviceAction.TrackData);
					}
					catch(ETIMException e) {
						log.error("requestPaymentMedia() swipe card failed");

						// re-throw exception if customer wants to cancel
						if(ResultCode.CANCELATION == e.resultCode) {
							throw e;
						}
						// fall back to manual entry
						log.debug("requestPaymentMedia() asking customer to manually enter card information");
						this.device.performAction(this.data, DeviceAction.ManualCardEntry);
					}
				}

				addAccountData();
			}
		}
		
		// remove the manual entry key if track data exists
		if(this.request.containsKey("TRACK_DATA")) {
			// After this, a later isManualEntry() no longer matches on ETIM_MODIFIER.
			this.request.removeElements("ETIM_MODIFIER");
		}

		// PRESENT_FLAG and ENTRY_MODE fall back to the UNKNOWN values when the device left none in
		// data.
		this.request.copyElement(this.data, "PRESENT_FLAG", String.valueOf(PresentFlag.UNKNOWN.value));
		this.request.copyElement(this.data, "ENTRY_MODE", PresentFlag.UNKNOWN.entryMode);
		
		// Reads the device's own settings, which execute() filled with the merged settings.
		if(this.device.getSettings().hasEnabled("VSP_ENABLED", false)) {
			this.request.copyElements(this.data,"VSP_SERIALNUM");
		}
	}
	
	/**
	 * <code>requestPaymentType()</code> executes the data entry at the device
	 * to get a type of payment (i.e., Credit, Debit, EBT, Gift) if necessary.
	 * @throws ETIMException if an error occurs
	 */
	private void requestPaymentType() throws ETIMException {
		log.debug("requestPaymentType() determining if customer can be prompted for PAYMENT_TYPE");
		
		if(shouldSkipMediaEntry()) {
			return; // follow-on transaction
		}
		
		log.debug("requestPaymentType() validating that transaction is not manually entered");
		boolean isManualEntry = isManualEntry();
		if(isManualEntry && !this.settings.hasEnabled("ALLOW_MANUAL_DATA_ENTRY", false)) {
			throw new ETIMException("Manual Entry not allowed");
		}
		
		// A type already in the request, whether from the POS or a BIN match, is never asked
		// again.
		if(null != this.request.getString("PAYMENT_TYPE", null)) {
			// no payment type required if already in request
			log.debug("requestPaymentType() PAYMENT_TYPE already in request. Skipping...");
			return;
		}
		else {
			String command = this.request.getString("COMMAND", null);
			// A command found in no media set never prompts for a type.
			if(!PAYMENT_TYPE_COMMANDS.contains(command)) {
				log.debug("requestPaymentType() PAYMENT_TYPE not required for command: {}. Skipping...", command);
				return;
			}
		}

		String command = this.request.getString("COMMAND", null);
		
		// create payments types from the request or global configuration
		String paymentTypes = this.request.getString("PAYMENT_TYPES", null);
		if(null == paymentTypes) {
			// if payment types is not in the request, get from config
			paymentTypes = this.settings.getString( "PAYMENT_TYPES", "CREDIT,,,");
		}
		
		// remove options that are invalid for this command
		if(isManualEntry || !MEDIA_DEBIT_COMMANDS.contains(command)) {
			// debit does not go from the pinpad if it's manual entry
			log.debug("requestPaymentType() removing DEBIT from PAYMENT_TYPES");
			// PAYMENT_TYPES is a comma list whose slots stay in place when a type is dropped:
			// "CREDIT,DEBIT,EBT,GIFT" for a manual SALE becomes "CREDIT,,,GIFT". Only a four-slot
			// list can match the empty test below.
			paymentTypes = paymentTypes.replace("DEBIT", "");
		}
		if(isManualEntry || !MEDIA_EBT_COMMANDS.contains(command)) {
			// EBT does not go from the pinpad if it's manual entry
			log.debug("requestPaymentType() removing EBT from PAYMENT_TYPES");
			paymentTypes = paymentTypes.replace("EBT", "");
		}
		if(!MEDIA_GIFT_COMMANDS.contains(command)) {
			log.debug("requestPaymentType() removing GIFT from PAYMENT_TYPES");
			paymentTypes = paymentTypes.replace("GIFT", "");
		}
		if(!MEDIA_PAYPAL_COMMANDS.contains(command)) {
			paymentTypes = paymentTypes.replace("PAYPAL", "");
		}
		
		// prompt only if any payment type is left
		if(paymentTypes.replace(" ", "").equals(",,,")) {
			// if we don't come up with any customer-selectable
			// payment types, default to credit as the type
			log.debug("requestPaymentType() no PAYMENT_TYPES... setting to CREDIT");
			// Reached when every slot was emptied, e.g. "PAYPAL,,," for a SALE becomes ",,," once
			// PAYPAL is removed. With nothing to choose, CREDIT is set without asking. Spaces are
			// ignored in that test, so " , , , " also counts as empty.
			this.request.putString("PAYMENT_TYPE", "CREDIT");
		}
		else {
			// set the new value back to our context
			this.data.putString("PAYMENT_TYPES", paymentTypes);
			
			// ask the customer for the payment type
			log.debug("requestPaymentType() asking customer to specify PAYMENT_TYPE");
			this.device.performAction(this.data, DeviceAction.PaymentType);
			
			// write the payment type to the request
			String paymentType = this.data.getString("PAYMENT_TYPE", "CREDIT");
			log.info("requestPaymentType() PAYMENT_TYPE set to {}", paymentType);
			this.request.putString("PAYMENT_TYPE", paymentType);
		}
	}
	
	/**
	 * <code>shouldSkipMediaEntry()</code> determines if the media entry portion
	 * of the transaction should be skipped. This is necessary for follow-on
	 * transactions that used a swiped payment media at the device in a request
	 * to the terminal (so the customer doesn't have to swipe a card twice, once
	 * at the terminal and again at the device).
	 * @return true if media entry should be skipped, false if not
	 */
	private boolean shouldSkipMediaEntry(){
		// Example: a DEBIT RETURN with REF_TROUTD still asks for a swipe, while a DEBIT SALE with
		// TROUTD skips media entry. PAYMENT_TYPE and COMMAND are compared case-sensitively here.
		boolean skipMediaEntry = this.request.containsKey("TROUTD")
			|| this.request.containsKey("CTROUTD")
			|| this.request.containsKey("REF_TROUTD");
		
		if(skipMediaEntry) {
			// some debit-specific transactions require that a card is swiped again
			String paymentType = this.request.getString("PAYMENT_TYPE", null);
			String command = this.request.getString("COMMAND", null);

			if(paymentType != null) {
				if("DEBIT".equals(paymentType)) {
					skipMediaEntry = !"VOID".equals(command)
						&& !"RETURN".equals(command)
						&& !"CREDIT".equals(command);
				} else if ("PRIV_LBL".equals(paymentType)) {
					// Private-label CREDIT always goes through media entry, and
					// requestPaymentMedia() drops its TROUTD and CTROUTD before prompting.
					skipMediaEntry = !"CREDIT".equals(command);
				}
			}
		}

		return skipMediaEntry;
	}
	
	/**
	 * <code>signatureCapture()</code> uses the device to capture a signature if it is
	 * available and desired according to settings.
	 * @throws ETIMException if an error occurs
	 */
	private void signatureCapture() throws ETIMException {
		log.trace("captureSignature() determining if device can perform signature capture");
		// Settings here include the device's own settings merged in execute(), so a device without
		// SIGNATURE_CAPABLE skips capture.
		if(!this.settings.hasEnabled("SIGNATURE_CAPABLE", false)) {
			return; // no device or device not capable of capturing signatures
		}
		
		if(!this.settings.hasEnabled("ALLOWSIGNATURECAPTURE", true)) {
			return; // account is not set up to allow signature
		}
		
		log.trace("captureSignature() validating that PAYMENT_TYPE is CREDIT");
		String paymentType = this.request.getString("PAYMENT_TYPE", null);
		if(!"CREDIT".equalsIgnoreCase(paymentType)) {
			return; // we only do signatures for credit
		}
		
		log.trace("captureSignature() validating if signature is applicable to transaction");
		// look at response data to determine if we were approved and have a correlation ID
			
		if(!this.response.isEmpty()) {
			// With an empty response, as when capture comes before SUBMIT_PAYMENT in PAYMENT_FLOW,
			// the signature is requested without this approval check.
			log.debug("captureSignature() checking RESULT_CODE and INTRN_SEQ_NUM");
			String resultCode = this.response.getString("RESULT", null);
			String correlationID = this.response.getString("TROUTD", null);
			if(null == correlationID || (!"CAPTURED".equals(resultCode)
				&& !"APPROVED".equals(resultCode))) {
				return; // unless the transaction was (captured) approved, don't get a signature
			}
		}
	
		try {
			log.debug("captureSignature() requesting signature from device");
			this.device.performAction(this.data, DeviceAction.Signature);
		}
		catch(ETIMException e) {
			// There are three outcomes. An unsupported device skips silently, a cancel after an
			// approved transaction is handled below, and anything else fails the transaction.
			if(e.resultCode == ResultCode.UNSUPPORTED_COMMAND) {
				// if the device doesn't support signature capture, just go about your business
				log.info("Device does not support signature capture, skipping...");
			}
			else if(e.resultCode.result == Result.CANCEL && !this.response.isEmpty() && this.response.containsKey("TROUTD")) {
				// the customer canceled the signature after the transaction was processed
				if(this.settings.hasEnabled("VOIDTXNONSIGNATURECANCEL", false)) {
					// The VOID goes through submitPayment() with the same settings and URL
					// fallback, and uses the approved transaction's TROUTD.
					log.debug("captureSignature() transaction canceled.  Attempting VOID");
					XmlElement request = new XmlElement("TRANSACTION");
					request.putString("FUNCTION_TYPE", "PAYMENT");
					request.putString("COMMAND", "VOID");
					request.putString("TROUTD", this.response.getString("TROUTD", ""));
					request.copyElements(this.request, "CLIENT_ID", "PAYMENT_TYPE", "DEVICEIP", "DEVICEPORT");
					
					XmlElement voidResponse = new XmlElement();
					log.trace("captureSignature() submitting VOID");
					submitPayment(request, voidResponse, this.settings);
					log.debug("checking PWC response for RESULT_CODE = 7");
					String voidResult = voidResponse.getString("RESULT_CODE", "").trim();
					log.info("void RESULT_CODE = {}", voidResult);
					// Only RESULT_CODE "7" is treated as a completed VOID. Either way RESULT
					// reports the cancel, and TERMINATION_STATUS tells the two cases apart.
					if("7".equals(voidResult)) {
						log.debug("captureSignature() adding successful VOID response to transaction response");
						this.response.putString("RESULT", Result.CANCEL.description);
						this.response.putString("RESULT_CODE", "990099");
						this.response.putString("TERMINATION_STATUS", Result.CANCEL.terminationStatus.toString());
						this.response.copyElements(voidResponse, "RESPONSE_TEXT");
					}
					else {
						log.debug("captureSignature() adding error VOID response to transaction response");
						this.response.putString("RESULT", Result.CANCEL.description);
						this.response.putString("RESULT_CODE", "990099");
						this.response.putString("TERMINATION_STATUS", "FAILURE");
						this.response.putString("RESPONSE_TEXT",
							String.format("VOID failed to process... (%s)", voidResponse.getString("RESPONSE_TEXT", "UNKNOWN")));
					}
				}
				else if(this.settings.hasEnabled("SIGNATURE_STATUS_IN_RESPONSE", false)){
					// the transaction stays approved, only the signature result is tagged onto the response
					log.debug("captureSignature() adding signature error response to transaction response");
					// RESULT stays as approved; only the signature fields report the bypass.
					this.response.putString("SIGNATURE_RESULT_CODE", "990099");
					this.response.putString("SIGNATURE_RESPONSE_TEXT", "Signature bypassed");
				}
				else {
					log.debug("captureSignature() SIGNATURE_STATUS_IN_RESPONSE disabled, catching error silently");
				}
			}
			else {
				// re-throw if it's a technical error
				throw e;
			}
		}
	}
	
	/**
	 * <code>signatureUpload()</code> uses a SIGNATURE transaction to upload the
	 * signature data captured at the device.
	 */
	private void signatureUpload() throws ETIMException{
		log.debug("uploadSignature() determining if applicable for transaction state");
		if(!this.settings.hasEnabled("SIGNATURE_CAPABLE", false)) {
			return; // no device or device not capable of capturing signatures
		}
		
		if(!this.settings.hasEnabled("ALLOWSIGNATURECAPTURE", true)) {
			return; // account is not set up to allow signature
		}
		
		// look at response data to determine if we were approved and have a correlation ID
		String result = this.response.getString("RESULT", "");
		String correlationID = this.response.getString("TROUTD", null);
		if(null == correlationID) {
			return; // don't do anything if there's no correlation ID in the response
		}
		else if(!"CAPTURED".equals(result) && !"APPROVED".equals(result)) {
			return; // don't do anything if the status isn't approved/captured
		}
		
		// validate that PAYMENT_TYPE is CREDIT
		String paymentType = this.request.getString("PAYMENT_TYPE", null);
		if(!"CREDIT".equalsIgnoreCase(paymentType)) {
			log.debug("uploadSignature() non-CREDIT transaction. Skipping...");
			return; // we only do signatures for credit
		}
		
		// validate that SIGNATUREDATA is present in the data collection
		if(!this.data.containsKey("SIGNATUREDATA")) {
			log.debug("uploadSignature() no SIGNATUREDATA to upload. Skipping...");
			return; // no signature data was captured, so don't do anything
		}
		
		// display an upload message to the user
		log.debug("uploadSignature() displaying UPLOADING on the device");
		this.device.performAction(this.data, DeviceAction.ShowSignatureUpload);
		
		// create the request to be made
		log.debug("uploadSignature() building SIGNATURE UPLOAD transaction");
		XmlElement signatureRequest = new XmlElement("TRANSACTION");
		signatureRequest.putString("FUNCTION_TYPE", "PAYMENT");
		signatureRequest.putString("COMMAND", "SIGNATURE");
		signatureRequest.putString("MIMETYPE", "image/tiff");
		signatureRequest.putString("PAYMENT_TYPE", paymentType);
		// The upload's TROUTD is taken from the response's INTRN_SEQ_NUM, not from its TROUTD.
		signatureRequest.putString("TROUTD", this.response.getString("INTRN_SEQ_NUM", null));
		signatureRequest.copyElements(this.request, "CLIENT_ID", "DEVICEIP", "DEVICEPORT");
		signatureRequest.copyElements(this.data, "SIGNATUREDATA");
		
		// response of the upload
		XmlElement response = new XmlElement();
		
		try {
			log.debug("uploadSignature() submitting SIGNATURE UPLOAD transaction");
			submitPayment(signatureRequest, response, this.settings);
			
			// Upload failures never fail the payment. They are reported only when
			// SIGNATURE_STATUS_IN_RESPONSE is on.
			if(this.settings.hasEnabled("SIGNATURE_STATUS_IN_RESPONSE", false)) {
				// add the signature response code to the response
				// (we don't need to modify RESULT and we didn't blow up, so we're ok)
				this.response.putString("SIGNATURE_RESULT_CODE", response.getString("RESULT_CODE", "990099"));
				this.response.putString("SIGNATURE_RESPONSE_TEXT", response.getString("RESPONSE_TEXT", "..."));
			}
		}
		catch(ETIMException e) {
			log.error(e.getMessage());
			// report the failure only if the appropriate setting is enabled
			if(this.settings.hasEnabled("SIGNATURE_STATUS_IN_RESPONSE", false)) {
				log.debug("captureSignature() adding error response to transaction response");
				this.response.putString("SIGNATURE_RESULT_CODE", "990099");
				this.response.putString("SIGNATURE_RESPONSE_TEXT", e.getMessage());
			}
			else {
				// don't throw an exception if we're not showing errors
				log.debug("captureSignature() SIGNATURE_STATUS_IN_RESPONSE disabled, catching error silently");
			}
		}
	}
	
	/**
	 * <code>submitPayment()</code> adds the account information to the request
	 * and transmits it to the processor, falling back to the secondary URL if
	 * the primary one fails. A new device key returned by the processor is
	 * stored with the account settings.
	 * <p>
	 * @param request the request to transmit
	 * @param response the collection receiving the processor's response
	 * @param properties the settings holding URLs and timeouts
	 * @throws ETIMException if a problem occurs sending the transaction
	 *         to the payment engine
	 */
	private void submitPayment(XmlElement request, XmlElement response, PropertyMap properties)
		throws ETIMException {
		
		// This runs once, because the flag is removed after use. Later submits in the same call
		// (VOID, SIGNATURE) carry their own PAYMENT_TYPE.
		if(this.data.hasEnabled("PAYMENT_TYPE_REMOVED", false)
			&& !request.containsKey("PAYMENT_TYPE")) {
			log.debug("submitPayment() adding default PAYMENT_TYPE of CREDIT");
			request.putString("PAYMENT_TYPE", "CREDIT");
			this.data.removeElements("PAYMENT_TYPE_REMOVED");
		}
		
		// get the incoming request's client ID and add settings, if necessary
		log.debug("submitPayment() looking up account by CLIENT_ID");
		// This reads the request being sent, so the VOID and SIGNATURE requests built in this
		// class must carry CLIENT_ID, which they copy from this.request.
		String clientID = request.getString("CLIENT_ID", null);
		PropertyMap accountSettings = AccountManager.getSettings(clientID);
		
		// don't send the local flow settings to the processor
		request.removeElements("PAYMENT_FLOW", "PAYMENT_TYPES");
	
		// PAYMENT_FLOW and PAYMENT_TYPES only steer the local device flow and are removed above
		// before the request is transmitted.
		if(!accountSettings.isEmpty()) {
			log.debug("submitPayment() adding account information");
			// SERIAL_NUM and DEVICEKEY are held encrypted per account and decrypted with the
			// client ID. Without account settings the request is sent without them.
			request.putString("SERIAL_NUM", accountSettings.getDecryptedString("SERIAL_NUM", clientID));
			request.putString("DEVICEKEY", accountSettings.getDecryptedString("DEVICEKEY", clientID));		
			
			// DEVTYPE defaults to ETIM
			request.copyElement(properties,"DEVTYPE", "ETIM");
		}
		else {
			log.warn("submitPayment() account information not found!");
		}

		try {
			String integrationURL = properties.getString("INTEGRATIONURL", "");
			int timeout = properties.getInteger("PRIMARY_RESPONSE_TIMEOUT", 60);
			log.debug("URL: '{}'", integrationURL);
			PWCClient.transmit(request, response, integrationURL, timeout);
		}
		catch(ETIMException e) {
			if(ResultCode.PROCESSOR_RESPONSE_FAILURE == e.resultCode) {
				throw e; // the primary may have processed it: sent again, it could be charged twice
			}
			// Reached for any other ETIMException from the primary URL. An exception from the
			// secondary propagates to the caller.
			String integrationURL2 = properties.getString("INTEGRATIONURL2", "");
			int timeout2 = properties.getInteger("SECONDARY_RESPONSE_TIMEOUT", 60);
			log.debug("URL: '{}'", integrationURL2);
			PWCClient.transmit(request, response, integrationURL2, timeout2);
		}
		// save the new device key if the processor resynchronized it
		XmlElement resyncKey = response.remove("RESYNC_KEY");
		String keyElement = "DEVICEKEY";
		// A returned RESYNC_KEY replaces DEVICEKEY in the stored account settings. It is encrypted
		// with the same client ID used to decrypt the key above.
		if(null != resyncKey) {
			log.info("{} received, saving new {}", "RESYNC_KEY", keyElement);
	    	PropertyMap newSettings = new PropertyMap(AccountManager.getSettings(request.getString("CLIENT_ID", null)));
	    	newSettings.putEncryptedString(keyElement, resyncKey.getInnerXML(), clientID);
	    	try {
	    		AccountManager.setSettings(newSettings);
				AccountManager.sharedInstance().store();
				log.info("key storage successful");
			}
			catch (IOException e) {
				// A storage failure is only logged. The processor's answer is already in the
				// response and the transaction result does not change.
				log.error("{} key storage failed. ClientID may need to be resynchronized on next restart", "RESYNC_KEY");
			}
		}
	}
}
