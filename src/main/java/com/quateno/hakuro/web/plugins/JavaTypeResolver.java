package com.quateno.hakuro.web.plugins;

import com.quateno.hakuro.framework.core.enums.BooleanTypeEnum;

import org.mybatis.generator.api.IntrospectedColumn;
import org.mybatis.generator.api.dom.java.FullyQualifiedJavaType;
import org.mybatis.generator.internal.types.JavaTypeResolverDefaultImpl;

/**
 * 通过重写 {@link JavaTypeResolverDefaultImpl} 实现对字段类型的处理
 */
public class JavaTypeResolver extends JavaTypeResolverDefaultImpl {

    /**
     * Only a column named exactly delete_flag is remapped.
     */
    private final String COLUMN_NAME = "delete_flag";

    @Override
    public FullyQualifiedJavaType calculateJavaType(IntrospectedColumn introspectedColumn) {
        // 对个别字段类型作特殊处理
        if(COLUMN_NAME.equals(introspectedColumn.getActualColumnName())){
            // The Java type and the JDBC type name below must use the same column check.
            return new FullyQualifiedJavaType(BooleanTypeEnum.class.getName());
        }
        return super.calculateJavaType(introspectedColumn);
    }

    @Override
    public String calculateJdbcTypeName(IntrospectedColumn introspectedColumn) {
        // 对个别字段类型作特殊处理
        if(COLUMN_NAME.equals(introspectedColumn.getActualColumnName())){
            // The column keeps its own JDBC type name, one that MyBatis can resolve; only the Java
            // type is the enum.
            return super.calculateJdbcTypeName(introspectedColumn);
        }
        return super.calculateJdbcTypeName(introspectedColumn);
    }
}
