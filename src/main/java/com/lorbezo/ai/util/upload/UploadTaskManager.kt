/*
 * Stores file uploads as database rows and runs them one at a time through OSS resumable upload,
 * with retries, cancellation and cleanup. enqueue copies the source into a private staging
 * directory, inserts a PENDING row and sends a signal on a conflated channel. A loop started by
 * initialize turns each signal into a processAvailableTasks pass, which holds schedulerMutex,
 * claims the next runnable task for the logged-in user, launches uploadTask as the active job and
 * waits for it. uploadTask marks success, pauses back to PENDING on cancellation, or schedules a
 * backoff retry or FAILED on errors; timed wakes start a new pass when retries come due. Cancel
 * and delete work with the scheduler through taskLifecycleMutex, activeTaskId, activeUploadJob and
 * deletionRequests, and initialize must run before the other public calls.
 */
package com.lorbezo.ai.util.upload

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import com.lorbezo.ai.util.AccountUtil
import com.lorbezo.ai.util.LogUtil
import com.lorbezo.ai.util.MMKVUtils
import com.lorbezo.ai.util.NetworkUtil
import com.lorbezo.ai.util.aliyun.OSSManager
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object UploadTaskManager {
    private const val TAG = "UploadTaskManager"
    /**
     * The retry delay starts here and doubles per retry; it is also the recheck delay after a
     * failed OSS part cleanup.
     */
    private const val BASE_RETRY_DELAY_MS = 15_000L
    private const val MAX_RETRY_DELAY_MS = 15 * 60_000L
    /**
     * Once the claimed row's retryCount reaches this, the next non-cancellation error marks the
     * task FAILED instead of retrying.
     */
    private const val MAX_RETRY_COUNT = 20
    /**
     * Minimum gap between progress writes to the database, measured on the elapsed-realtime clock.
     */
    private const val PROGRESS_UPDATE_INTERVAL_MS = 500L
    /**
     * Progress is logged only when it reaches a new multiple of this percentage.
     */
    private const val PROGRESS_LOG_STEP_PERCENT = 5

    /**
     * Volatile so the unlocked fast-path read in initialize and the other checks see the write
     * made inside the synchronized block.
     */
    @Volatile
    private var initialized = false

    internal lateinit var appContext: Context
    internal lateinit var dao: UploadTaskDao

    /**
     * SupervisorJob keeps one failing child (an upload, a wake timer, a progress write) from
     * cancelling the scheduler loop and listeners that share this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held for a whole scheduling pass, so two wakes never claim and run tasks at the same time.
     */
    private val schedulerMutex = Mutex()
    /**
     * Guards claim-and-publish in the scheduler against cancelInternal, so a cancel sees either no
     * active job or the job already recorded for that task.
     */
    private val taskLifecycleMutex = Mutex()
    /**
     * Serializes inserts, cancel, delete and CANCELLING recovery against each other. Mutex is not
     * reentrant, which is why delete calls cancelInternal rather than cancel.
     */
    internal val enqueueMutex = Mutex()
    /**
     * Conflated: several trySend calls before the loop receives merge into one pending wake, and
     * trySend never suspends.
     */
    internal val wakeSignal = Channel<Unit>(Channel.CONFLATED)
    /**
     * Ids the user asked to cancel; uploadTask reads this after cancellation to decide whether to
     * revert the row to PENDING.
     */
    internal val deletionRequests = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    internal var activeUploadJob: Job? = null

    @Volatile
    internal var activeTaskId: String? = null

    /**
     * Idempotent: after the first call the volatile check skips the lock, and the second check
     * inside synchronized stops racing callers from opening the database and starting the loops
     * twice.
     */
    fun initialize(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            appContext = context.applicationContext
            dao = UploadTaskDatabase.getInstance(appContext).uploadTaskDao()
            // Set before the listeners and loops start, so the scheduler's own initialized check
            // passes on the first wake.
            initialized = true
            LogUtil.i(TAG, "上传任务管理器初始化完成")
            registerNetworkCallback()
            observeNetworkPriority()
            // Tasks left RUNNING by an earlier process go back to PENDING; the cleanup finishes
            // before the first wake.
            scope.launch { UploadTaskManagerRecoverInterrupted()() }
            scope.launch {
                // Each wake signal triggers one scheduling pass.
                while (true) {
                    // Suspends until a wake is pending. Wakes sent during a long pass cause one
                    // more pass, not one per signal.
                    wakeSignal.receive()
                    processAvailableTasks()
                }
            }
        }
    }

    /**
     * Returns the new task id. It returns null, with no row written, when the source is missing or
     * empty, no object name can be built, or staging fails.
     */
    suspend fun enqueue(
        type: UploadTaskType,
        localPath: String,
        businessKey: String,
        userId: Int,
        logId: Int? = null,
        objectName: String? = null,
    ): String? = withContext(Dispatchers.IO) {
        checkInitialized()
        val sourceFile = File(localPath)
        // Zero-length files are rejected here, so the staged copy can be checked against a
        // positive size.
        if (!sourceFile.isFile || sourceFile.length() <= 0L) {
            LogUtil.e(TAG, "上传源文件无效: path=$localPath")
            return@withContext null
        }
        val taskId = UUID.randomUUID().toString()
        // A file without an extension is treated as mp4 for the staged name and for OTHER object
        // names.
        val extension = sourceFile.extension.ifEmpty { "mp4" }
        // An explicit objectName overrides buildObjectName. For example, RECORDED_VIDEO with
        // userId 7 and logId 42 gives user_video/7/42_original.mp4, and a null logId ends enqueue
        // with null.
        val finalObjectName = objectName ?: buildObjectName(type, userId, logId, taskId, extension)
            ?: return@withContext null
        // The upload reads a private copy, so later edits to the caller's file do not reach it.
        // The copy's size and mtime go into the row and are checked before each run.
        val stagedFile = stageUploadFile(sourceFile, taskId, extension) ?: return@withContext null
        val now = System.currentTimeMillis()
        enqueueMutex.withLock {
            dao.insert(
                UploadTaskEntity(
                    id = taskId,
                    type = type.name,
                    businessKey = businessKey,
                    userId = userId,
                    logId = logId,
                    objectName = finalObjectName,
                    localPath = stagedFile.absolutePath,
                    checkpointDirectory = File(appContext.filesDir, "upload_checkpoints/$taskId").absolutePath,
                    fileSize = stagedFile.length(),
                    fileLastModified = stagedFile.lastModified(),
                    status = "PENDING",
                    createdAt = now,
                    updatedAt = now,
                    nextAttemptAt = now,
                ),
            )
        }
        LogUtil.i(TAG, "上传任务已入队: id=$taskId, object=$finalObjectName")
        // Wakes the scheduler at once; nextAttemptAt of now lets the row be claimed right away.
        wakeSignal.trySend(Unit)
        taskId
    }

    /**
     * Fire-and-forget: the task id and any null result are dropped, but checkInitialized still
     * throws synchronously on the caller's thread.
     */
    fun enqueueAsync(
        type: UploadTaskType,
        localPath: String,
        businessKey: String,
        userId: Int,
        logId: Int? = null,
        objectName: String? = null,
    ) {
        checkInitialized()
        scope.launch {
            enqueue(type, localPath, businessKey, userId, logId, objectName)
        }
    }

    /**
     * True when the row is gone or its OSS parts were cleaned and it is CANCELLED; false when
     * cleanup must be retried later.
     */
    suspend fun cancel(taskId: String): Boolean = enqueueMutex.withLock {
        cancelInternal(taskId)
    }

    private suspend fun cancelInternal(taskId: String): Boolean {
        checkInitialized()
        // Under taskLifecycleMutex the scheduler cannot claim and publish a new job between
        // reading activeTaskId and marking the row CANCELLING.
        val (task, job) = taskLifecycleMutex.withLock {
            val task = dao.getById(taskId)
            if (task == null) {
                LogUtil.d(TAG, "取消上传任务时记录已不存在: id=$taskId")
                // A missing row counts as success, so delete treats it as done.
                return true
            }
            LogUtil.i(TAG, "收到上传任务取消请求: ${taskLogInfo(task)}")
            // Added before the job is cancelled, so uploadTask's cancellation branch sees it and
            // leaves the status to this method instead of reverting to PENDING.
            deletionRequests.add(taskId)
            val job = activeUploadJob.takeIf { activeTaskId == taskId }
            dao.updateStatus(taskId, "CANCELLING", null, System.currentTimeMillis())
            task to job
        }
        // NonCancellable so a caller that gets cancelled still waits for the upload to stop and
        // finishes the status write, rather than leaving the row half-handled.
        return withContext(NonCancellable + Dispatchers.IO) {
            // Joining first makes sure the upload coroutine has stopped before its multipart
            // upload is aborted.
            job?.cancelAndJoin()
            val aborted = runCatching {
                abortAndDeleteCheckpoint(task)
            }.getOrElse { error ->
                LogUtil.w(TAG, "清理 OSS 分片失败，等待下次调度继续处理: ${error.message}")
                false
            }
            if (aborted) {
                dao.updateStatus(taskId, "CANCELLED", null, System.currentTimeMillis())
                LogUtil.i(TAG, "上传任务已取消: ${taskLogInfo(task)}")
                true
            } else {
                // Stays CANCELLING with a note, so recoverCancellingTasks retries cleanup on the
                // pass that this delayed wake starts.
                dao.updateStatus(taskId, "CANCELLING", "等待网络恢复后继续清理 OSS 分片", System.currentTimeMillis())
                scheduleWake(BASE_RETRY_DELAY_MS)
                false
            }
        }
    }

    /**
     * The row is deleted only after a successful cancel, so rows whose OSS parts still need
     * cleanup stay for recovery. enqueueMutex is held across both steps.
     */
    suspend fun delete(taskId: String): Boolean = enqueueMutex.withLock {
        val cancelled = cancelInternal(taskId)
        if (cancelled) {
            dao.delete(taskId)
            LogUtil.i(TAG, "上传任务记录已删除: id=$taskId")
        } else {
            LogUtil.w(TAG, "上传任务记录暂未删除，分片仍待清理: id=$taskId")
        }
        cancelled
    }

    fun observeTasks(): Flow<List<UploadTaskEntity>> {
        checkInitialized()
        return dao.observeAll()
    }

    fun resumePendingTasks() {
        checkInitialized()
        LogUtil.d(TAG, "请求恢复待上传任务")
        wakeSignal.trySend(Unit)
    }

    /**
     * Before initialize this does nothing.
     */
    fun onAccountChanged() {
        if (!initialized) return
        LogUtil.i(TAG, "账号发生变化，暂停当前上传并重新调度")
        // As a CancellationException, this sends uploadTask to its pause branch: the row goes back
        // to PENDING and the message is logged as the reason.
        activeUploadJob?.cancel(AccountChangedException())
        wakeSignal.trySend(Unit)
    }

    /**
     * Runs tasks one after another until none are runnable or a precondition fails. When offline
     * or logged out it returns rather than waiting, and a later wake resumes it.
     */
    internal suspend fun processAvailableTasks() {
        schedulerMutex.withLock {
            // Remembers the previous iteration's user, so CANCELLING cleanup runs on the first
            // iteration of each pass and again whenever the user changes mid-pass.
            var lastUserId: Int? = null
            while (true) {
                if (!initialized || !AccountUtil.isLogin() || !NetworkUtil.isNetworkAvailable(appContext)) return
                val userId = MMKVUtils.getInt("user_id")
                // Blocks claiming while higher-priority network work is active.
                NetworkPriorityCoordinator.awaitIdle()
                if (lastUserId != userId) {
                    recoverCancellingTasks(userId)
                }
                val now = System.currentTimeMillis()
                val execution = taskLifecycleMutex.withLock {
                    val task = dao.claimNextRunnable(now, userId) ?: return@withLock null
                    val sourceFile = File(task.localPath)
                    // The staged file must still match the size and modification time recorded at
                    // enqueue. Any difference fails the task for good instead of uploading changed
                    // content.
                    if (!sourceFile.exists() || !sourceFile.isFile || sourceFile.length() != task.fileSize || sourceFile.lastModified() != task.fileLastModified) {
                        dao.updateStatus(task.id, "FAILED", "上传暂存文件不存在或已发生变化", System.currentTimeMillis())
                        LogUtil.e(TAG, "上传任务结束（文件无效）: ${taskLogInfo(task)}, expectedSize=${task.fileSize}, actualSize=${sourceFile.length()}")
                        deleteStagedFile(task)
                        // A null job lets the loop go straight on to the next task.
                        return@withLock TaskExecution(task.id, null)
                    }
                    // Started lazily so activeTaskId and activeUploadJob are set before the body
                    // runs; a cancel that acquires the lock afterwards always finds this job.
                    val job = scope.launch(start = CoroutineStart.LAZY) {
                        uploadTask(task)
                    }
                    activeTaskId = task.id
                    activeUploadJob = job
                    job.start()
                    TaskExecution(task.id, job)
                } ?: run {
                    // Nothing runnable right now: wake up again when the earliest retry is due.
                    scheduleNextWake(now, userId)
                    return
                }
                // Waiting here is what keeps uploads to one at a time.
                execution.job?.join()
                taskLifecycleMutex.withLock {
                    // Cleared only if the fields still name this task.
                    if (activeTaskId == execution.taskId) {
                        activeUploadJob = null
                        activeTaskId = null
                    }
                }
                lastUserId = userId
            }
        }
    }

    internal suspend fun uploadTask(task: UploadTaskEntity) {
        val lastProgressSavedAt = AtomicLong(0L)
        // Starts from the stored progress rounded down to a multiple of 5, so a resumed upload
        // does not log buckets it already passed; 37% gives 35.
        val lastLoggedProgressBucket = AtomicLong((task.progress / PROGRESS_LOG_STEP_PERCENT * PROGRESS_LOG_STEP_PERCENT).toLong())
        val uploadedBytes = AtomicLong(task.uploadedBytes)
        // Falls back to the staged file size when no total has been stored yet.
        val totalBytes = AtomicLong(task.totalBytes.takeIf { it > 0L } ?: task.fileSize)
        val startedAt = SystemClock.elapsedRealtime()
        LogUtil.i(
            TAG,
            "上传任务开始: ${taskLogInfo(task)}, retry=${task.retryCount}, progress=${task.progress}%, size=${formatBytes(task.fileSize)}",
        )
        try {
            NetworkPriorityCoordinator.awaitIdle()
            // Checked again after the wait because the account may have changed. Throwing a
            // CancellationException subtype sends this to the pause branch.
            if (MMKVUtils.getInt("user_id") != task.userId) throw AccountChangedException()
            val url = OSSManager.resumableUpload(
                task.objectName,
                task.localPath,
                task.checkpointDirectory,
            ) { current, total ->
                uploadedBytes.set(current)
                // Keeps the last positive total, so progress can still be computed if a callback
                // reports 0.
                if (total > 0L) totalBytes.set(total)
                logUploadProgress(task, current, total, lastLoggedProgressBucket)
                // Persist progress at most once per PROGRESS_UPDATE_INTERVAL_MS.
                val now = SystemClock.elapsedRealtime()
                val lastSavedAt = lastProgressSavedAt.get()
                // compareAndSet lets only one concurrent callback claim an interval. Writes run in
                // their own coroutines, so the upload callback never waits on the database.
                if (now - lastSavedAt >= PROGRESS_UPDATE_INTERVAL_MS && lastProgressSavedAt.compareAndSet(lastSavedAt, now)) {
                    scope.launch {
                        dao.updateProgress(task.id, calculateProgress(current, total), current, total, System.currentTimeMillis())
                    }
                }
            }
            // Checkpoint and staged copy are removed only after success is recorded.
            dao.markSuccess(task.id, url, System.currentTimeMillis())
            deleteCheckpointDirectory(task)
            deleteStagedFile(task)
            LogUtil.i(
                TAG,
                "上传任务结束（成功）: ${taskLogInfo(task)}, progress=100%, " +
                    "uploaded=${formatBytes(totalBytes.get())}, duration=${formatDuration(SystemClock.elapsedRealtime() - startedAt)}, url=$url",
            )
        } catch (error: CancellationException) {
            // A cancel request leaves the status to cancelInternal. Any other cancellation
            // (account change, priority preemption) is a pause.
            val deleted = deletionRequests.contains(task.id)
            // NonCancellable because this coroutine is already cancelled, and a suspending dao
            // call would otherwise throw at once.
            withContext(NonCancellable) {
                if (!deleted) {
                    dao.updateStatus(task.id, "PENDING", null, System.currentTimeMillis())
                }
            }
            val reason = if (deleted) "取消" else "暂停"
            LogUtil.i(
                TAG,
                "上传任务结束（$reason）: ${taskLogInfo(task)}, progress=${calculateProgress(uploadedBytes.get(), totalBytes.get())}%, " +
                    "uploaded=${formatBytes(uploadedBytes.get())}/${formatBytes(totalBytes.get())}, duration=${formatDuration(SystemClock.elapsedRealtime() - startedAt)}, reason=${error.message.orEmpty()}",
            )
        } catch (error: Throwable) {
            val now = System.currentTimeMillis()
            // retryCount is the value on the claimed row; with MAX_RETRY_COUNT 20, the error after
            // the twentieth retry fails the task.
            if (isPermanentUploadError(error) || task.retryCount >= MAX_RETRY_COUNT) {
                dao.updateStatus(task.id, "FAILED", error.message, now)
                LogUtil.e(
                    TAG,
                    "上传任务结束（失败）: ${taskLogInfo(task)}, retry=${task.retryCount}, progress=${calculateProgress(uploadedBytes.get(), totalBytes.get())}%, " +
                        "duration=${formatDuration(SystemClock.elapsedRealtime() - startedAt)}, error=${error.message.orEmpty()}",
                    error,
                )
            } else {
                // retryCount 2 gives 4 × 15s = 60s; retryCount 6 or more gives 64 × 15s = 960s,
                // capped to 900s.
                val delay = calculateRetryDelay(task.retryCount)
                dao.scheduleRetry(task.id, now + delay, error.message, now)
                // This timer wakes the scheduler when the retry is due, alongside any wake from
                // scheduleNextWake.
                scheduleWake(delay)
                LogUtil.w(
                    TAG,
                    "上传任务结束（等待重试）: ${taskLogInfo(task)}, nextRetry=${task.retryCount + 1}, " +
                        "delay=${formatDuration(delay)}, progress=${calculateProgress(uploadedBytes.get(), totalBytes.get())}%, " +
                        "duration=${formatDuration(SystemClock.elapsedRealtime() - startedAt)}, error=${error.message.orEmpty()}",
                    error,
                )
            }
        }
    }

    private fun observeNetworkPriority() {
        scope.launch {
            // Higher-priority network work preempts the running upload; uploads resume once it is idle.
            NetworkPriorityCoordinator.isHighPriorityActive.collect { busy ->
                if (busy) {
                    // Preemption pauses the task back to PENDING. The later idle emission sends a
                    // wake, and awaitIdle in the scheduler holds new claims until then.
                    activeUploadJob?.cancel(PriorityPreemptedException())
                } else {
                    wakeSignal.trySend(Unit)
                }
            }
        }
    }

    private fun registerNetworkCallback() {
        // A failed registration is only logged; uploads still start from the other wake sources.
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(UploadTaskManagerNetworkCallback())
        }.onFailure { error ->
            LogUtil.w(TAG, "注册网络监听失败: ${error.message}")
        }
    }

    /**
     * True when no local state remains. False when aborting the OSS multipart upload failed; the
     * checkpoint and staged files are then kept for a later try.
     */
    internal suspend fun abortAndDeleteCheckpoint(task: UploadTaskEntity): Boolean {
        // Without a checkpoint no multipart upload was started, so only local files remain.
        if (!File(task.checkpointDirectory).exists()) {
            deleteCheckpointDirectory(task)
            deleteStagedFile(task)
            return true
        }
        val result = runCatching {
            OSSManager.abortResumableUpload(task.objectName, task.localPath, task.checkpointDirectory)
            true
        }
        result.exceptionOrNull()?.let { error ->
            LogUtil.w(TAG, "终止 OSS 分片失败: ${error.message}")
        }
        // Files are kept because a later abort needs the same object name, local path and
        // checkpoint directory.
        if (!result.getOrDefault(false)) return false
        deleteCheckpointDirectory(task)
        deleteStagedFile(task)
        return true
    }

    private fun deleteCheckpointDirectory(task: UploadTaskEntity) {
        // Best-effort: errors are swallowed and callers never check the result.
        runCatching { File(task.checkpointDirectory).deleteRecursively() }
    }

    private fun deleteStagedFile(task: UploadTaskEntity) {
        runCatching { File(task.localPath).delete() }
    }

    /**
     * Returns null on any failure, including a short or empty copy. Overwriting is allowed because
     * the name is keyed by a fresh task id.
     */
    internal fun stageUploadFile(sourceFile: File, taskId: String, extension: String): File? {
        return runCatching {
            val stagingDirectory = File(appContext.filesDir, "upload_sources")
            check(stagingDirectory.exists() || stagingDirectory.mkdirs()) { "无法创建上传暂存目录" }
            val stagedFile = File(stagingDirectory, "$taskId.$extension")
            sourceFile.copyTo(stagedFile, overwrite = true)
            check(stagedFile.length() == sourceFile.length() && stagedFile.length() > 0L) { "上传文件暂存不完整" }
            stagedFile
        }.onFailure { error ->
            LogUtil.e(TAG, "暂存上传文件失败: ${error.message}", error)
        }.getOrNull()
    }

    /**
     * Video types need a positive logId and ignore taskId and extension, so the same logId always
     * maps to the same object. OTHER uses pathSegment, userId and the task id.
     */
    internal fun buildObjectName(type: UploadTaskType, userId: Int, logId: Int?, taskId: String, extension: String): String? {
        return when (type) {
            UploadTaskType.RECORDED_VIDEO, UploadTaskType.DIGITAL_HUMAN_VIDEO -> {
                if (logId != null && logId > 0) {
                    "user_video/$userId/${logId}_original.mp4"
                } else {
                    LogUtil.e(TAG, "原视频上传缺少有效 logId: $logId")
                    null
                }
            }
            UploadTaskType.COMPOSED_VIDEO -> {
                if (logId != null && logId > 0) {
                    "user_video/$userId/${logId}_composed.mp4"
                } else {
                    LogUtil.e(TAG, "合成视频上传缺少有效 logId: $logId")
                    null
                }
            }
            UploadTaskType.OTHER -> "video/${type.pathSegment}/$userId/$taskId.$extension"
        }
    }

    /**
     * Deletes staged files that no row's localPath references, such as copies staged before an
     * insert that never happened.
     */
    internal suspend fun cleanupOrphanedStagedFiles() {
        val referencedPaths = dao.getAllLocalPaths().toHashSet()
        // listFiles returns null when the directory is missing; this is treated as empty.
        val stagedFiles = File(appContext.filesDir, "upload_sources").listFiles() ?: emptyArray()
        stagedFiles
            .filter { it.absolutePath !in referencedPaths }
            .forEach { file -> runCatching { file.delete() } }
    }

    /**
     * Which terminal rows count as cleanable is decided by the dao query.
     */
    internal suspend fun cleanupTerminalTaskFiles() {
        dao.getCleanableTerminalTasks().forEach { task ->
            deleteCheckpointDirectory(task)
            deleteStagedFile(task)
        }
    }

    /**
     * Retries OSS cleanup for this user's CANCELLING rows, under enqueueMutex so it cannot race
     * cancel or delete on the same rows.
     */
    private suspend fun recoverCancellingTasks(userId: Int) {
        var cleanupPending = false
        enqueueMutex.withLock {
            for (task in dao.getCancellingTasks(userId)) {
                val aborted = abortAndDeleteCheckpoint(task)
                if (!aborted) cleanupPending = true
                dao.updateStatus(
                    task.id,
                    if (aborted) "CANCELLED" else "CANCELLING",
                    if (aborted) null else "等待网络恢复后继续清理 OSS 分片",
                    System.currentTimeMillis(),
                )
            }
        }
        // One delayed wake covers all rows that still need cleanup.
        if (cleanupPending) {
            scheduleWake(BASE_RETRY_DELAY_MS)
        }
    }

    /**
     * No wake is set when there are no candidates or the earliest attempt is not in the future.
     */
    private suspend fun scheduleNextWake(now: Long, userId: Int) {
        val earliestAttemptAt = dao.getEarliestAttemptAt(userId) ?: return
        if (earliestAttemptAt > now) {
            scheduleWake(earliestAttemptAt - now)
        }
    }

    /**
     * Every call starts its own timer; overlapping timers just send extra wakes, which the channel
     * merges.
     */
    private fun scheduleWake(delayMillis: Long) {
        scope.launch {
            delay(delayMillis)
            wakeSignal.trySend(Unit)
        }
    }

    // Exponential backoff: 15s doubled per retry (up to 2^6), capped at 15 minutes.
    private fun calculateRetryDelay(retryCount: Int): Long {
        // Shifting by at most 6 caps the multiplier at 64 before the 15-minute limit is applied.
        return ((1L shl minOf(retryCount, 6)) * BASE_RETRY_DELAY_MS).coerceAtMost(MAX_RETRY_DELAY_MS)
    }

    // Errors that retrying cannot fix (credentials, bucket or object name problems).
    private fun isPermanentUploadError(error: Throwable): Boolean {
        // Joins the messages of the whole cause chain and lowercases with ROOT, so matching does
        // not depend on the device locale.
        val message = generateSequence(error) { it.cause }
            .joinToString(" ") { it.message.orEmpty() }
            .lowercase(Locale.ROOT)
        return listOf(
            "accessdenied",
            "access denied",
            "invalidaccesskeyid",
            "invalid security token",
            "nosuchbucket",
            "invalidbucketname",
            "invalidobjectname",
        ).any { message.contains(it) }
    }

    internal fun logUploadProgress(task: UploadTaskEntity, current: Long, total: Long, lastLoggedProgressBucket: AtomicLong) {
        val progress = calculateProgress(current, total)
        // Buckets are multiples of 5 rounded down, and 100 is reached only at completion; 99% maps
        // to 95.
        val bucket = if (progress < 100) (progress / PROGRESS_LOG_STEP_PERCENT * PROGRESS_LOG_STEP_PERCENT).toLong() else 100L
        // CAS loop: only the caller that raises the bucket logs, so concurrent callbacks never log
        // the same or a lower bucket twice.
        while (true) {
            val lastBucket = lastLoggedProgressBucket.get()
            if (bucket <= lastBucket) return
            if (lastLoggedProgressBucket.compareAndSet(lastBucket, bucket)) break
        }
        LogUtil.i(
            TAG,
            "上传任务进度: ${taskLogInfo(task)}, progress=$progress%, uploaded=${formatBytes(current)}/${formatBytes(total)}",
        )
    }

    internal fun calculateProgress(current: Long, total: Long): Int {
        if (total <= 0L) return 0
        // current is clamped to the range 0 to total; 512 of 2048 gives 25.
        return (current.coerceIn(0L, total).toDouble() / total * 100.0).toInt().coerceIn(0, 100)
    }

    internal fun taskLogInfo(task: UploadTaskEntity): String {
        return "id=${task.id}, type=${task.type}, userId=${task.userId}, object=${task.objectName}"
    }

    /**
     * Binary units with two decimals, and Locale.US for a dot separator; negatives show as 0 B,
     * and 1536 gives 1.50 KB.
     */
    internal fun formatBytes(bytes: Long): String {
        val value = bytes.coerceAtLeast(0L)
        return when {
            value < 1024L -> "$value B"
            value < 1024L * 1024L -> String.format(Locale.US, "%.2f KB", value / 1024.0)
            value < 1024L * 1024L * 1024L -> String.format(Locale.US, "%.2f MB", value / (1024.0 * 1024.0))
            else -> String.format(Locale.US, "%.2f GB", value / (1024.0 * 1024.0 * 1024.0))
        }
    }

    /**
     * 90000 ms formats as 1.5min and 2500 ms as 2.5s.
     */
    private fun formatDuration(durationMillis: Long): String {
        val value = durationMillis.coerceAtLeast(0L)
        return when {
            value < 1000L -> "${value}ms"
            value < 60_000L -> String.format(Locale.US, "%.1fs", value / 1000.0)
            else -> String.format(Locale.US, "%.1fmin", value / 60_000.0)
        }
    }

    internal fun checkInitialized() {
        check(initialized) { "UploadTaskManager 尚未初始化" }
    }

    /**
     * Subclassing CancellationException means cancelling with these sends uploadTask to its
     * pause-or-cancel branch, not its failure branch.
     */
    internal class AccountChangedException : CancellationException("登录账号已切换")

    internal class PriorityPreemptedException : CancellationException("高优先级网络任务抢占")

    internal class TaskDeletedException : CancellationException("上传任务已取消")

    /**
     * A null job means the claimed task was failed without launching an upload.
     */
    private data class TaskExecution(val taskId: String, val job: Job?)
}
