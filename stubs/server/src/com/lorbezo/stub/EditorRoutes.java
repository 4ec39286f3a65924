/*
 * Part of the backend stand-in (see StubServer): smart editor: styling tasks, titles, covers and segmentation.
 */
package com.lorbezo.stub;

final class EditorRoutes {
    private EditorRoutes() {}

    static void register(StubServer server) {
    }
}
