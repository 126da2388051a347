/*
 * Runtime exception that wraps storage, IO and SDK failures; only the constructor taking a cause
 * is public.
 */
package io.github.vellezo.oss.exception;

import org.springframework.core.NestedRuntimeException;

/**
 * 通用异常
 *
 **/
public class OssClientException extends NestedRuntimeException
{

    @SuppressWarnings("unused")
    private OssClientException(String msg) {
        super(msg);
    }

    public OssClientException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
