package com.sydevia.salepush

/** A bare HTTP response: the status code and the body as text. */
class HttpReply(val status: Int, val body: String)
