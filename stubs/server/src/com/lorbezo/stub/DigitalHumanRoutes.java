/*
 * Part of the backend stand-in (see StubServer): digital human: avatars, voices, generation tasks.
 */
package com.lorbezo.stub;

final class DigitalHumanRoutes {
    private DigitalHumanRoutes() {}

    static void register(StubServer server) {
    }
}
