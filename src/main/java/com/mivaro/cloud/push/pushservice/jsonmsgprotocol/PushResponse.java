/*
 * Device reply of type PR to a server push, carrying the device id, user id, the id of the
 * answered message and a result code. userId starts as the empty string and its setter ignores
 * null, so it is never null and an absent UI key decodes to "".
 */
package com.mivaro.cloud.push.pushservice.jsonmsgprotocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushResponse extends DeviceMessage {

    // PR
    // * 客户端回复server的消息
    // * String(不能为空) device :客户端的设备id
    // * String(允许为空字符串) userId:用户ID
    // * String(不能为空) msgId:消息ID，与P请求中对应的ID字段一样
    // * String(不能为空) result: S, D, PR, NR, IE
    // *
    // * json格式如下：
    // * {"D":"V0142342avar244","UI":"ceshi","ID":"1111111","T":"PR","R": "S"}

    private static final String MSG_ID_KEY = "ID";
    private static final String USER_ID_KEY = "UI";
    private static final String RESULT_KEY = "R";
    private static final String DEVICE_KEY = "D";


    /**
     * Each constant name is written as-is under R, so the names are the allowed result strings.
     */
    public enum Result {
        S, D, PR, NR, IE
    }


    private String device;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    private String userId;
    private String messageId;
    private PushResponse.Result result;

    public PushResponse() {
        super();
        userId = "";
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        if (userId != null) {
            this.userId = userId;
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }


    @Override
    protected JSONObject to() throws JSONException {
        JSONObject pr = new JSONObject();
        pr.put(DEVICE_KEY, getDevice());
        pr.put(USER_ID_KEY, getUserId());
        pr.put(MSG_ID_KEY, getMessageId());
        pr.put(RESULT_KEY, getResult().name());
        return pr;
    }

    @Override
    protected void from(JSONObject jsonObject) throws JSONException {
        setDevice(jsonObject.getString(DEVICE_KEY));
        setUserId(jsonObject.optString(USER_ID_KEY));  //防止不存在而异常
        setMessageId(jsonObject.getString(MSG_ID_KEY));
        setResult(Result.valueOf(jsonObject.getString(RESULT_KEY)));
    }

    @Override
    protected DeviceMessage.Type getType() {
        return DeviceMessage.Type.PR;
    }
}
