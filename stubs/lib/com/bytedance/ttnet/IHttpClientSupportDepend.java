/*
 * Stand-in for ByteDance TTNet (internal to the speech SDK, not served anywhere).
 */
package com.bytedance.ttnet;

public interface IHttpClientSupportDepend extends IMNetClientBaseDepend {
    boolean enableHttpClientSupport();
}
