package com.mivaro.cloud.push.common.net;

import android.content.Context;

import java.net.ProxySelector;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * HTTP client of the push service. Requests go through the device's proxy setting
 * (http.proxyHost / http.proxyPort, which Android sets from its proxy settings).
 */
public class PushHttpClient extends DefaultHttpClient {

    public PushHttpClient(Context context) {
        setRoutePlanner(new ProxySelectorRoutePlanner(getConnectionManager().getSchemeRegistry(),
                ProxySelector.getDefault()));
    }
}
