/*
 * Pushes one ferried package identified by a request id into the local environment and returns the
 * PushRecord that tracks it. The package is either unzipped from the configured path or, when it
 * is already extracted, recorded directly. If that step reports "success", the attachments are
 * uploaded, either to an FTP server or by a local copy. The SQL files are then executed, and the
 * record is saved. The record is created by pushRecordService and is the state that every later
 * step fills in. For an already-extracted package, the matching ferry receive task is also marked
 * finished with a count summary.
 */
package com.synefen.autodownloadupload.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSONObject;
import com.synefen.autodownloadupload.common.utils.SynefenFtpClient;
import com.synefen.autodownloadupload.common.utils.DatabaseUtil;
import com.synefen.autodownloadupload.common.utils.FileUtils;
import com.synefen.autodownloadupload.common.utils.FtpUtil;
import com.synefen.autodownloadupload.configs.PushConfig;
import com.synefen.autodownloadupload.entity.FerryReceiveTaskEntity;
import com.synefen.autodownloadupload.entity.PushRecord;
import com.synefen.autodownloadupload.service.FerryReceiveTaskService;
import com.synefen.autodownloadupload.service.PushDataService;
import com.synefen.autodownloadupload.service.PushRecordService;
import com.synefen.autodownloadupload.service.PushRecordSqlLogService;
import com.synefen.autodownloadupload.service.PushRecordUploadLogService;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class PushDataServiceImpl implements PushDataService {
    private static final Logger log = LoggerFactory.getLogger(PushDataServiceImpl.class);

    @Autowired
    private PushConfig pushConfig;
    @Autowired
    private PushRecordService pushRecordService;
    @Autowired
    private PushRecordSqlLogService pushRecordSqlLogService;
    @Autowired
    private PushRecordUploadLogService pushRecordUploadLogService;
    @Autowired
    private FerryReceiveTaskService ferryReceiveTaskService;

    /**
     * The JDBC settings are read here and used only by executeSqlFiles. The url has
     * "&jdbcCompliantTruncation=false" appended, so the configured URL must already carry a query
     * string.
     */
    @Value("${spring.shardingsphere.datasource.baiduutil.url}")
    private String url;
    @Value("${spring.shardingsphere.datasource.baiduutil.username}")
    private String username;
    @Value("${spring.shardingsphere.datasource.baiduutil.password}")
    private String password;

    /**
     * When this is called through the Spring proxy, it runs on the async executor. For this
     * non-Future return type, the caller receives null instead of the record, so the outcome has
     * to be read from the saved PushRecord.
     */
    @Override
    @Async
    public PushRecord pushDataAsync(String requestId, boolean isNeedUnZip) {
        return pushData(requestId, isNeedUnZip);
    }

    @Override
    public PushRecord pushData(String requestId, boolean isNeedUnZip) {
        log.info("====================================开始自动推送文件，requestId：{}=====================================", requestId);
        PushRecord pushRecord = null;
        // 4.解压zipFile,得到解压后文件路径
        if (isNeedUnZip) {
            pushRecord = unzipBaiduFile(requestId);
        } else {
            // The package is already extracted here, so the extracted directory is the path with
            // everything from the first ".zip" removed. For example, "/data/r1.zip" becomes
            // "/data/r1". A path without ".zip" makes indexOf return -1, and substring then
            // throws.
            String filePath = String.format(pushConfig.getFilePath(), requestId);
            pushRecord = pushRecordService.createRecord(requestId, filePath, filePath.substring(0, filePath.indexOf(".zip")), "success");
        }
        log.info("生成推送记录{}", JSONObject.toJSONString(pushRecord));
        // Any other unzip result returns the record holding the failure text, without uploading or
        // running SQL.
        if ("success".equals(pushRecord.getUnzipResult())) {
            // 5.上传文件到服务器
            uploadFiles(pushRecord);
            // 6.执行sql文件
            executeSqlFiles(pushRecord);

            // 更新记录
            pushRecordService.updateById(pushRecord);

            // 北京自动摆渡重传的话，同时修改任务状态执行完成
            if (!isNeedUnZip) {
                log.info("===================================北京自动摆渡推送，修改任务结束状态=======================================");
                // If no task matches the request id, nothing more is updated.
                FerryReceiveTaskEntity receiveTaskEntity = ferryReceiveTaskService.queryByRequestId(requestId);
                if (receiveTaskEntity != null) {
                    // A count that a step did not set is shown as "没记录". This happens, for
                    // example, after an FTP connection failure, after a local copy (which sets no
                    // counts), or when the SQL directory is empty.
                    String receiveResult = String.format("本次摆渡情况：需要执行的sql文件数量：%s，执行成功的sql文件数量：%s，需要上传的文件数量：%s，上传成功的文件数量：%s",
                            pushRecord.getSqlFileCount() != null ? pushRecord.getSqlFileCount() : "没记录",
                            pushRecord.getSqlSuccessFileCount() != null ? pushRecord.getSqlSuccessFileCount() : "没记录",
                            pushRecord.getUploadFileCount() != null ? pushRecord.getUploadFileCount() : "没记录",
                            pushRecord.getUploadSuccessFileCount() != null ? pushRecord.getUploadSuccessFileCount() : "没记录");
                    receiveTaskEntity.setReceiveResult(receiveResult);
                    // The status becomes 10 however many files failed. Failures show up only in
                    // the result text.
                    receiveTaskEntity.setTaskStatus(10);
                    receiveTaskEntity.setUpdateTime(new Date());
                    ferryReceiveTaskService.updateById(receiveTaskEntity);
                }
            }
        }
        log.info("====================================推送文件结束=====================================");
        return pushRecord;
    }

    /**
     * Returns a record for all three outcomes: zip missing, extraction failed, or success. Only
     * the success record carries the extracted directory.
     */
    private PushRecord unzipBaiduFile(String requestId) {
        log.info("解压摆渡zip文件");
        String filePath = String.format(pushConfig.getFilePath(), requestId);
        File zipFile = new File(filePath);
        if (!zipFile.exists()) {
            return pushRecordService.createRecord(requestId, filePath, null, "zip文件不存在");
        }

        File unzip = ZipUtil.unzip(zipFile);
        if (!unzip.exists()) {
            return pushRecordService.createRecord(requestId, filePath, null, "zip解压失败");
        }
        log.info("解压结束");

        return pushRecordService.createRecord(requestId, filePath, unzip.getAbsolutePath(), "success");
    }

    private void uploadFiles(PushRecord pushRecord) {
        log.info("开始上传文件");
        pushRecord.setUploadStartTime(new Date());
        // Only the exact value "in" selects FTP. Any other value, including null, takes the
        // local-copy branch. The start and end times bracket whichever branch runs.
        if("in".equals(pushConfig.getInternet().getType())){
            uploadToIn(pushRecord);
        } else {
            uploadToOut(pushRecord);
        }
        pushRecord.setUploadEndTime(new Date());
        log.info("上传文件完成");
    }

    private void uploadToIn(PushRecord pushRecord) {
        log.info("上传到内网ftp");
        PushConfig.FtpConfig ftpConfig = pushConfig.getInternet().getIn().getFtp();
        log.info("ftp配置：ip={}，port={}，username={}，path={}", ftpConfig.getIp(), ftpConfig.getPort(),
                ftpConfig.getUsername(), ftpConfig.getPath());
        SynefenFtpClient ftpClient = new SynefenFtpClient();
        try {
            // 1.连接ftp
            boolean conn = ftpClient.connect(ftpConfig.getIp(),
                    ftpConfig.getUsername(),
                    ftpConfig.getPassword(),
                    ftpConfig.getPort());
            if (!conn) {
                pushRecord.setUploadResult("ftp连接失败！");
                log.info("ftp连接失败");
            } else {
                log.info("ftp连接成功");
                // 2.上传文件到ftp
                int successCount = 0;
                List<String> uploadResultList = new ArrayList<>();
                // loopFiles walks subdirectories and returns only files. If the list is empty,
                // UploadFileCount stays unset, the success count is 0 and the result is
                // "all-success".
                List<File> fileList = FileUtil.loopFiles(new File(pushRecord.getUploadsPath()));
                if (CollectionUtils.isNotEmpty(fileList)) {
                    pushRecord.setUploadFileCount(fileList.size());
                    for (File file : fileList) {
                        String absolutePath = file.getAbsolutePath();
                        // 统一路径分隔符为/，并截取/uploads开始的相对路径
                        absolutePath = absolutePath.replaceAll("\\\\", "/");
                        absolutePath = absolutePath.substring(absolutePath.indexOf("/uploads"));
                        String ftpFile = ftpConfig.getPath() + absolutePath;
                        // 按ftp客户端编码转换文件路径
                        ftpFile = ftpClient.getEncodingName(ftpFile);
                        log.info("上传文件到ftp，本地文件路径：{}， ftp文件路径：{}", absolutePath, ftpFile);
                        boolean result = FtpUtil.bcxUploadFile(ftpClient, ftpFile, new FileInputStream(file));
                        String uploadResult = "";
                        if (result) {
                            successCount++;
                        } else {
                            uploadResult = String.format("fail，文件：%s，上传ftp失败！", absolutePath);
                            log.info(uploadResult);
                            uploadResultList.add(uploadResult);
                        }
                    }
                }
                pushRecord.setUploadSuccessFileCount(successCount);
                // 记录统计文件上传结果
                pushRecord.setUploadResult(uploadResultList.size() > 0 ? String.join("\r\n", uploadResultList) : "all-success");
                log.info("上传ftp完成");
            }
        } catch (Exception e) {
            // After an exception, UploadSuccessFileCount is left unset even if some files were
            // already uploaded.
            pushRecord.setUploadResult(e.getMessage());
            log.info("ftp上传失败，{}", e.getMessage(), e);
        } finally {
            // 3.关闭连接
            try {
                // This runs even when connect returned false. Its errors are printed and do not
                // reach the record.
                ftpClient.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void uploadToOut(PushRecord pushRecord) {
        log.info("上传文件到外网");
        String srcPath = pushRecord.getUploadsPath();
        if (FileUtil.exist(srcPath)) {
            String savePath = pushConfig.getInternet().getOut().getSavePath();
            log.info("复制文件，从：{}，复制到：{}", srcPath, savePath);
            // The third argument enables overwriting, so files already at the save path are
            // replaced. This branch sets no upload counts.
            FileUtil.copy(srcPath, savePath, true);
            pushRecord.setUploadResult(String.format("复制文件，从：%s，复制到：%s", srcPath, savePath));
        } else {
            log.info("摆渡包不存在附件，无需复制");
            pushRecord.setUploadResult("摆渡包不存在附件，无需复制");
        }
    }

    /**
     * Blocks the thread for 10 minutes, then checks every URL listed in the download text file
     * against the server. It waits 5 more minutes to recheck the URLs that failed, and appends the
     * ones still failing to the error text file. Index 0 of errorList is a header line, not a URL.
     */
    private void checkFilesSuccess(PushRecord pushRecord) {
        log.info("等待10分钟，确认文件是否上传成功，并记录日志");
        try {
            Thread.sleep(1000 * 60 * 10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        log.info("10分钟已过，开始确认");
        File downloadFile = new File(pushRecord.getDownloadTxtPath());
        if (FileUtil.exist(downloadFile)) {
            String checkErrorFile = pushRecord.getExecuteErrorTxtPath();
            List<String> errorList = new ArrayList<>();
            errorList.add("附件上传异常列表见以下列出的附件链接，复制所有附件链接到旧摆渡工具进行附件补偿：");
            List<String> urlList = FileUtil.readUtf8Lines(downloadFile);
            for (String fileUrl : urlList) {
                try {
                    String visitFileUrl = null;
                    if (fileUrl.contains("/uploads/")) { // 单文件
                        visitFileUrl = pushConfig.getInternet().getServerUrl().concat(fileUrl.substring(fileUrl.indexOf("/uploads/")));
                    } else { // 多文件
                        String tempUrl = fileUrl.substring(8).replace("/upload/", "/");
                        visitFileUrl = pushConfig.getInternet().getServerUrl().concat("/uploads").concat(tempUrl.substring(tempUrl.indexOf("/")));
                    }
                    boolean result = FileUtils.checkFileHutool(visitFileUrl);
                    if (result) {
                        // In the first pass only successes are logged. Failures wait for the
                        // second pass, which logs every result.
                        pushRecordUploadLogService.createLog(pushRecord.getRequestId(), pushRecord.getId(), null, fileUrl, visitFileUrl, result);
                    } else {
                        errorList.add(fileUrl);
                    }
                } catch (Exception e) {
                    log.error("确认文件是否上传成功出错，{}", e.getMessage(), e);
                }
            }
            log.info("第一次确认完成");
            // Greater than 1 because the header alone means nothing failed.
            if (errorList.size() > 1) {
                log.info("有验证错误的文件url，等待5分钟后，再次验证");
                try {
                    Thread.sleep(1000 * 60 * 5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                log.info("5分钟已过，开始第二次确认");
                // Walking backwards lets remove(i) run without shifting the indexes still to be
                // visited. Stopping at i > 0 keeps the header.
                for (int i = errorList.size() - 1; i > 0; i--) {
                    try {
                        String fileUrl = errorList.get(i);
                        String visitFileUrl = null;
                        if (fileUrl.contains("/uploads/")) { // 单文件
                            visitFileUrl = pushConfig.getInternet().getServerUrl().concat(fileUrl.substring(fileUrl.indexOf("/uploads/")));
                        } else { // 多文件
                            String tempUrl = fileUrl.substring(8).replace("/upload/", "/");
                            visitFileUrl = pushConfig.getInternet().getServerUrl().concat("/uploads").concat(tempUrl.substring(tempUrl.indexOf("/")));
                        }
                        boolean result = FileUtils.checkFile(visitFileUrl);
                        pushRecordUploadLogService.createLog(pushRecord.getRequestId(), pushRecord.getId(), null, fileUrl, visitFileUrl, result);
                        if (result) {
                            errorList.remove(i);
                        }
                    } catch (Exception e) {
                        log.error("第二次确认文件是否上传成功出错，{}", e.getMessage(), e);
                    }
                }
                log.info("第二次确认完成");
            }
            // The header is appended even when every URL passed.
            FileUtil.appendUtf8Lines(errorList, checkErrorFile);
        }
        log.info("确认完成");
    }

    private void executeSqlFiles(PushRecord pushRecord) {
        log.info("开始执行sql文件列表");
        pushRecord.setSqlStartTime(new Date());
        try {
            // If the directory is empty or cannot be listed, no connection is opened and all SQL
            // counts stay unset.
            List<String> fileList = FileUtil.listFileNames(pushRecord.getSqlPath());
            if (CollectionUtils.isNotEmpty(fileList)) {
                Connection connection = DatabaseUtil.getConnection(url.concat("&jdbcCompliantTruncation=false"), username, password);
                boolean isOutDev = "out-dev".equals(pushConfig.getEnvir());
                try {
                    // 计数统计执行的sql文件
                    int sqlFileCount = 0;
                    int sqlSuccessFileCount = 0;
                    List<String> sqlResultList = new ArrayList<>();
                    // This is the same error file that checkFilesSuccess appends to. The leading
                    // blank line and header mark off the SQL section.
                    String sqlErrorFile = pushRecord.getExecuteErrorTxtPath();
                    List<String> errorList = new ArrayList<>();
                    errorList.add("");
                    errorList.add("sql脚本执行异常见以下列出的脚本文件，根据以下错误信息反馈给开发人员：");
                    for (String sqlFile : fileList) {
                        sqlFileCount++;
                        LineIterator lineIterator = null;
                        try {
                            Date startTime = new Date();
                            log.info("开始执行sql文件：{}", sqlFile);
                            // Each file is run by DatabaseUtil.execCommand through its full path,
                            // built as directory, separator, then file name. The isOutDev flag and
                            // the configured host, port and credentials are passed along.
                            String sqlResult = DatabaseUtil.execCommand(isOutDev, pushConfig.getDbIp(), pushConfig.getDbPort(), pushConfig.getDbUsername(), pushConfig.getDbPassword(), pushRecord.getSqlPath().concat(File.separator).concat(sqlFile));
                            Date endTime = new Date();
                            log.info("执行结果：{}", sqlResult);
                            String execResult = "success";
                            // Success is judged from the output text. Any "ERROR" marks the file
                            // failed, and the output from the first "ERROR" onward becomes the
                            // reason. For example, "warn x ERROR 42 near y" gives "ERROR 42 near
                            // y".
                            if (sqlResult.contains("ERROR")) {
                                execResult = sqlResult.substring(sqlResult.indexOf("ERROR"));
                                log.error("fail，文件：{}，执行失败，原因：{}", sqlFile, execResult);
                                sqlResultList.add(String.format("fail，文件：%s，执行失败，原因：%s", sqlFile, execResult));
                                errorList.add(String.format("文件：%s，执行失败，原因：%s", sqlFile, execResult));
                            } else {
                                sqlResultList.add(String.format("success，文件：%s，执行成功！", sqlFile));
                                log.info("success，文件：{}，执行成功！", sqlFile);
                                sqlSuccessFileCount++;
                            }
                            // 写日志文件，方便查询
                            pushRecordSqlLogService.createLog(pushRecord.getRequestId(), pushRecord.getId(), sqlFile, 0L, startTime, endTime, execResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String eMessage = e.getMessage();
                            log.error("fail，文件：{}，执行失败，原因：{}", sqlFile, eMessage);
                            pushRecordSqlLogService.createLog(pushRecord.getRequestId(), pushRecord.getId(), sqlFile, 0L, null, null, eMessage);
                            sqlResultList.add(String.format("fail，文件：%s，执行失败，原因：%s", sqlFile, eMessage));
                            errorList.add(String.format("文件：%s，执行失败，原因：%s", sqlFile, eMessage));
                        } finally {
                            IOUtils.closeQuietly(lineIterator);
                        }
                    }
                    pushRecord.setSqlFileCount(sqlFileCount);
                    pushRecord.setSqlSuccessFileCount(sqlSuccessFileCount);
                    pushRecord.setSqlResult(String.join("\r\n", sqlResultList));
                    // The two header lines are appended even when every file succeeded.
                    FileUtil.appendUtf8Lines(errorList, sqlErrorFile);
                } catch (Exception e) {
                    log.error("执行sql文件异常，{}", e.getMessage(), e);
                } finally {
                    try {
                        if (connection != null) {
                            connection.close();
                        }
                    } catch (SQLException e) {
                        log.error("执行sql文件异常，{}", e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("执行sql文件异常，{}", e.getMessage(), e);
        }
        // SqlEndTime is set even when listing, connecting or executing threw.
        pushRecord.setSqlEndTime(new Date());
        log.info("执行sql文件结束");
    }
}
