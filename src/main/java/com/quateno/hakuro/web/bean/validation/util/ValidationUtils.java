/*
 * Fetches the validator registered by ValidationAutoConfiguration from the application context by
 * its bean name, and fails fast when it is absent.
 */
package com.quateno.hakuro.web.bean.validation.util;

import com.quateno.hakuro.web.bean.validation.config.ValidationAutoConfiguration;
import com.quateno.hakuro.web.context.util.ApplicationContextUtils;

import javax.validation.Validator;

import org.springframework.util.Assert;

/**
 * 参数校验工具类
 *
 */
public class ValidationUtils {

    /**
     * 获取校验Bean
     *
     * @return javax.validation.Validator
     */
    public static Validator getValidator() {
        Validator validator = (Validator) ApplicationContextUtils.getBean(ValidationAutoConfiguration.DEF_NAME);
        // Spring's Assert throws IllegalArgumentException with this message if the lookup returned
        // null.
        Assert.notNull(validator, "参数校验Bean[Validator]为空，请检查相关依赖");
        return validator;
    }

}
