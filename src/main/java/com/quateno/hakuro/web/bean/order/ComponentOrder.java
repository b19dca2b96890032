package com.quateno.hakuro.web.bean.order;

import org.springframework.core.PriorityOrdered;

/**
 * 组件执行顺序相关接口
 *
 */
public interface ComponentOrder extends PriorityOrdered {

    /**
     * 基础校验
     */
    int BASIC_VALIDATION = -1;

    /**
     * 业务安全校验
     */
    int CUSTOM_VALIDATION = 1;
}
