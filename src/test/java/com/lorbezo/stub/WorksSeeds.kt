package com.lorbezo.stub

/** For tests of My works: state the backend stand-in would hold after shooting or generating. */
object WorksSeeds {

    /** A shot of library script [scriptId] with its video uploaded as [kind] ("original" or "composed"). */
    fun videoLog(store: Store, account: Store.Account, scriptId: Int, shootStatus: Int, kind: String?, createTime: Long): Store.VideoLog =
        synchronized(store) {
            store.newVideoLog(account.id, scriptId, shootStatus).also { log ->
                log.createTime = createTime
                if (kind != null) {
                    val key = "video/${account.id}/${log.logId}_$kind.mp4"
                    store.putObject(key, ByteArray(2048) { it.toByte() }, "video/mp4", account.id)
                    log.videoKeys[kind] = key
                }
            }
        }

    /** A digital-human task in [status], started now and due in a minute. */
    fun digitalHumanTask(store: Store, account: Store.Account, id: Int, status: String, createTime: Long): DigitalHumanRoutes.Task =
        synchronized(store) {
            val task = DigitalHumanRoutes.Task()
            task.id = id
            task.taskId = "task$id"
            task.status = status
            task.text = "数字人口播"
            task.startTime = System.currentTimeMillis() / 1000
            task.endTime = task.startTime + 60
            task.createTime = createTime
            DigitalHumanRoutes.space(store, account).tasks.add(0, task)
            task
        }

    fun plan(store: Store, account: Store.Account): Set<Int> = synchronized(store) { HashSet(store.content.plan(account)) }
}
