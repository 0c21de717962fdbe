package com.solralio.etim.server;

import com.solralio.etim.common.Function;
import com.solralio.etim.devices.DeviceTransaction;
import com.solralio.etim.payment.PassthroughTransaction;
import com.solralio.etim.payment.PaymentTransaction;
import com.solralio.etim.shared.ETIMConstants;
import com.solralio.etim.shared.ETIMException;
import com.solralio.etim.shared.XmlElement;
import com.solralio.etim.translator.XlateManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each request that the socket and web servers receive to the handler
 * its FUNCTION_TYPE names, translating the request before and the response
 * after with {@link XlateManager}.
 */
public final class RequestHandler {

	private static final Logger log = LoggerFactory.getLogger(RequestHandler.class);

	/**
	 * Processes one request.
	 * 
	 * @param request
	 *            the client's transaction.
	 * @return the handler's response.
	 * @throws ETIMException
	 *             when the handler fails.
	 */
	public static XmlElement process(XmlElement request) throws ETIMException {
		XlateManager.translateRequest(request);

		String functionType = request.getString(ETIMConstants.FUNCTION_TYPE, "").trim().toUpperCase();
		Function<XmlElement> handler;
		if ("SERVER".equals(functionType)) {
			handler = ServerTransaction.get();
		} else if (ETIMConstants.PAYMENT.equals(functionType)) {
			// a payment keeps the state of its request: one each
			handler = new PaymentTransaction();
		} else if ("ETIM_SYSTEM".equals(functionType) || ETIMConstants.DEVICE.equals(functionType)) {
			handler = DeviceTransaction.get();
		} else {
			handler = PassthroughTransaction.get();
		}
		log.debug("process(): {} handles FUNCTION_TYPE <{}>", handler.getClass().getSimpleName(), functionType);

		XmlElement response;
		try {
			response = handler.call(request);
		} catch (ETIMException e) {
			throw e;
		} catch (Exception e) {
			throw new ETIMException(e.getMessage(), e);
		}

		if (null != response) {
			XlateManager.translateResponse(response);
		}
		return response;
	}

	private RequestHandler() {
	}
}
