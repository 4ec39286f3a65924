/*
 * Part of the backend stand-in (see StubServer): profile, business card, settings and my works.
 */
package com.lorbezo.stub;

final class MineRoutes {
    private MineRoutes() {}

    static void register(StubServer server) {
    }
}
