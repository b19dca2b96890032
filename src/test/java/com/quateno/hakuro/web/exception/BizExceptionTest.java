/*
 * Checks the code and message that BizException carries from each of its three constructors: a
 * Typeable, a plain code with a message, and a Typeable with format arguments.
 */
package com.quateno.hakuro.web.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quateno.hakuro.framework.core.interfaces.Typeable;

import org.junit.jupiter.api.Test;

class BizExceptionTest {

    /**
     * The enum's getCode returns Integer, narrowing Typeable's Object return type.
     */
    enum ErrorCode implements Typeable {
        NOT_FOUND(404, "missing %s");

        private final Integer code;
        private final String message;

        ErrorCode(Integer code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public Integer getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    @Test
    void carriesCodeAndMessageFromEachConstructor() {
        // The caught exception is held as a Typeable, so BizException itself exposes getCode and
        // getMessage.
        Typeable fromTypeable = assertThrows(BizException.class, () -> { throw new BizException(ErrorCode.NOT_FOUND); });
        // The Integer code 404 comes back as the text "404".
        assertEquals("404", fromTypeable.getCode());
        assertEquals("missing %s", fromTypeable.getMessage());
        BizException plain = assertThrows(BizException.class, () -> { throw new BizException("E1", "failed"); });
        assertEquals("E1", plain.getCode());
        assertEquals("failed", plain.getMessage());
        BizException formatted = assertThrows(BizException.class, () -> { throw new BizException(ErrorCode.NOT_FOUND, "id"); });
        assertEquals("404", formatted.getCode());
        // The argument fills the %s, turning "missing %s" into "missing id".
        assertEquals("missing id", formatted.getMessage());
    }
}
