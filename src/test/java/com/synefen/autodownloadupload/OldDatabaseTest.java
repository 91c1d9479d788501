/*
 * Integration tests against the database named by pull-config.datasource, each starting from a
 * freshly created file_download_log_ex table. They check three things: that oldDataProcessor
 * copies an id range into file_download_log, that batchExecuteSql rolls back on failure, and that
 * execCommand runs a SQL script and returns its errors. RUN makes the inserted URLs unique per
 * run, because file_download_log is never cleared.
 */
package com.synefen.autodownloadupload;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.digest.MD5;

import com.synefen.autodownloadupload.common.utils.DatabaseUtil;
import com.synefen.autodownloadupload.configs.PullConfig;
import com.synefen.autodownloadupload.entity.FileDownloadLog;
import com.synefen.autodownloadupload.service.FileDownloadLogService;
import com.synefen.autodownloadupload.service.PullDataService;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The old database that pull-config.datasource names, with the table it holds, and the helpers
 * that work on it.
 */
@SpringBootTest
class OldDatabaseTest {

    private static final String RUN = String.valueOf(System.currentTimeMillis());

    @Autowired
    private PullDataService pullDataService;
    @Autowired
    private PullConfig pullConfig;
    @Autowired
    private FileDownloadLogService fileDownloadLogService;

    private Connection connect() throws Exception {
        PullConfig.DatasourceConfig datasource = pullConfig.getDatasource();
        return DatabaseUtil.getConnection(datasource.getUrl(), datasource.getUsername(), datasource.getPassword());
    }

    /**
     * Builds the statement by string concatenation with a fixed createTime; the values passed here
     * hold no quotes.
     */
    private static String insert(long id, String fileUrl) {
        return "INSERT INTO file_download_log_ex (id, fileUrl, createTime) VALUES (" + id + ", '" + fileUrl + "', '2024-05-06 13:45:00')";
    }

    private long countIds(Connection connection, String where) throws Exception {
        // COUNT(*) always yields exactly one row, so next() is called without checking its result.
        try (ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM file_download_log_ex WHERE " + where)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @BeforeEach
    void createOldTable() throws Exception {
        try (Connection connection = connect()) {
            // Dropping the table first means rows from an earlier test or run never reach the next
            // one.
            DatabaseUtil.executeSql(connection, "DROP TABLE IF EXISTS file_download_log_ex");
            DatabaseUtil.executeSql(connection, "CREATE TABLE file_download_log_ex (id BIGINT NOT NULL PRIMARY KEY, fileUrl VARCHAR(2048), createTime DATETIME)");
        }
    }

    @Test
    void oldDataProcessorCopiesRowsInRangeWithMd5AndDate() throws Exception {
        String url = "http://old.example/" + RUN + "/";
        try (Connection connection = connect()) {
            // The last argument is the batch size: 3 splits these four inserts into batches of 3
            // and 1. Id 100006 lies far outside the range requested below.
            DatabaseUtil.batchExecuteSql(connection, Arrays.asList(insert(5, url + "5.jpg"), insert(6, url + "6.jpg"),
                    insert(7, url + "7.jpg"), insert(100006, url + "100006.jpg")), 3);
        }

        // Both bounds are inclusive: rows 6 and 7 must be copied, and rows 5 and 100006 must not.
        pullDataService.oldDataProcessor(6L, 7L);

        List<FileDownloadLog> copied = fileDownloadLogService.lambdaQuery().likeRight(FileDownloadLog::getFileUrl, url).list();
        assertThat(copied).extracting(FileDownloadLog::getFileUrl).containsExactlyInAnyOrder(url + "6.jpg", url + "7.jpg");
        for (FileDownloadLog fileLog : copied) {
            assertThat(fileLog.getMd5()).isEqualTo(MD5.create().digestHex(fileLog.getFileUrl(), "UTF-8"));
            assertThat(DateUtil.formatDateTime(fileLog.getCreateTime())).isEqualTo("2024-05-06 13:45:00");
        }
    }

    @Test
    void batchExecuteSqlRollsBackEarlierBatchesOnFailure() throws Exception {
        try (Connection connection = connect()) {
            // With batch size 2, both inserts form the first batch and the bad statement the
            // second. Zero rows afterwards shows the first batch, which had already run, was
            // rolled back too.
            assertThatThrownBy(() -> DatabaseUtil.batchExecuteSql(connection,
                    Arrays.asList(insert(1, "a"), insert(2, "b"), "INSERT INTO no_such_table VALUES (1)"), 2)).isInstanceOf(Exception.class);
            assertThat(countIds(connection, "id IN (1, 2)")).isZero();
        }
    }

    @Test
    void execCommandRunsScriptAndReturnsMysqlErrors() throws Exception {
        File script = new File("target/test-data/exec-" + RUN + ".sql");
        // 查询结果超过管道缓冲区，命令行不能因此卡住
        FileUtil.writeUtf8String(insert(11, "c") + ";\nSELECT REPEAT('x', 200000);\nSELEC broken;\n", script.getAbsoluteFile());

        // assertTimeoutPreemptively runs the call on another thread and fails after 60 s, so a
        // command blocked on an unread output pipe fails the test instead of hanging the build.
        String result = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> DatabaseUtil.execCommand(false, "127.0.0.1", "3306",
                pullConfig.getDatasource().getUsername(), pullConfig.getDatasource().getPassword(), script.getAbsolutePath()));

        assertThat(result).contains("ERROR");
        try (Connection connection = connect()) {
            // The insert ahead of the broken line stays in the table, so the error is reported in
            // the result without undoing earlier statements.
            assertThat(countIds(connection, "id = 11")).isEqualTo(1);
        }
    }
}
