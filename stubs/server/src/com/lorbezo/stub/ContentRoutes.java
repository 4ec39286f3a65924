/*
 * Part of the backend stand-in (see StubServer): home feed, script library, search, script detail, shooting plan and custom scripts.
 */
package com.lorbezo.stub;

final class ContentRoutes {
    private ContentRoutes() {}

    static void register(StubServer server) {
    }
}
