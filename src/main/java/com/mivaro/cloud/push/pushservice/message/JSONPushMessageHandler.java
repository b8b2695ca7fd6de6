/*
 * Turns JSON text from the push connection into protocol messages, reacts to each kind, and builds
 * the outgoing handshake, heartbeat and acknowledgement messages. handleMessage decodes the text
 * with DeviceMessage.decode and dispatches on the decoded type. A handshake response may clear the
 * channel token and restart the push service. A server push is checked for a repeated ID,
 * delivered to its target app by broadcast, then acknowledged with a result code. A heartbeat
 * response is only logged. Each outgoing message is encoded to UTF-8 bytes in a Message and passed
 * to PushConnManager.sendMsg.
 */
package com.mivaro.cloud.push.pushservice.message;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.util.Log;

import com.mivaro.cloud.push.pushservice.PushConnManager;
import com.mivaro.cloud.push.pushservice.PushIntent;
import com.mivaro.cloud.push.pushservice.PushManager;
import com.mivaro.cloud.push.pushservice.PushService;
import com.mivaro.cloud.push.pushservice.PushSettings;
import com.mivaro.cloud.push.pushservice.TokenRequestManager;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.DeviceMessage;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.HandshakeRequest;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.HandshakeResponse;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.HeartbeatRequest;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.HeartbeatResponse;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.ProtocolException;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.PushResponse;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.PushResponse.Result;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.ServerPush;
import com.mivaro.cloud.push.pushservice.jsonmsgprotocol.ServerPush.PUSH_TYPE;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 推送消息处理的入口类。
 * 接收原始数据、解析后按消息类型进行处理。有以下类型：
 *  1. 心跳消息
 *  2. 握手消息
 *  3. 推送消息
 */
public class JSONPushMessageHandler {
  private static String TAG = "PushMsgHandler";

  protected Context mContext;
  protected PushConnManager mPushConnManager;
  protected InputStream mInputStream;
  protected OutputStream mOutputStream;

  /**
   * Leaves mInputStream and mOutputStream null; none of this class's shown methods read them.
   */
  public JSONPushMessageHandler(Context context, PushConnManager pushConn) {
    mContext = context;
    mPushConnManager = pushConn;
  }

  public JSONPushMessageHandler(Context context, PushConnManager pushConn,
      InputStream inputStream, OutputStream outputStream) {
    mContext = context;
    mPushConnManager = pushConn;
    mInputStream = inputStream;
    mOutputStream = outputStream;
  }

  /**
   * 分发接收到的消息，根据消息类型调用相应的方法进行处理。<br>
   *  1.握手消息处理方式。<br>
   *  2.推送消息处理方式。<br>
   * @param msg  服务器发送过来的数据
   */
  public void handleMessage(String msg) {
    // Null or empty input returns before decoding, so DeviceMessage.decode never sees empty text.
    if (TextUtils.isEmpty(msg)) {
      return;
    }

    // A decoded message matching none of the three types is dropped without a reply, and so is a
    // null result, since instanceof is false for null.
    DeviceMessage deviceMessage = DeviceMessage.decode(msg);
    if (deviceMessage instanceof HandshakeResponse) {
      handleHandshakeMsg((HandshakeResponse)(deviceMessage));
    } else if (deviceMessage instanceof ServerPush) {
      handlePushMsg((ServerPush)deviceMessage);
    } else if (deviceMessage instanceof HeartbeatResponse) {
      if (PushSettings.getDebugMode()) {
        Log.i(TAG, "handle heartbeat response");
      }
    }
  }

  /**
   * 发送握手消息给服务器。<br>
   */
  public void sendHandshakeMsg() {
    // The handshake carries the device ID, the heartbeat interval taken from
    // PushSettings.getAlarmTimeout, and the channel token currently held by TokenRequestManager.
    HandshakeRequest handshakeRequest = new HandshakeRequest();
    // 获取deviceID
    String deviceID = PushManager.getDeviceID(mContext);
    handshakeRequest.setDevice(deviceID);
    // 获取心跳间隔时间
    int interval = PushSettings.getAlarmTimeout();
    handshakeRequest.setHbInterval(interval);
    String token = TokenRequestManager.getInstance().getChannelToken();
    handshakeRequest.setToken(token);

    if (PushSettings.getDebugMode()) {
      Log.i(TAG, "send handshake message");
    }

    Message message = new Message();
    try {
      message.mContent = handshakeRequest.encode().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    }
    // Requests set mNeedReply to true, while acknowledgements in sendPushResponseMsg set it to
    // false, matching the rule that acks get no server reply.
    message.mNeedReply = true;

    mPushConnManager.sendMsg(message);
  }

  /**
   * 发送心跳消息给服务器。<br>
   */
  public void sendHeartbeatMsg() {
    if (PushSettings.getDebugMode()) {
      Log.i(TAG, "send heartbeat Message ");
    }
    // A heartbeat request has no fields set; only its encoded form is sent, and the server's
    // HeartbeatResponse is only logged in handleMessage.
    HeartbeatRequest heartbeatRequest = new HeartbeatRequest();
    Message message = new Message();
    try {
      message.mContent = heartbeatRequest.encode().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    }
    message.mNeedReply = true;

    mPushConnManager.sendMsg(message);
  }

  /**
   * 握手响应处理。<br>
   * 握手失败，重新注册。
   * @param handshakeResponse
   */
  private void handleHandshakeMsg(HandshakeResponse handshakeResponse) {
    int result = handshakeResponse.getResult();
    if (PushSettings.getDebugMode()) {
      Log.i(TAG, "handle handshake response message, result = " + result);
    }

    // 20表示握手成功，其他为失败
    if (result != 20) {
      // Only results 40 and 41 lead to re-registration; any other non-20 result is logged in debug
      // mode and otherwise ignored.
      if (result == 40 || result == 41) {
        // 重新注册
        TokenRequestManager.getInstance().setChannelToken(null);
        // The token is cleared before the connection stops and the service restarts, so the next
        // handshake cannot send the rejected token from TokenRequestManager.
        PushConnManager.getInstance(mContext).stop();

        // Restarting PushService with the START action is what brings the connection back up after
        // stop().
        Intent intent = new Intent("com.mivaro.cloud.push.pushservice.action.START");
        intent.setClass(mContext, PushService.class);
        mContext.startService(intent);
      }
    }
  }

  /**
   * 对ServerPush消息的处理，解析消息包含的内容，应用消息发送到客户端。<br>
   * @param serverPush
   */
  private void handlePushMsg(ServerPush serverPush) {
    // 获取消息的各项属性
    String appId = serverPush.getAppCode();
    String messageId = serverPush.getMessageId();
    String userId = serverPush.getUserId();
    PUSH_TYPE msgType = serverPush.getPushType();
    String packageName = serverPush.getPkgName();
    String body = serverPush.getBody();

    if (PushSettings.getDebugMode()) {
      String headInfo = "type:" + msgType + " appid:" + appId + " msgId:" + messageId;
      Log.i(TAG, "push message head " + headInfo);
      Log.i(TAG, "push message body :" + body);
    }

    // 检查消息ID是否重复
    if (mPushConnManager.isMsgIdExist(messageId)) {
      if (PushSettings.getDebugMode()) {
        Log.d(TAG, "Message ID (" + messageId + ") is duplicated, send D result to server.");
      }
      Log.i(TAG, "receive duplicated message ID, message is discard.");
      sendPushResponseMsg(appId, messageId, userId, Result.D);
      return;
    }

    // 根据消息类型进行分发下面进行不同的处理
    Result result = Result.S;
    // Only PUSH_TYPE.M is delivered; any other type is acknowledged with Result.IE. Every push
    // that passes the duplicate check gets exactly one acknowledgement.
    if (msgType == PUSH_TYPE.M) {
      result = handleAppPushMessage(appId, packageName, body);
    } else {
      if (PushSettings.getDebugMode()) {
        Log.e(TAG, "message type is unknown : " + msgType);
      }
      result = Result.IE;
    }

    // 发送ACK
    sendPushResponseMsg(appId, messageId, userId, result);
  }

  /**
   * 处理push消息。<br>
   * push消息一般进行广播，不做处理。<br>
   * @param packageName
   * @param body
   * @return Result
   */
  private Result handleAppPushMessage(String appId, String packageName, String body) {
    // Returns Result.S after broadcasting the body to an installed package, or Result.PR when the
    // package lookup fails; in the PR case nothing is broadcast.
    Result result = Result.S;
    //检查要下发的packageName是否存在
    PackageManager pm = mContext.getPackageManager();
    PackageInfo packageInfo = null;
    try {
      // NameNotFoundException leaves packageInfo null, which is the signal for the PR branch
      // below.
      packageInfo = pm.getPackageInfo(packageName, 0);
    } catch (NameNotFoundException e) {
      if (PushSettings.getDebugMode()) {
        Log.e(TAG, Log.getStackTraceString(e));
      }
    }
    if (packageInfo == null) {
      result = Result.PR;
      String removedMsg = packageName + " has been removed, intent can not be broadcast to app";
      if (PushSettings.getDebugMode()) {
        Log.i(TAG, removedMsg);
      }
    } else {
      // 应用存在，发送广播给应用
      Intent intent = new Intent(PushIntent.ACTION_MESSAGE);
      // setPackage limits delivery to the target app, so other apps listening for ACTION_MESSAGE
      // do not receive the body.
      intent.setPackage(packageName);
      intent.putExtra(PushIntent.EXTRA_MESSAGE, body);
      // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app in the stopped state, which
      // Android otherwise skips; setFlags replaces any flags set earlier.
      intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

      mContext.sendBroadcast(intent);
      String broadcastMsg = "broadcast intent to app, packageName is " + packageName;
      if (PushSettings.getDebugMode()) {
        Log.d(TAG, broadcastMsg);
      }
    }
    return result;
  }

  /**
   * 给服务器发送ACK回执数据。<br>
   * @param appID
   * @param messageID
   * @param userID
   * @param resultID
   */
  public void sendPushResponseMsg(String appID, String messageID, String userID, Result resultID) {
    if (PushSettings.getDebugMode()) {
      Log.i(TAG, "send push response message");
    }
    // The ack sends the message ID, this device's ID, the user ID and the result code; the server
    // matches it to the push by message ID.
    PushResponse pushResponse = new PushResponse();
    pushResponse.setMessageId(messageID);
    String deviceID = PushManager.getDeviceID(mContext);
    pushResponse.setDevice(deviceID);
    pushResponse.setUserId(userID);
    pushResponse.setResult(resultID);

    Message message = new Message();
    try {
      message.mContent = pushResponse.encode().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (ProtocolException e) {
      e.printStackTrace();
    }
    message.mNeedReply = false;//发送ACK后不需要服务器回执
    mPushConnManager.sendMsg(message);
  }
}
