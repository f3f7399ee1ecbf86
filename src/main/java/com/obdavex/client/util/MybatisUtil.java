/*
 * Builds the database access lazily. The first getSqlSession call creates a pooled SQLite data
 * source, loads four XML mappers into one MyBatis Configuration, creates the tables, and wraps
 * everything in a SqlSessionManager. init runs under the class lock, and only while sqlSession is
 * null. If a mapper or schema step throws IllegalStateException, sqlSession stays null, so the
 * next call tries again. executeSql bypasses MyBatis and runs raw SQL on a pooled connection while
 * holding DB_LOCK.
 */
package com.obdavex.client.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.SqlSessionManager;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLite 数据库 (CONFIG_HOME/client.db) 上的 MyBatis。
 * getSqlSession() 返回线程安全的会话: 每次调用在自己的连接上执行并自动提交。
 */
public class MybatisUtil {

    private static final Logger log = LoggerFactory.getLogger(MybatisUtil.class);

    /**
     * 全局写锁
     */
    public static final Object DB_LOCK = new Object();

    private static final String[] MAPPERS = {"mapper/DownloaderItemEntityMapper.xml", "mapper/HostCookieEntityMapper.xml",
            "mapper/VideoListEntityMapper.xml", "mapper/ParseHistoryEntityMapper.xml"};

    /**
     * "if not exists" makes a rerun on an existing database harmless, but existing tables are not
     * altered to match these definitions.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE if not exists downloader_item (id INTEGER PRIMARY KEY, title TEXT, video_info TEXT, status TEXT, file_size TEXT, update_time DATETIME)",
            "CREATE TABLE if not exists host_cookie (id INTEGER PRIMARY KEY AUTOINCREMENT, host TEXT, content TEXT, create_time TEXT)",
            "CREATE INDEX if not exists idx_host_cookie_host ON host_cookie(host)",
            "CREATE TABLE if not exists video_list (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, vid TEXT, host TEXT, has_more INTEGER, "
                    + "list_order INTEGER, content TEXT, end_cursor TEXT, create_time TEXT)",
            "CREATE INDEX if not exists idx_video_list_host_vid ON video_list(host, vid)"
    };

    private static SqlSessionManager sqlSession;

    private static PooledDataSource dataSource;

    public static synchronized SqlSession getSqlSession() {
        if (sqlSession == null) {
            init();
        }
        return sqlSession;
    }

    /**
     * 执行一条 SQL, 出错时抛出异常
     */
    public static void executeSql(String sql) throws SQLException {
        // Called only for its side effect of running init, so dataSource is set.
        getSqlSession();
        synchronized (DB_LOCK) {
            // Auto-commit is on from init, so the statement commits by itself.
            try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
        }
    }

    public static File getDbFile() {
        return new File(SystemUtil.CONFIG_HOME, "client.db");
    }

    private static void init() {
        File dbFile = getDbFile();
        dbFile.getParentFile().mkdirs();
        Properties driverProperties = new Properties();
        // SQLite waits up to 30000 ms on a locked database before failing.
        driverProperties.setProperty("busy_timeout", "30000");
        dataSource = new PooledDataSource("org.sqlite.JDBC", "jdbc:sqlite:" + dbFile.getAbsolutePath(), driverProperties);
        dataSource.setDefaultAutoCommit(true);
        Configuration configuration = new Configuration(new Environment("sqlite", new JdbcTransactionFactory(), dataSource));
        // Maps underscore columns to camel-case properties, so update_time fills updateTime.
        configuration.setMapUnderscoreToCamelCase(true);
        configuration.setCacheEnabled(false);
        for (String mapper : MAPPERS) {
            try (InputStream in = Resources.getResourceAsStream(mapper)) {
                // Shares the configuration's SQL fragments, so includes across mappers resolve.
                new XMLMapperBuilder(in, configuration, mapper, configuration.getSqlFragments()).parse();
            } catch (IOException e) {
                throw new IllegalStateException("mapper not found: " + mapper, e);
            }
        }
        // Tables exist before the first session is handed out.
        createSchema(dataSource);
        sqlSession = SqlSessionManager.newInstance(new SqlSessionFactoryBuilder().build(configuration));
        log.info("database: {}", dbFile.getAbsolutePath());
    }

    /**
     * Runs the statements in array order on one connection, so each index follows its table.
     */
    private static void createSchema(DataSource dataSource) {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : SCHEMA) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("create schema fail: " + e.getMessage(), e);
        }
    }
}
