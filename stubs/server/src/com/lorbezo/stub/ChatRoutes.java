/*
 * Part of the backend stand-in (see StubServer): AI agent chat: conversations and the reply stream.
 */
package com.lorbezo.stub;

final class ChatRoutes {
    private ChatRoutes() {}

    static void register(StubServer server) {
    }
}
