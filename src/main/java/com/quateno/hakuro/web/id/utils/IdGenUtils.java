/*
 * Static shortcut that looks up the generator bean in the application context on every call.
 */
package com.quateno.hakuro.web.id.utils;

import com.quateno.hakuro.web.context.util.ApplicationContextUtils;
import com.quateno.hakuro.web.id.core.IdGen;

public class IdGenUtils {

    /**
     * ID生成
     * @return 唯一ID
     */
    public static long next(){
        return ApplicationContextUtils.getBean(IdGen.class).next();
    }
}
