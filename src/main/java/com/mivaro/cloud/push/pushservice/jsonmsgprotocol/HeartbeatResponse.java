/*
 * Heartbeat reply with no fields: encode yields only {"T":"HBR"}, and from() reads nothing.
 */
package com.mivaro.cloud.push.pushservice.jsonmsgprotocol;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatResponse extends DeviceMessage {
    @Override
    protected JSONObject to() throws JSONException {
        return new JSONObject();
    }

    @Override
    protected void from(JSONObject jsonObject) throws JSONException {
    }

    @Override
    protected Type getType() {
        return Type.HBR;
    }
}
