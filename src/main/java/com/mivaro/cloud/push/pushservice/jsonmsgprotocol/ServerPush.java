/*
 * Server-to-device push of type P. The app code, message id, body and push type are required,
 * while the package name and user id are optional and default to the empty string. from() fills
 * the fields from their JSON keys, and to() writes them back with the push type as its constant
 * name.
 */
package com.mivaro.cloud.push.pushservice.jsonmsgprotocol;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerPush extends DeviceMessage {
    // Server端发送的数据实体
    // * String(允许为空字符串) pkgName:客户端的应用包名
    // * String(不能为空) ID:消息ID
    // * String(不能为空) APP:appCode
    // * String(允许为空字符串) userId:目标用户ID，不存在时为""
    // * String(不能为空) body:消息体数据内容
    // * String(不能为空) pushType:M 或 N

    private static final String PKG_NAME = "PKG";
    private static final String MSG_ID = "ID";
    private static final String APPCODE_KEY = "APP";
    private static final String USER_ID_KEY = "UI";
    private static final String BODY_KEY = "BD";
    private static final String PUSH_TYPE_KEY = "PT";

    /**
     * Constant names are the exact values expected under PT.
     */
    public enum PUSH_TYPE {
        M, N
    }


    private String messageId;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    private String pkgName;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        if (pkgName != null) {
            this.pkgName = pkgName;
        }
    }

    private String appCode;

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Defaults to M for a message built in code; decoding replaces it with the value read from PT.
     */
    private PUSH_TYPE pushType = PUSH_TYPE.M;

    public PUSH_TYPE getPushType() {
        return pushType;
    }

    public void setPushType(PUSH_TYPE pushType) {
        this.pushType = pushType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        if (userId != null) {
            this.userId = userId;
        }
    }

    private String userId;

    /**
     * The empty-string defaults together with the null-ignoring setters keep pkgName and userId
     * non-null.
     */
    public ServerPush() {
        super();
        pkgName = "";
        userId = "";
    }


    @Override
    protected JSONObject to() throws JSONException {
        JSONObject p = new JSONObject();
        p.put(APPCODE_KEY, getAppCode());
        p.put(MSG_ID, getMessageId());
        p.put(PKG_NAME, getPkgName());
        p.put(USER_ID_KEY, getUserId());
        p.put(BODY_KEY, getBody());
        p.put(PUSH_TYPE_KEY, getPushType().name());
        return p;
    }

    @Override
    protected void from(JSONObject jsonObject) throws JSONException {
        setAppCode(jsonObject.getString(APPCODE_KEY));
        setMessageId(jsonObject.getString(MSG_ID));
        setPkgName(jsonObject.optString(PKG_NAME));
        setUserId(jsonObject.optString(USER_ID_KEY));   //防止不存在出现异常
        setBody(jsonObject.getString(BODY_KEY));
        setPushType(PUSH_TYPE.valueOf(jsonObject.getString(PUSH_TYPE_KEY)));
    }

    @Override
    protected DeviceMessage.Type getType() {
        return DeviceMessage.Type.P;
    }
}
