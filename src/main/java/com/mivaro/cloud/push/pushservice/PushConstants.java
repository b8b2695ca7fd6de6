/*
 * Defines intent action names and numeric result codes for push method calls, and maps a code to a
 * short English message.
 */
package com.mivaro.cloud.push.pushservice;

public final class PushConstants {
	/**
	 * Holds the same string as PushIntent.ACTION_MESSAGE, so either constant matches the same
	 * intents.
	 */
	public static final String ACTION_RECEIVE = "com.mivaro.cloud.push.pushservice.action.RECEIVE";
	public static final String ACTION_MESSAGE = "com.mivaro.cloud.push.pushservice.action.MESSAGE";
	public static final String ACTION_METHOD = "com.mivaro.cloud.push.pushservice.action.METHOD";

	// method result
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_NETWORK_ERROR = 10001;
	public static final int RESULT_SERVICE_NOT_AVAILABLE = 10002;
	public static final int RESULT_UNKNOWN = 20001;
	public static final int RESULT_SERVER_INTERNAL_ERROR = 30600;
	public static final int RESULT_METHOD_ERROR = 30601;
	public static final int RESULT_CLIENT_NOT_REGISTERED = 30610;
	public static final int RESULT_CLIENT_DUPLICATE_REGISTERE = 30611;

	public static String getErrorMsg(int errorResult) {
		String errorMsg = "Unknown";
		// Every case overwrites errorMsg. For example, 30610 gives "Client Not Registered", while
		// RESULT_UNKNOWN and any unlisted code such as 12345 fall to the default and give
		// "Unknown".
		switch (errorResult) {
		case PushConstants.RESULT_SUCCESS:
			errorMsg = "Success";
			break;
		case PushConstants.RESULT_NETWORK_ERROR:
			errorMsg = "Network Problem";
			break;
		case PushConstants.RESULT_SERVICE_NOT_AVAILABLE:
			errorMsg = "Service not available";
			break;
		case PushConstants.RESULT_SERVER_INTERNAL_ERROR:
			errorMsg = "Internal Server Error";
			break;
		case PushConstants.RESULT_METHOD_ERROR:
			errorMsg = "Method Implement Error";
			break;
		case PushConstants.RESULT_CLIENT_NOT_REGISTERED:
			errorMsg = "Client Not Registered";
			break;
		case PushConstants.RESULT_CLIENT_DUPLICATE_REGISTERE:
			errorMsg = "Client Duplicate Reigstered";
			break;
		case PushConstants.RESULT_UNKNOWN:
		default:
			errorMsg = "Unknown";
			break;
		}

		return errorMsg;
	}

}
