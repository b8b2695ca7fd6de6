/*
 * Unsubscribes a user from tags. It posts to the same addTag.htm endpoint as SetTags and differs
 * from it only in sending method "-1". preOperate sends appCode, userId and one tagList parameter
 * for each tag parsed by MethodUtils.split.
 */
package com.mivaro.cloud.push.pushservice.method;

import android.content.Context;
import android.util.Log;

import com.mivaro.cloud.push.pushservice.PushConfig;
import com.mivaro.cloud.push.pushservice.PushSettings;

import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 取消订阅方法
 */
public class DelTags extends MethodImpl {

  private static String TAG = "Unsubscribe";

  protected String mTags;

  public DelTags(MethodMsg request, Context context, String tags) {
    super(request, context);
    mTags = tags;
    setUrl(PushConfig.getServer() + "/addTag.htm");// 取消订阅也是由添加标签接口实现
  }

  @Override
  protected void preOperate(List paramList) {
    // -1取消;1订阅
    paramList.add(new BasicNameValuePair("method", "-1"));

    // 参数appCode
    paramList.add(new BasicNameValuePair("appCode", mRequest.mAppId));

    // 参数userId
    paramList.add(new BasicNameValuePair("userId", mRequest.mUserId));

    // 标签列表
    String[] tagsList = MethodUtils.split(mTags);
    // split returns null for empty text or text with no "[". In that case no tagList is added, but
    // the request still goes out with method, appCode and userId.
    if (tagsList != null) {
      for (int i = 0; i < tagsList.length; i++) {
        paramList.add(new BasicNameValuePair("tagList", tagsList[i]));
      }
    }

    // 输出请求参数
    if (PushSettings.getDebugMode()) {
      // Logs every parameter in debug mode, including the fixed method value.
      Iterator iterator = paramList.iterator();
      while (iterator.hasNext()) {
        NameValuePair nameValuePair = (NameValuePair) iterator.next();
        Log.d(TAG, "unsubscribe tags param is " + nameValuePair.toString());
      }
    }
  }
}
