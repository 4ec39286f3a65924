/*
 * Room access layer for the upload_task queue, scoped per user for scheduling. A worker claims the
 * next due task with claimNextRunnable, which moves it from PENDING to RUNNING; it then writes
 * progress and ends with markSuccess, scheduleRetry (back to PENDING with a later time) or
 * updateStatus. resetInterruptedTasks returns RUNNING rows to PENDING, and the local-path and
 * terminal-task queries feed file cleanup.
 */
package com.lorbezo.ai.util.upload

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface UploadTaskDao {

    /**
     * REPLACE overwrites any existing row that clashes on a key instead of failing; the result is
     * the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(task: UploadTaskEntity): Long

    /**
     * Room re-emits this list whenever the table changes, newest update first.
     */
    @Query("SELECT * FROM upload_task ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<UploadTaskEntity>>

    /**
     * Only due tasks qualify; at now=1000, a priority-2 task due at 900 beats a priority-1 task
     * due at 500, and a task due at 1100 is skipped.
     */
    @Query(
        "SELECT * FROM upload_task WHERE status = 'PENDING' AND next_attempt_at <= :now " +
            "AND user_id = :userId ORDER BY priority DESC, next_attempt_at ASC LIMIT 1"
    )
    suspend fun getNextRunnable(now: Long, userId: Int): UploadTaskEntity?

    @Transaction
    suspend fun claimNextRunnable(now: Long, userId: Int): UploadTaskEntity? {
        val task = getNextRunnable(now, userId) ?: return null
        // The update re-checks PENDING and due time, so if another claimer moved the row first,
        // zero rows change and null is returned instead of a double claim.
        val updatedRows = markRunningIfRunnable(task.id, now)
        return if (updatedRows == 1) task else null
    }

    @Query(
        "UPDATE upload_task SET status = 'RUNNING', updated_at = :now " +
            "WHERE id = :taskId AND status = 'PENDING' AND next_attempt_at <= :now"
    )
    /**
     * Returns the number of rows changed, which is 0 or 1 because it matches on id.
     */
    suspend fun markRunningIfRunnable(taskId: String, now: Long): Int

    // 该用户待上传任务中最早的下次尝试时间；无则为 null。
    @Query(
        "SELECT MIN(next_attempt_at) FROM upload_task WHERE user_id = :userId AND status = 'PENDING'"
    )
    suspend fun getEarliestAttemptAt(userId: Int): Long?

    // 仍处于取消过渡期（CANCELLING）的任务。
    @Query("SELECT * FROM upload_task WHERE status = 'CANCELLING' AND user_id = :userId")
    suspend fun getCancellingTasks(userId: Int): List<UploadTaskEntity>

    @Query("SELECT * FROM upload_task WHERE id = :taskId LIMIT 1")
    suspend fun getById(taskId: String): UploadTaskEntity?

    @Query("SELECT * FROM upload_task WHERE business_key = :businessKey LIMIT 1")
    suspend fun getByBusinessKey(businessKey: String): UploadTaskEntity?

    @Query(
        "UPDATE upload_task SET status = :status, error_message = :errorMessage, updated_at = :now " +
            "WHERE id = :taskId"
    )
    /**
     * Unlike updateProgress, this has no status guard and overwrites whatever state the row holds.
     */
    suspend fun updateStatus(taskId: String, status: String, errorMessage: String?, now: Long)

    @Query(
        "UPDATE upload_task SET status = 'PENDING', retry_count = retry_count + 1, " +
            "next_attempt_at = :nextAttemptAt, error_message = :errorMessage, updated_at = :now " +
            "WHERE id = :taskId"
    )
    /**
     * retry_count is incremented in SQL, so the caller never has to read the current count.
     */
    suspend fun scheduleRetry(taskId: String, nextAttemptAt: Long, errorMessage: String?, now: Long)

    /**
     * Every progress write also clears error_message. It lands only while the task is RUNNING, so
     * a write that runs after the final status leaves SUCCESS, CANCELLING, CANCELLED or PENDING.
     */
    @Query(
        "UPDATE upload_task SET progress = :progress, uploaded_bytes = :uploadedBytes, " +
            "total_bytes = :totalBytes, error_message = NULL, updated_at = :now WHERE id = :taskId AND status = 'RUNNING'"
    )
    suspend fun updateProgress(taskId: String, progress: Int, uploadedBytes: Long, totalBytes: Long, now: Long)

    @Query(
        "UPDATE upload_task SET status = 'SUCCESS', progress = 100, remote_url = :remoteUrl, " +
            "updated_at = :now, error_message = NULL WHERE id = :taskId"
    )
    /**
     * No status guard, so this also overrides CANCELLING or CANCELLED rows.
     */
    suspend fun markSuccess(taskId: String, remoteUrl: String?, now: Long)

    @Query("DELETE FROM upload_task WHERE id = :taskId")
    suspend fun delete(taskId: String)

    // 把仍处于 RUNNING 的任务重置为 PENDING，以便继续上传；CANCELLING 状态保持不变。
    @Query("UPDATE upload_task SET status = 'PENDING', updated_at = :now WHERE status = 'RUNNING'")
    suspend fun resetInterruptedTasks(now: Long)

    // 未进入终态的任务的本地文件路径。
    @Query("SELECT local_path FROM upload_task WHERE status NOT IN ('SUCCESS', 'FAILED_PERMANENT', 'CANCELLED', 'SKIPPED', 'SPLIT', 'DUPLICATE')")
    suspend fun getAllLocalPaths(): List<String>

    // 已进入终态、可清理本地文件的任务，以及 T4_SPLIT 子分片任务。
    @Query(
        "SELECT * FROM upload_task WHERE status IN " +
            "('SUCCESS', 'FAILED_PERMANENT', 'CANCELLED', 'SKIPPED') OR local_path LIKE '%/T4_SPLIT/%'"
    )
    /**
     * Because of the OR, rows whose path contains /T4_SPLIT/ match whatever their status,
     * including SPLIT and DUPLICATE.
     */
    suspend fun getCleanableTerminalTasks(): List<UploadTaskEntity>
}
