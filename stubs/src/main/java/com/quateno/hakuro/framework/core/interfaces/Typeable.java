package com.quateno.hakuro.framework.core.interfaces;

/**
 * Stand-in for the framework library's type contract: something with a code and a message, such
 * as an application's error-code enum.
 */
public interface Typeable {

    Object getCode();

    String getMessage();
}
