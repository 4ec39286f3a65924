/*
 * Supplies a fresh single-thread executor on each call, so tasks sent to one executor run one at a
 * time, in order.
 */
package com.lorbezo.ai.ui.cover

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CoverSaveExecutorFactory : () -> ExecutorService {
    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor()
    }
}
