/*
 * Runs SQL in three ways: as one statement, as a list sent in fixed-size JDBC batches, or as a
 * whole script file passed to the mysql command-line client as a child process. The two JDBC
 * methods each use a single transaction on a connection the caller supplies. They turn off
 * auto-commit, commit once at the end, and roll back, log and rethrow on any failure; they close
 * their Statement but not the connection. The command-line path returns the client's stderr text,
 * and main shows that text being scanned for ERROR to pick out the failure message.
 */
package com.synefen.autodownloadupload.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseUtil
{
    private static final Logger log = LoggerFactory.getLogger(DatabaseUtil.class);

    /**
     * DriverManager picks the driver that accepts the URL, so the matching JDBC driver must be on
     * the classpath; the caller owns the returned connection and must close it.
     */
    public static Connection getConnection(String url, String username, String password) throws Exception
    {
        return DriverManager.getConnection(url, username, password);
    }

    /**
     * 执行SQL脚本语句
     *
     * @param connection
     * @param sql
     * @throws Exception
     */
    public static void executeSql(Connection connection, String sql) throws Exception
    {
        Statement statement = null;
        try
        {
            // Auto-commit is not restored afterwards, so the caller's connection stays in
            // manual-commit mode after this method returns.
            connection.setAutoCommit(false);// 一般为false
            statement = connection.createStatement();
            statement.execute(sql);
            connection.commit();// 一般会在try中提交事务，程序不出错则不会回滚
        }
        catch (Exception e)
        {
            try
            {
                // A failing rollback is only printed, so the exception rethrown below is still the
                // one raised by the SQL.
                connection.rollback();
            }
            catch (SQLException excep)
            {
                excep.printStackTrace();
            }
            log.error("批量执行sql脚本出错，{}", e.getMessage(), e);
            throw e;
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * 批量执行SQL语句
     *
     * @param connection
     * @param sqlList
     * @param batchSize
     * @throws Exception
     */
    public static void batchExecuteSql(Connection connection, List<String> sqlList, int batchSize) throws Exception
    {
        Statement statement = null;
        try
        {
            connection.setAutoCommit(false);// 一般为false
            statement = connection.createStatement();
            // Counts only non-blank statements, so skipped blank entries do not shift where
            // batches end.
            int count = 0;
            for (String sql : sqlList)
            {
                if (StringUtils.isBlank(sql))
                {
                    continue;
                }
                // 将一条sql加入到准备区
                statement.addBatch(sql);
                // With batchSize 3 and 7 non-blank statements, batches of 3 and 3 run inside the
                // loop and the last 1 runs after it; a batchSize of 0 makes the modulo throw
                // ArithmeticException, which rolls back and rethrows.
                count++;
                //条件成立一批次执行开始
                if (count % batchSize == 0)
                {
                    // 执行该批次的sql
                    int[] execCount = statement.executeBatch();
                    // The array length is the number of statements sent in this batch, not the
                    // number of rows they changed.
                    log.info("JDBC批量执行条数：{}", execCount.length);
                    // 清空准备区
                    statement.clearBatch();
                }
            }
            // Runs the leftover statements; this is skipped when count is an exact multiple of
            // batchSize, including an empty or all-blank list, which then commits nothing.
            if (count % batchSize != 0)
            {
                // 执行该批次的sql
                int[] execCount = statement.executeBatch();
                log.info("JDBC批量执行条数：{}", execCount.length);
                // 清空准备区
                statement.clearBatch();
            }

            // All batches share one transaction, so a failure in a later batch also undoes
            // statements already sent by earlier ones.
            connection.commit();// 一般会在try中提交事务，程序不出错则不会回滚
        }
        catch (Exception e)
        {
            try
            {
                connection.rollback();
            }
            catch (SQLException excep)
            {
                excep.printStackTrace();
            }
            log.error("批量执行sql脚本出错，{}", e.getMessage(), e);
            throw e;
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    statement.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 直接在命令行执行SQL脚本
     *
     * @param filePath
     * @param isWindows
     * @throws Exception
     */
    public static String execCommand(boolean isWindows, String ip, String port, String username, String password, String filePath) throws Exception
    {
        StringBuilder result = new StringBuilder("");
        Process process = null;
        InputStream ins = null;
        // Arguments are passed as an array, so no shell parses them; the database name is fixed,
        // and the client's source command reads the script file.
        String[] command = new String[]{"mysql", "-h" + ip, "-P" + port, "-u" + username, "-p" + password, "-D", "baiduutil", "-e", "source " + filePath};
        // 日志中隐藏密码
        String maskedCommand = String.format("mysql -h%s -P%s -u%s -p%s -D baiduutil -e \"source %s\" ", ip, port, username, "******", filePath);
        log.info("通过命令行执行sql脚本，命令：{}", maskedCommand);
        try
        {
            // stdout 不读取，丢弃，避免输出超过管道缓冲区时子进程阻塞；先读完 stderr 再等待退出
            process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Only stderr is read, so the returned text is whatever the client wrote there, such
            // as its ERROR lines.
            ins = process.getErrorStream();
            byte[] b = new byte[100];
            int num = 0;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try
            {
                while ((num = ins.read(b)) != -1)
                {
                    bytes.write(b, 0, num);
                }
                // 读完后整体解码，避免多字节字符被截断
                result.append(bytes.toString("gb2312"));
                // Waits for exit only after stderr reaches end of stream; the exit code is not
                // returned, so callers judge the outcome from the text.
                process.waitFor();
            }
            catch (IOException e)
            {
                log.error("获取命令行执行结果失败，filePath：{}，{}", filePath, e.getMessage(), e);
                throw e;
            }
        }
        catch (Exception e)
        {
            log.error("命令行执行脚本失败，filePath：{}，{}", filePath, e.getMessage(), e);
            throw e;
        }

        finally
        {
            try
            {
                if (ins != null)
                {
                    ins.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // After a normal run the child has already exited; on an exception path this ends a
            // client that may still be running.
            if (process != null)
            {
                process.destroy();
            }
        }
        return result.toString();
    }

    public static void main(String[] args) throws Exception
    {
        String result = DatabaseUtil.execCommand(true, "127.0.0.1", "3306", "root", "<password>", "D:\\data\\baidu\\push\\202305260944585482\\sql\\__KDXZvc8mnEmDqMARhK7GTLK_LEGALCHANGE_CHANGE___KDXZvc8mnEmDqMARhK7G.sql");
        log.info(result);

        // Drops everything before the first ERROR so that only the error message and what follows
        // it is logged.
        if (result.contains("ERROR"))
        {
            result = result.substring(result.indexOf("ERROR"));
            log.info(result);
        }
    }
}
