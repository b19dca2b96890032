package com.quateno.hakuro.framework.core.enums;

/**
 * Stand-in for the framework library's yes/no enum, the Java type of a delete_flag column.
 */
public enum BooleanTypeEnum {
    NO,
    YES
}
