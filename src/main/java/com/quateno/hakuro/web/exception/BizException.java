/*
 * Unchecked business exception that carries a string code with its message, given directly or
 * taken from a Typeable whose code is converted with toString.
 */
package com.quateno.hakuro.web.exception;

import com.quateno.hakuro.framework.core.interfaces.Typeable;

import java.util.Locale;

/**
 * 业务异常
 */
public class BizException extends RuntimeException implements Typeable {

    private static final long serialVersionUID = 1L;

    private String code;

    public BizException(Typeable typeable) {
        this(typeable.getCode().toString(), typeable.getMessage());
    }

    public BizException(String code, String message) {
        super(message);
        this.code = code;
    }

    public BizException(Typeable typeable, Object... args) {
        // The Typeable message serves as a format pattern, so "order %s missing" with the argument
        // "A1" gives "order A1 missing".
        this(typeable.getCode().toString(), String.format(Locale.getDefault(), typeable.getMessage(), args));
    }

    @Override
    public String getCode() {
        return code;
    }
}
