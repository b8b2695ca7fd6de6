/*
 * Handshake reply of type HSR that holds a single integer result under R, written by to() and read
 * back by from().
 */
package com.mivaro.cloud.push.pushservice.jsonmsgprotocol;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeResponse extends DeviceMessage {
    //key
    private static final String HS_RESULT = "R";

    //value
    private int result;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    protected Type getType() {
        return Type.HSR;
    }


    @Override
    protected JSONObject to() throws JSONException {
        JSONObject resp = new JSONObject();
        resp.put(HS_RESULT, result);
        return resp;
    }

    @Override
    protected void from(JSONObject jsonObject) throws JSONException {
        setResult(jsonObject.getInt(HS_RESULT));
    }

}
