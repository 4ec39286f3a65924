package com.lorbezo.ai.util.aliyun

/**
 * Region and endpoint both name Beijing and must change together.
 */
private const val REGION = "cn-beijing"  // 阿里云北京节点
private const val ENDPOINT = "oss-cn-beijing.aliyuncs.com"
private const val TAG = "OSSManager"
