/*
 * Starts a local TTNetHttpProxy on demand and reports its port and readiness. tryStart(depend)
 * only starts it when the depend implements IHttpClientSupportDepend with support enabled, and the
 * no-argument tryStart creates and starts the proxy, then sets the started flag.
 */
package com.bytedance.ttnet.cronet;

import android.util.Log;

import com.bytedance.ttnet.IHttpClientSupportDepend;
import com.bytedance.ttnet.IMNetClientBaseDepend;
import com.bytedance.ttnet.d.TTNetHttpProxy;

import java.io.IOException;

public class HttpClientDependHelper
{
  private static final String TAG = HttpClientDependHelper.class.getSimpleName();
  private static volatile boolean sEnableSupportHttpClient = false;
  private static volatile boolean sProxyServerStarted = false;
  private static TTNetHttpProxy sTTNetHttpProxy = null;

  public static int getProxyPort()
  {
    if (sTTNetHttpProxy != null)
      return sTTNetHttpProxy.getPort();
    // Zero means no proxy object has been created yet.
    return 0;
  }

  public static boolean isProxyServerStarted()
  {
    // Checks the flag, the object and a positive port together, since the object is assigned
    // before start() runs.
    return (sProxyServerStarted) && (sTTNetHttpProxy != null) && (sTTNetHttpProxy.getPort() > 0);
  }

  public static void tryStart()
  {
    try
    {
      sTTNetHttpProxy = new TTNetHttpProxy();
      sTTNetHttpProxy.start();
      sProxyServerStarted = true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // Logs only when no start has ever succeeded, because the flag is never reset to false.
    if (!sProxyServerStarted)
      Log.e(TAG, "MNet support httpclient failed");
  }

  public static void tryStart(IMNetClientBaseDepend depend)
  {
    if (((depend instanceof IHttpClientSupportDepend)) && (((IHttpClientSupportDepend)depend).enableHttpClientSupport()))
      tryStart();
  }
}
