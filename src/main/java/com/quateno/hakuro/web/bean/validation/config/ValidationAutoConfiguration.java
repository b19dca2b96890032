/*
 * Registers, when the Bean Validation API is on the classpath, a Spring validator factory bean
 * named "validator" whose provider is Apache BVal.
 */
package com.quateno.hakuro.web.bean.validation.config;

import com.quateno.hakuro.framework.core.bean.Log;
import com.quateno.hakuro.framework.utils.log.LogUtils;

import javax.validation.ValidatorFactory;

import org.apache.bval.jsr.ApacheValidationProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

/**
 * Bean校验初始化
 *
 */
@ConditionalOnClass(ValidatorFactory.class)
public class ValidationAutoConfiguration {

    /**
     * Bean name shared with ValidationUtils, which looks the validator up by this string; renaming
     * one without the other breaks that lookup.
     */
    public static final String DEF_NAME = "validator";

    /**
     * 初始化本地校验Bean工厂
     *
     * @return LocalValidatorFactoryBean
     */
    @Bean(name = DEF_NAME)
    public LocalValidatorFactoryBean localValidatorFactoryBean() {
        LogUtils.info(Log.RUNNER_DIGEST_LOGGER, "初始化参数校验[Validator]");
        LocalValidatorFactoryBean localValidatorFactoryBean = new LocalValidatorFactoryBean();
        localValidatorFactoryBean.setProviderClass(ApacheValidationProvider.class);
        return localValidatorFactoryBean;
    }

}
