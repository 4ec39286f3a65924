/*
 * Stand-in for ByteDance TTNet's local HTTP proxy (internal to the speech SDK, not served
 * anywhere): a plain stand-in that only holds a loopback port open.
 */
package com.bytedance.ttnet.d;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class TTNetHttpProxy {
    private ServerSocket socket;

    public void start() throws IOException {
        socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return socket == null ? 0 : socket.getLocalPort();
    }
}
