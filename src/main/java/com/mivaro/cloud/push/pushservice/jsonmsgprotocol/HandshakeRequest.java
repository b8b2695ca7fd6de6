/*
 * Handshake message of type HS that carries the device id under D, the token under TK and the
 * heartbeat interval under HBI.
 */
package com.mivaro.cloud.push.pushservice.jsonmsgprotocol;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeRequest extends DeviceMessage {
    // key

    private static final String DEVICE_KEY = "D";
    private static final String TOKEN_KEY = "TK";
    private static final String HB_INTERVAL_KEY = "HBI";

    // value
    private String device;


    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private int hbInterval;

    public int getHbInterval() {
        return hbInterval;
    }

    public void setHbInterval(int hbInterval) {
        this.hbInterval = hbInterval;
    }

    @Override
    protected Type getType() {
        return Type.HS;
    }

    /**
     * org.json's put drops a key whose value is null, so an unset device or token is left out of
     * the output. A later from() on that text then fails.
     */
    @Override
    protected JSONObject to() throws JSONException {
        JSONObject req = new JSONObject();
        req.put(DEVICE_KEY, device);
        req.put(TOKEN_KEY, token);
        req.put(HB_INTERVAL_KEY, hbInterval);
        return req;
    }

    @Override
    protected void from(JSONObject jsonObject) throws JSONException {
        setDevice(jsonObject.getString(DEVICE_KEY));
        setToken(jsonObject.getString(TOKEN_KEY));
        setHbInterval(jsonObject.getInt(HB_INTERVAL_KEY));
    }

}
