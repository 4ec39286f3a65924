package com.lorbezo.ai.network

import java.io.IOException

/**
 * token 过期异常。
 */
class TokenExpiredException(message: String) : IOException(message)
