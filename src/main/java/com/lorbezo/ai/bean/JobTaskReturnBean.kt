/*
 * Holds a nullable execute_id alongside an integer code and a nullable msg.
 */
package com.lorbezo.ai.bean

data class JobTaskReturnBean (

    val execute_id:String?,
    val code : Int,
    val msg :String?


)
