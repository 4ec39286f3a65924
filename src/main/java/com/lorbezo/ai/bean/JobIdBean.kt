/*
 * Holds workflow and execute ids plus untyped input data; only inputData has no default value.
 */
package com.lorbezo.ai.bean

data class JobIdBean(
    val workflowId: String? = "7524245813851357184",
    val executeId:  String? = "",
    val inputData:  Any?
)
