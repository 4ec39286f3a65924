/*
 * Part of the backend stand-in (see StubServer): file storage (OSS), speech-to-text tasks and video reports.
 */
package com.lorbezo.stub;

final class MediaRoutes {
    private MediaRoutes() {}

    static void register(StubServer server) {
    }
}
