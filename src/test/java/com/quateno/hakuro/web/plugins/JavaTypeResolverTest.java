/*
 * Runs MyBatis Generator over a one-table in-memory H2 database, using the test's
 * generatorConfig.xml. It checks that the delete_flag column's model field becomes BooleanTypeEnum
 * while the mapper keeps its TINYINT JDBC type and the other columns get standard types.
 */
package com.quateno.hakuro.web.plugins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mybatis.generator.api.MyBatisGenerator;
import org.mybatis.generator.config.xml.ConfigurationParser;
import org.mybatis.generator.internal.DefaultShellCallback;

class JavaTypeResolverTest {

    @Test
    void deleteFlagColumnGetsTheEnumType(@TempDir Path target) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the generator's own connection still sees the table. DATABASE_TO_LOWER keeps names
        // lowercase.
        String url = "jdbc:h2:mem:generator;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            connection.createStatement().execute("create table user_info (id bigint primary key, name varchar(64), delete_flag tinyint)");
        }
        Properties properties = new Properties();
        // The URL and output directory are passed as properties to fill placeholders in the
        // configuration file.
        properties.setProperty("url", url);
        properties.setProperty("target", target.toString());
        List<String> warnings = new ArrayList<>();
        new MyBatisGenerator(new ConfigurationParser(properties, warnings).parseConfiguration(getClass().getResourceAsStream("/generatorConfig.xml")),
                new DefaultShellCallback(true), warnings).generate(null);

        String model = Files.readString(target.resolve("com/example/model/UserInfo.java"));
        assertTrue(model.contains("import com.quateno.hakuro.framework.core.enums.BooleanTypeEnum;"), model);
        assertTrue(model.contains("private BooleanTypeEnum deleteFlag;"), model);
        assertTrue(model.contains("private Long id;") && model.contains("private String name;"), model);
        String mapper = Files.readString(target.resolve("com/example/mapper/UserInfoMapper.xml"));
        // Only the Java type changes; the column's JDBC type stays TINYINT.
        assertTrue(mapper.contains("column=\"delete_flag\" jdbcType=\"TINYINT\""), mapper);
        assertTrue(mapper.contains("column=\"id\" jdbcType=\"BIGINT\"") && mapper.contains("column=\"name\" jdbcType=\"VARCHAR\""), mapper);
    }
}
