/*
 * Part of the backend stand-in (see StubServer): VIP membership, points and orders (never paid).
 */
package com.lorbezo.stub;

final class PayRoutes {
    private PayRoutes() {}

    static void register(StubServer server) {
    }
}
