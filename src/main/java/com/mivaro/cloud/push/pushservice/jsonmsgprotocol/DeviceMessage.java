/*
 * Base of the JSON device protocol. encode asks a subclass for its fields through to() and adds
 * the "T" key naming its type. decode reads "T" back, creates the matching subclass and lets its
 * from() fill the fields. Each JSONException raised while encoding or decoding is rethrown as
 * ProtocolException.
 */
package com.mivaro.cloud.push.pushservice.jsonmsgprotocol;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceMessage {
	

    /**
     * The constant names are the exact strings written under "T", so renaming one changes the wire
     * format.
     */
    protected enum Type {
        HS, HSR, HB, HBR, P, PR;
    }

    // key
    protected static final String TYPE_KEY = "T";

    public String encode() throws ProtocolException {
        try {
            JSONObject json = to();
            // T is added after to() runs, so a subclass key also named T would be overwritten.
            json.put(TYPE_KEY, getType().name());
            return json.toString();
        } catch (JSONException e) {
            throw new ProtocolException(e);
        }
    }

    protected abstract JSONObject to() throws JSONException;

    protected abstract void from(JSONObject jsonObject) throws JSONException;

    protected abstract Type getType();

    public static DeviceMessage decode(String s) throws ProtocolException {
        try {
            JSONObject jsonObject=new JSONObject(s);
            // A missing T key throws JSONException and ends in the outer catch. A value matching
            // no constant, such as "X", fails in valueOf and is reported as an unknown type.
            String type = jsonObject.getString(TYPE_KEY);
            Type t;
            try {
                t = Type.valueOf(type);
            } catch (IllegalArgumentException e) {
                throw new ProtocolException("Unknown type " + type, e);
            }
            DeviceMessage message;

            switch (t) {
                case HS:
                    message = new HandshakeRequest();
                    break;
                case HSR:
                    message = new HandshakeResponse();
                    break;
                case HB:
                    message = new HeartbeatRequest();
                    break;
                case HBR:
                    message = new HeartbeatResponse();
                    break;
                case P:
                    message = new ServerPush();
                    break;
                case PR:
                    message = new PushResponse();
                    break;
                default:
                    throw new ProtocolException("Unknown type " + type);
            }
            // Example: {"T":"HBR"} creates a HeartbeatResponse whose from reads nothing further.
            message.from(jsonObject);
            return message;
        } catch (JSONException e) {
            throw new ProtocolException("Exception occur,Message is " + s, e);
        }

    }
}
