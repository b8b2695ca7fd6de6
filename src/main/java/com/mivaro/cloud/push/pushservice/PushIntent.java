package com.mivaro.cloud.push.pushservice;

public class PushIntent {
	// Major Request Intent
	public static final String ACTION_CALL = "com.mivaro.cloud.push.pushservice.action.CALL";

	// Major Message Intent, received message from the server
	public static final String ACTION_MESSAGE = "com.mivaro.cloud.push.pushservice.action.MESSAGE";

	// Major Result Intent
	public static final String ACTION_RESULT = "com.mivaro.cloud.push.pushservice.action.RESULT";

	public static final String EXTRA_MESSAGE = "message";
}
