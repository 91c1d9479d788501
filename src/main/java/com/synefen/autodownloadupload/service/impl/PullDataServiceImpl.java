/*
 * Pulls change data per region from a remote pull API, downloads the resulting zip, sorts its SQL
 * and TXT files into a batch folder, downloads every URL listed in the TXT files, then re-zips the
 * batch and records the outcome in a PullRecord and, for ferry pulls, in a FerryTaskEntity.
 * pullData drives the flow: createRecord, HTTP request with retries, retryableService download,
 * unzip, downloadFiles, zip, then updateById. downloadFiles calls readTxtFiles once per TXT file
 * to build one shared list of URLs, optionally dropping those whose MD5 is already stored in
 * FileDownloadLog. It then fetches the list on a small thread pool. oldDataProcessor is separate:
 * it copies rows from an older table into FileDownloadLog in id windows of 100000.
 */
package com.synefen.autodownloadupload.service.impl;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.digest.MD5;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.synefen.autodownloadupload.common.utils.DatabaseUtil;
import com.synefen.autodownloadupload.common.utils.DateUtil;
import com.synefen.autodownloadupload.common.utils.FileUtils;
import com.synefen.autodownloadupload.common.utils.HttpUtil;
import com.synefen.autodownloadupload.configs.PullConfig;
import com.synefen.autodownloadupload.configs.PushConfig;
import com.synefen.autodownloadupload.dtos.ChangeLogsRequestDto;
import com.synefen.autodownloadupload.entity.FerryTaskEntity;
import com.synefen.autodownloadupload.entity.FileDownloadLog;
import com.synefen.autodownloadupload.entity.PullRecord;
import com.synefen.autodownloadupload.service.FerryTaskService;
import com.synefen.autodownloadupload.service.FileDownloadLogService;
import com.synefen.autodownloadupload.service.PullDataService;
import com.synefen.autodownloadupload.service.PullRecordService;
import com.synefen.autodownloadupload.service.RetryableService;

import java.io.File;
import java.io.FileFilter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 拉取数据的业务实现类
 */
@Service
public class PullDataServiceImpl implements PullDataService {
    /**
     * pullConfig supplies the pull API URL, the zip save path, the completed path, the OBS prefix
     * and the old datasource; pushConfig is used only for its internet server URL.
     */
    private static final Logger log = LoggerFactory.getLogger(PullDataServiceImpl.class);
    @Autowired
    private PullConfig pullConfig;
    @Autowired
    private PushConfig pushConfig;
    @Autowired
    private RetryableService retryableService;
    @Autowired
    private FileDownloadLogService fileDownloadLogService;
    @Autowired
    private PullRecordService pullRecordService;
    @Autowired
    private FerryTaskService ferryTaskService;

    private static final String DOWNLOAD_PULL_ZIP_URL = "/download/%s";

    /**
     * 异步拉取数据
     *
     * @param requestDto 请求参数
     * @param pullType   拉取类型
     */
    @Async
    @Override
    public void pullDataAsync(ChangeLogsRequestDto requestDto, int pullType) {
        // Runs the whole synchronous pull on Spring's async executor; the caller gets no result or
        // exception back.
        pullData(requestDto, pullType);
    }

    /**
     * 拉取数据
     *
     * @param requestDto 请求参数
     * @param pullType   拉取类型
     */
    @Override
    public void pullData(ChangeLogsRequestDto requestDto, int pullType) {
        log.info("===================================拉取数据===================================");

        // A null request does nothing beyond the two log lines; a non-null request must carry
        // regionCodes, since it is split without a null check.
        if (requestDto != null) {
            // 获取区域code，按逗号分隔支持多个地区
            String regionCodes = requestDto.getRegionCodes();
            // Each comma-separated code is processed in turn on the same requestDto, whose
            // regionCode is overwritten before it is serialized for that region's request; a
            // failure in one region is caught below, and the loop moves on to the next code.
            String[] regionArray = regionCodes.split(",");
            for (String code : regionArray) {
                try {
                    log.info("==================================={}===================================", code);
                    // 设置地区
                    requestDto.setRegionCode(code);
                    // 判断是否是北京摆渡拉取
                    if (requestDto.getIsBjFerry() != null && requestDto.getIsBjFerry() == 1) {
                        // Ferry pulls are always recorded with pull type 2, and downloadFiles
                        // later uses type 2 to turn off the three-day time filter when checking
                        // for duplicates.
                        pullType = 2; // 北京摆渡拉取，类型设置为2
                    }

                    // 保存拉取记录，初始化
                    PullRecord pullRecord = pullRecordService.createRecord(pullConfig, requestDto, pullType, code);
                    log.info("===================================1、请求拉取接口，地区：{}，生成sql文件和txt文件=======================================", code);

                    // 请求拉取数据接口
                    String pullResult = HttpUtil.post(pullConfig.getApi(), JSONObject.toJSONString(requestDto));
                    // Only the literal response "fail" triggers a retry: one first call plus up to
                    // 10 retries, each after a 3-minute sleep, so at most 11 calls and about 30
                    // minutes of waiting. An interrupted sleep is printed and the retry still
                    // happens.
                    int retryCount = 1;
                    while ("fail".equals(pullResult) && retryCount <= 10) {
                        log.info("请求拉取数据的接口失败，等待3分钟进行重试，当前重试次数：{}", retryCount);
                        try {
                            Thread.sleep(3 * 60 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        pullResult = HttpUtil.post(pullConfig.getApi(), JSONObject.toJSONString(requestDto));

                        retryCount++;
                    }
                    // A blank result, including the case where all retries still returned blank,
                    // skips everything below, so the record created above is never updated with a
                    // request id or result.
                    if (StringUtils.isNotBlank(pullResult)) { // 成功执行，pullResult返回请求id，格式：{"code":"0","data":[],"message":"申请已经记录,CDC-BFY工单生成中","realPath":"/home/cdc_202403/pull/04/PULL_44_cdc/b1c7744665d241609e783bf2e6be5df1/cdc_PULL_44.zip","success":true}
                        // 解析请求id
                        String requestId = getRequestId(pullResult);
                        // 设置请求id
                        pullRecord.setRequestId(requestId);
                        log.info("请求拉取数据的接口成功，返回值：{}，请求id：{}", pullResult, requestId);
                        log.info("===================================2、请求下载zip接口=======================================");

                        // 请求下载zip接口，这里使用重试
                        String pullResultZipSavePath = retryableService.downloadPullResult(pullConfig.getApi().concat(String.format(DOWNLOAD_PULL_ZIP_URL, requestId)), pullConfig.getV5Path());

                        // 下载zip包
                        if (StringUtils.isNotBlank(pullResultZipSavePath)) {
                            log.info("===================================3、解压zip，并归类处理sql文件、txt文件=======================================");
                            // The batch folder is completedPath/regionCode/requestId; for example,
                            // "/done", "11" and "abc" give "/done/11/abc" on Unix.
                            String rootPath = unzip(pullResultZipSavePath, getCompletedPath(pullConfig.getCompletedPath(), code), requestId);

                            log.info("===================================4、扫描txt文件，判断是否下载过，没下载过则进行下载=======================================");

                            // 下载txt文件中的文件
                            downloadFiles(rootPath, requestDto.getIsRemoveRepeat(), pullRecord);

                            // 判断是否是北京摆渡拉取，需要更改任务状态
                            if (requestDto.getIsBjFerry() != null && requestDto.getIsBjFerry() == 1) {
                                log.info("===================================北京自动摆渡拉取，不需要等待压缩文件，可以直接开始摆渡了=======================================");
                                // The ferry task is looked up by the id carried in the request; a
                                // missing task is silently skipped. Status 2 marks the download as
                                // finished, and packageUrl points at the region folder, not at the
                                // batch folder.
                                FerryTaskEntity ferryTaskEntity = ferryTaskService.getById(requestDto.getBjFerryTaskId());
                                if (ferryTaskEntity != null) {
                                    ferryTaskEntity.setRequestId(requestId);
                                    ferryTaskEntity.setPackageUrl(getCompletedPath(pullConfig.getCompletedPath(), code));
                                    ferryTaskEntity.setPullResult("拉取数据-下载完成");
                                    ferryTaskEntity.setTaskStatus(2);
                                    ferryTaskEntity.setUpdateTime(new Date());
                                    // 更新任务状态
                                    ferryTaskService.updateById(ferryTaskEntity);
                                }
                            }

                            // 进行zip压缩
                            ZipUtil.zip(rootPath);
                            // 保存压缩包路径
                            pullRecord.setCompleteZipPath(rootPath.concat(".zip"));
                            log.info("===================================zip压缩完成===================================");

                            // 移除下载文件夹，北京摆渡拉取时不移除
                            if (requestDto.getIsBjFerry() == null || requestDto.getIsBjFerry() != 1) {
                                log.info("===================================不是北京自动摆渡拉取，需要删除文件=======================================");

                                try {
                                    // Hutool's zip of the folder writes rootPath.zip next to it,
                                    // which is the path stored on the record; deleting the folder
                                    // therefore leaves the zip in place for non-ferry pulls.
                                    FileUtil.del(rootPath);
                                } catch (Exception e) {
                                    log.info("删除拉取文件夹出错，路径：{}", rootPath, e);
                                }

                                log.info("删除文件夹：{}", rootPath);
                            }
                        } else {
                            // 没有zip包下载
                            pullRecord.setPullErrorInfo("拉取服务无zip包下载");

                            // 判断是否是北京摆渡拉取，需要更改任务状态
                            if (requestDto.getIsBjFerry() != null && requestDto.getIsBjFerry() == 1) {
                                log.info("===================================北京自动摆渡拉取，拉取服务无zip包下载，表示任务结束=======================================");
                                FerryTaskEntity ferryTaskEntity = ferryTaskService.getById(requestDto.getBjFerryTaskId());
                                if (ferryTaskEntity != null) {
                                    ferryTaskEntity.setRequestId(requestId);
                                    ferryTaskEntity.setPullResult("拉取服务无zip包下载");
                                    // Status 9 ends the ferry task when the pull service produced
                                    // no zip, even though a request id was parsed.
                                    ferryTaskEntity.setTaskStatus(9); // 任务结束
                                    ferryTaskEntity.setUpdateTime(new Date());
                                    // 更新任务状态
                                    ferryTaskService.updateById(ferryTaskEntity);
                                }
                            }
                        }

                        // 保存拉取记录
                        pullRecordService.updateById(pullRecord);
                    }
                } catch (Exception e) {
                    // Any exception in one region, including a malformed pull response in
                    // getRequestId, is logged here, and the record for that region keeps whatever
                    // state createRecord gave it.
                    log.error("拉取{}数据出错，{}，{}", code, e.getMessage(), e);
                }
            }
        }

        log.info("===================================拉取数据结束===================================");
    }

    /**
     * 解析压缩文件后的存放路径
     *
     * @param completePath 存放路径
     * @param regionCode   地区code
     * @return 压缩文件后的存放路径
     */
    private String getCompletedPath(String completePath, String regionCode) {
        // Joins with the platform separator; for example, "/data/done" and "11" give
        // "/data/done/11" on Unix.
        return completePath.concat(File.separator).concat(regionCode);
    }

    /**
     * 获取请求id，通过pullResult解析，格式：{"code":"0","data":[],"message":"申请已经记录,CDC-BFY工单生成中","realPath":"/home/cdc_202403/pull/04/PULL_44_cdc/b1c7744665d241609e783bf2e6be5df1/cdc_PULL_44.zip","success":true}
     * realPath=/home/cdc_202403/pull/04/PULL_44_cdc/b1c7744665d241609e783bf2e6be5df1/cdc_PULL_44.zip，解析下的b1c7744665d241609e783bf2e6be5df1为请求id
     *
     * @param pullResult 请求拉取接口的返回值
     * @return 请求id
     */
    private String getRequestId(String pullResult) {
        // The request id is the text between "_cdc/" and the next "/cdc_". For example,
        // "/x/R_cdc/abc123/cdc_R.zip" yields "abc123", because the start index is the match
        // position plus the 5 characters of "_cdc/".
        String realPath = JSONObject.parseObject(pullResult).getString("realPath");
        // If either marker is absent, indexOf returns -1, and substring throws or returns the
        // wrong slice; the exception propagates to pullData's per-region catch.
        return realPath.substring(realPath.indexOf("_cdc/") + 5, realPath.indexOf("/cdc_")); // 解析出请求id
    }

    /**
     * 解压缩zip包，并归类处理sql文件、txt文件
     *
     * @param pullResultZipSavePath zip包存放路径
     * @param completedPath         解压后存放路径
     * @param requestId             请求id
     * @return 批次文件夹目录
     */
    private String unzip(String pullResultZipSavePath, String completedPath, String requestId) {
        // 解压zip包
        File unzipDir = ZipUtil.unzip(pullResultZipSavePath);
        // Hutool extracts the zip into a directory it chooses and returns it; that directory and
        // the zip are both deleted once the needed files are copied out.
        log.info("解压后路径为：{}", unzipDir.getPath());

        // Builds the batch layout rootPath/sql, rootPath/files and rootPath/files/uploads.
        // downloadFiles later relies on the files folder holding the TXT lists and receiving the
        // downloaded files.
        String rootPath = completedPath.concat(File.separator).concat(requestId);
        String sqlPath = rootPath.concat(File.separator).concat("sql");
        String filesPath = rootPath.concat(File.separator).concat("files");
        String uploadsPath = filesPath.concat(File.separator).concat("uploads");

        // 创建相关的目录
        FileUtil.mkdir(rootPath); // 批次目录
        FileUtil.mkdir(sqlPath); // sql目录
        FileUtil.mkdir(filesPath); // txt目录
        FileUtil.mkdir(uploadsPath); // uploads目录

        // 复制文件
        List<File> fileList = FileUtil.loopFiles(unzipDir);
        if (fileList.size() > 0) {
            for (File file : fileList) {
                // The suffix is upper-cased with a locale-independent rule, so "a.sql" and "a.SQL"
                // both match; files with any other suffix are not copied and vanish when unzipDir
                // is deleted.
                String suffix = FileUtil.getSuffix(file).toUpperCase(Locale.ROOT);
                switch (suffix) {
                    case "SQL":
                        // Files are flattened by name with overwrite on, so two files with the
                        // same name in different zip subfolders leave only the one visited last.
                        log.info("复制文件：{}，到sql目录", file.getPath());
                        // 复制到sql目录下
                        FileUtil.copy(file, new File(sqlPath.concat(File.separator).concat(FileUtil.getName(file))), true);
                        break;
                    case "TXT":
                        log.info("复制文件：{}，到files目录", file.getPath());
                        // 复制到txt目录下
                        FileUtil.copy(file, new File(filesPath.concat(File.separator).concat(FileUtil.getName(file))), true);
                        break;
                }
            }
        }

        log.info("复制结束");

        // 删除相关文件
        log.info("删除文件：{}", pullResultZipSavePath);
        // The zip and its extraction folder are removed only after copying; rootPath is returned
        // as the batch folder for downloadFiles and the final zip.
        FileUtil.del(pullResultZipSavePath);
        log.info("删除文件夹：{}", unzipDir.getPath());
        FileUtil.del(unzipDir);

        return rootPath;
    }

    /**
     * 下载文件
     *
     * @param rootPath      批次文件夹根目录
     * @param isRemoveRepeat 是否移除重复的MD5
     * @param pullRecord     拉取记录实体，用于设置结果
     */
    private void downloadFiles(String rootPath, boolean isRemoveRepeat, PullRecord pullRecord) {
        // The same timestamp is used as createTime for every FileDownloadLog built in this pull
        // and as the base for the three-day cutoff.
        Date now = new Date();
        String serverUrl = pushConfig.getInternet().getServerUrl();
        // All three bookkeeping files live in the files folder next to the copied TXT lists; they
        // are appended to, not overwritten.
        String filesPath = rootPath.concat(File.separator).concat("files");

        // pull-download.txt receives every URL selected for download, whether or not it
        // downloaded; pull-result.txt gets one count line per TXT file plus a summary; and
        // pull-error.txt gets each URL that failed after the fallback.
        String downloadFile = filesPath.concat(File.separator).concat("pull-download.txt"); // 存放本次拉取所有需要下载的文件
        String resultFile = filesPath.concat(File.separator).concat("pull-result.txt"); // 存放本次拉取的结果信息
        String errorFile = filesPath.concat(File.separator).concat("pull-error.txt"); // 存放本次拉取的下载失败信息

        log.info("txt文件夹路径：{}", filesPath);
        log.info("下载成功信息文件路径：{}", resultFile);
        log.info("下载错误信息文件路径：{}", errorFile);

        // 循环文件夹目录，获取到txt文件
        List<File> txtFileList = FileUtil.loopFiles(new File(filesPath), 1, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Depth 1 limits the scan to the files folder itself, so files under the uploads
                // subfolder are not read as URL lists.
                return pathname.getName().toUpperCase(Locale.ROOT).endsWith(".TXT");
            }
        });

        if (CollectionUtils.isNotEmpty(txtFileList)) {
            // 用于保存去除重复的MD5需要下载的文件，批量进行下载
            List<FileDownloadLog> saveFileLogList = new ArrayList<>();

            // 循环txt文件列表，去读取文件，判断MD5是否已经存在，并根据条件进行入库
            txtFileList.forEach(e -> readTxtFiles(isRemoveRepeat, now, saveFileLogList, e, resultFile, serverUrl, pullRecord.getPullType() == 2 ? 0 : 1));
            // The value passed as isChekLastTime is 0 for pull type 2 and 1 otherwise, so only
            // non-ferry pulls restrict the duplicate check by record age.
            log.info("总的需要下载的文件数量：{}", saveFileLogList.size());
            // 定义原子类，下载成功的文件数量
            AtomicInteger successAtomicCount = new AtomicInteger(0);
            if (CollectionUtils.isNotEmpty(saveFileLogList)) { // 有数据需要下载
                // 去除重复MD5需要下载的文件，下载失败则不记录文件记录，方便下次下载；多个线程同时写入，需同步
                List<FileDownloadLog> executeList = Collections.synchronizedList(new ArrayList<>());

                // 分片批量下载
                List<List<FileDownloadLog>> saveListList = ListUtil.partition(saveFileLogList, 1000);

                // 计数器，用于控制主程序是否等待所有文件分片下载完成后再继续进行
                CountDownLatch countDownLatch = new CountDownLatch(saveListList.size());

                // 根据分片列表设计线程池大小
                int threadCount = Math.min(saveListList.size(), 5); // 分片数量小于5，则根据分片设置大小，大于5，则设置为5

                // 创建线程池
                ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

                // For example, 2300 URLs give three slices of 1000, 1000 and 300 and a pool of 3
                // threads; 7 slices would share 5 threads, with later slices waiting in the pool's
                // queue.
                log.info("根据分片列表，线程池大小为：{}", threadCount);

                // 批量下载
                saveListList.forEach(f -> executorService.execute(() -> {
                    // Each task handles one slice sequentially and counts the latch down once at
                    // the end, so the main thread resumes only after every slice's loop has
                    // finished.
                    log.info("开始执行当前分片下载文件线程");
                    // 遍历分片列表中的每一个文件下载日志对象
                    for (FileDownloadLog fileDownloadLog : f) {
                        try {
                            // 下载文件，并返回下载结果
                            boolean isSuccess = true;
                            // FileUtils.downloadFile saves into the files folder and reports
                            // success as a boolean; the server URL and OBS prefix are passed
                            // through for it to use.
                            boolean flag = FileUtils.downloadFile(fileDownloadLog.getFileUrl(), filesPath, serverUrl, pullConfig.getObsUrl());
                            if (!flag) { // 下载失败
                                // 如果是OBS链接，则替换为备用地址重新下载
                                if (StringUtils.isNotBlank(pullConfig.getObsUrl()) && fileDownloadLog.getFileUrl().contains(pullConfig.getObsUrl())) {
                                    // On failure, a URL containing the configured OBS prefix gets
                                    // that prefix replaced by the fixed backup host and is tried
                                    // once more; the rewritten URL is what ends up in the error
                                    // file, executeList and pull-download.txt.
                                    fileDownloadLog.setFileUrl(fileDownloadLog.getFileUrl().replace(pullConfig.getObsUrl(), "https://saas-prod-storage.example"));
                                    flag = FileUtils.downloadFile(fileDownloadLog.getFileUrl(), filesPath, serverUrl, pullConfig.getObsUrl());
                                    if (!flag) {
                                        isSuccess = false;
                                    }
                                } else {
                                    isSuccess = false;
                                }
                            }
                            // A URL counts as failed only after the allowed attempts; an exception
                            // thrown during a download is logged and counted neither as success
                            // nor in the error file.
                            if (!isSuccess) {
                                // 将下载失败的URL记录到错误文件中
                                FileUtil.appendUtf8Lines(Collections.singletonList(fileDownloadLog.getFileUrl()), errorFile);
                            } else {
                                // 如果下载成功且需要去除重复项
                                if (isRemoveRepeat) {
                                    // Log records are collected only when duplicate removal is on,
                                    // so with it off nothing is saved to FileDownloadLog and the
                                    // same URLs are downloaded again on every pull.
                                    executeList.add(fileDownloadLog); // 将下载日志对象添加到执行列表中
                                }
                                // The atomic counter is needed because up to five threads
                                // increment it at once; its final value goes into the summary
                                // line.
                                successAtomicCount.incrementAndGet();
                            }
                        } catch (Exception e) {
                            // 捕获并记录下载过程中的异常
                            log.error("单个文件下载异常，url：{}，{}", fileDownloadLog.getFileUrl(), e.getMessage(), e);
                        }
                    }

                    // 计数器减一，当所有分片任务都完成时，计数器为零，主程序继续执行
                    countDownLatch.countDown();
                    // Runs after countDown, so this log line can appear after the main thread has
                    // already resumed.
                    log.info("当前分片下载文件完成");
                }));

                try {
                    // An interrupt while waiting is printed, and execution continues to save and
                    // report even if slices are still running.
                    countDownLatch.await(); // 所有文件分片下载完成
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // shutdown lets the already finished tasks end the pool threads; it does not wait
                // for or cancel anything.
                executorService.shutdown();

                // 批量保存已下载成功的文件记录
                fileDownloadLogService.saveBatch(executeList, 1000);
                // 将本次拉取的文件数量和下载成功的数量写入结果文件
                FileUtil.appendUtf8Lines(Collections.singletonList(String.format("本次拉取总的需要下载文件数量：%s，下载成功数量：%s", saveFileLogList.size(), successAtomicCount.get())), resultFile);

                // 写入到下载文件
                FileUtil.appendUtf8Lines(saveFileLogList.stream().map(FileDownloadLog::getFileUrl).collect(Collectors.toList()), downloadFile);

                // The record receives the whole result file, so it holds the per-TXT count lines
                // and the summary line, while the error file is attached only if at least one
                // download failed.
                if (FileUtil.exist(resultFile)) { // 保存下载信息
                    pullRecord.setPullResultInfo(FileUtil.readUtf8String(resultFile));
                }

                // This runs only when there was something to download; with an empty list, neither
                // info field on the record is set here.
                if (FileUtil.exist(errorFile)) {
                    pullRecord.setPullErrorInfo(FileUtil.readUtf8String(errorFile));
                }
            }
        } else {
            log.info("没有需要下载的文件");
        }
    }

    /**
     * 读取txt文件进行读取和信息记录与保存
     *
     * @param isRemoveRepeat 是否移除重复的MD5
     * @param now            当前时间
     * @param saveFileLogList 去除重复MD5需要下载的文件
     * @param txtFile        txt文件
     * @param resultFile     结果文件存放URL
     * @param serverUrl      服务器URL
     * @param isChekLastTime 为1时只与3天前的下载记录比对是否重复
     */
    private void readTxtFiles(boolean isRemoveRepeat, Date now, List<FileDownloadLog> saveFileLogList, File txtFile, String resultFile, String serverUrl, Integer isChekLastTime) {
        // Reads one TXT file line by line, normalizes each line into an absolute URL, hashes it,
        // and adds the ones not already logged to saveFileLogList; it writes one count line for
        // the file to resultFile.
        log.info("开始读取txt文件：{}", txtFile.getPath());
        LineIterator lineIterator = null;

        try {
            // With the check on, only stored records created at or before this date count as
            // already downloaded, so newer records do not stop a URL from being downloaded again.
            Date lastCheckTime = DateUtil.getBeforeNumDayZeroTime(now, 3);

            // 通过文件对象获取行迭代器
            lineIterator = org.apache.commons.io.FileUtils.lineIterator(txtFile, "UTF-8");

            // count includes only lines that survive the http check; it drives the 1000-line
            // batching of database lookups.
            int count = 0;
            int needDownload = 0;
            // 用于存放从txt文件中读取的文件链接信息
            List<FileDownloadLog> fileLogList = new ArrayList<>();

            // 用于存放MD5的列表，方便后续的数据库查询或重复检查
            List<String> md5List = new ArrayList<>();

            // 循环遍历每一行
            while (lineIterator.hasNext()) {
                String url = lineIterator.nextLine();
                // Relative paths are made absolute: the "/upload" test also matches "/uploads",
                // and every other line must already start with "http" or it is skipped below.
                if (url.startsWith("/upload")) {
                    // 判断是否是指定的服务器地址
                    if (serverUrl.contains("tenant-portal.example")) {
                        if (url.startsWith("/uploads")) {
                            // Drops the 8 characters of "/uploads"; for example,
                            // "/uploads/a/b.jpg" becomes "/a/b.jpg" before the OBS prefix is
                            // added.
                            url = url.substring(8);
                        }

                        // 从配置文件中读取域名，添加到url前
                        url = pullConfig.getObsUrl().concat(url);
                    } else {
                        // Any other server simply prefixes its URL, so "/upload/x.png" becomes
                        // serverUrl + "/upload/x.png".
                        url = serverUrl.concat(url);
                    }
                }

                // 只处理以http开头的url，其他的视为无效数据
                if (!url.startsWith("http")) {
                    // Skipped lines are not hashed, counted or written anywhere.
                    continue;
                }

                // 修复http://或者https://地址被替换的情况
                if (url.startsWith("https:/") && !url.startsWith("https://")) {
                    url = url.replace("https:/", "https://");
                }

                if (url.startsWith("http:/") && !url.startsWith("http://")) {
                    url = url.replace("http:/", "http://");
                }

                // 将%2F还原为/
                if (url.contains("%2F")) {
                    url = url.replace("%2F", "/");
                }

                // The MD5 is taken over the fully normalized URL, so the same file written in
                // different raw forms hashes alike only if normalization makes them equal.
                String md5 = MD5.create().digestHex(url, "UTF-8");

                FileDownloadLog fileDownloadLog = new FileDownloadLog();
                fileDownloadLog.setFileUrl(url);
                fileDownloadLog.setMd5(md5);
                fileDownloadLog.setCreateTime(now);

                fileLogList.add(fileDownloadLog);
                md5List.add(md5);
                count++;

                // 判断是否需要移除重复的文件
                if (isRemoveRepeat) {
                    // 每1000条，将md5列表查询数据库，判断文件是否下载过
                    if (count % 1000 == 0) {
                        // Each batch sends one IN query of up to 1000 hashes, and a line is kept
                        // only if no returned record has an equal MD5. The batch lists are then
                        // cleared so the next 1000 start fresh.
                        log.info("每1000条进行一次验证md5存不存在");
                        QueryWrapper<FileDownloadLog> queryWrapper = new QueryWrapper<>();
                        queryWrapper.in("md5", md5List);
                        // 判断是否需要过滤时间
                        if (isChekLastTime != null && isChekLastTime == 1) {
                            // The column name is passed as a literal string to the query wrapper,
                            // so it must match the table column exactly.
                            queryWrapper.le("createTime", lastCheckTime);
                        }
                        // 判断下载文件数据库中是否已经存在此文件
                        List<FileDownloadLog> dbLog = fileDownloadLogService.list(queryWrapper);
                        // 过滤不在数据库中的文件，准备下载
                        List<FileDownloadLog> addLogList = fileLogList.stream().filter(txt -> dbLog.stream().noneMatch(db -> db.getMd5().equals(txt.getMd5()))).collect(Collectors.toList());
                        // 保存至下载列表
                        saveFileLogList.addAll(addLogList);
                        // 统计需要下载的文件数量
                        needDownload += addLogList.size();
                        log.info("这1000条需要下载{}条", addLogList.size());
                        fileLogList.clear(); // 清空集合，释放内存
                        md5List.clear(); // 清空集合，释放内存
                    }
                }
            }

            // 如果需要移除重复的文件，则处理剩余未处理的文件数据
            if (isRemoveRepeat) {
                // 处理剩余未处理的文件数据
                if (fileLogList.size() > 0) {
                    // Handles the last partial batch; for example, 2500 lines give checks at 1000
                    // and 2000, and this step checks the remaining 500.
                    QueryWrapper<FileDownloadLog> queryWrapper = new QueryWrapper<>();
                    queryWrapper.in("md5", md5List);
                    // 判断是否需要过滤时间
                    if (isChekLastTime != null && isChekLastTime == 1) {
                        queryWrapper.le("createTime", lastCheckTime);
                    }
                    // 处理剩余未处理的文件数据
                    List<FileDownloadLog> dbLog = fileDownloadLogService.list(queryWrapper);
                    List<FileDownloadLog> addLogList = fileLogList.stream().filter(txt -> dbLog.stream().noneMatch(db -> db.getMd5().equals(txt.getMd5()))).collect(Collectors.toList());
                    saveFileLogList.addAll(addLogList);
                    needDownload += addLogList.size();
                }
            } else {
                // Without duplicate removal, every valid line is kept, and needDownload equals the
                // number of valid lines.
                saveFileLogList.addAll(fileLogList);
                needDownload = fileLogList.size();
            }

            // 将txt中的需要下载的文件数量写入结果文件
            FileUtil.appendUtf8Lines(Collections.singletonList(FileUtil.getName(txtFile) + "，需要下载的文件数量:" + needDownload), resultFile);
        } catch (Exception e) {
            // A read or query failure stops this file only; URLs already added to saveFileLogList
            // stay there, no count line is written for it, and the finally still closes the
            // iterator.
            e.printStackTrace();
            log.error("读取txt文件：{}，异常，{}", txtFile.getName(), e.getMessage(), e);
        } finally {
            // 关闭流
            IOUtils.closeQuietly(lineIterator);
        }
    }

    /**
     * 旧数据处理器
     *
     * @param begin 开始id
     * @param end   结束id
     */
    @Override
    public void oldDataProcessor(Long begin, Long end) {
        // Copies rows in fixed id windows from the old datasource into FileDownloadLog, hashing
        // each raw fileUrl with MD5; all errors are logged, never thrown.
        try {
            log.info("=======================================旧数据迁移=======================================");
            log.info("数据范围：{} 到 {}", begin, end);
            // 记录程序开始时间
            long beginTime = System.currentTimeMillis();
            // 获取旧数据库连接
            Connection connection = DatabaseUtil.getConnection(pullConfig.getDatasource().getUrl(), pullConfig.getDatasource().getUsername(), pullConfig.getDatasource().getPassword());
            log.info("获取旧数据库连接成功，开始迁移");
            // 每次查询的数据条数
            long number = 100000;
            // The result set and statement are shared across windows so the finally block can
            // close the last ones; each window also closes them itself, and closing an already
            // closed JDBC object has no effect.
            ResultSet rs = null;
            PreparedStatement psmnt = null;
            // Raising end by one window makes the loop include the window that holds end. For
            // example, begin 0 and end 250000 give windows [0,100000), [100000,200000) and
            // [200000,300000), which covers id 250000 and also ids up to 299999.
            try {
                // 需要查询的条数
                end += number;
                // 开始查询
                for(long limit = begin + number; limit <= end; limit += number) {
                    // 记录循环开始时间
                    long bt = System.currentTimeMillis();
                    // 记录查询的id
                    long start = limit - number;
                    // Windows are half-open on id, so adjacent windows never read the same row.
                    log.info("查询id >= {} and < {} 的数据", start, limit);
                    // sql语句
                    StringBuilder sql = new StringBuilder("select fileUrl, createTime from file_download_log_ex where id >= ");
                    // Start and limit are longs built by the loop, so only numbers are put into
                    // the query text.
                    sql.append(start).append(" and id < ").append(limit);

                    // The connection opened above is reused for every window and closed only in
                    // the finally block.
                    psmnt = connection.prepareStatement(sql.toString());
                    // 查询结果
                    rs = psmnt.executeQuery();

                    List<FileDownloadLog> logList = new ArrayList<>();

                    // 循环结果
                    log.info("查询成功");
                    // The URL is hashed exactly as stored, without the normalization that
                    // readTxtFiles applies.
                    while (rs.next()) {
                        // 获取行数据
                        String fileUrl = rs.getString(1);
                        // getTimestamp keeps the time of day of createTime.
                        Date createTime = rs.getTimestamp(2);

                        // 生成md5
                        String md5 = MD5.create().digestHex(fileUrl, "UTF-8");

                        // 转实体类
                        FileDownloadLog fileLog = new FileDownloadLog();
                        fileLog.setFileUrl(fileUrl);
                        fileLog.setMd5(md5);
                        fileLog.setCreateTime(createTime);

                        logList.add(fileLog);
                    }
                    // 本批次查询结束，关闭结果集和语句
                    rs.close();
                    // Closing per window keeps at most one statement and result set open at a
                    // time.
                    psmnt.close();

                    log.info("转对象成功，开始执行导入数据库");
                    // An empty window inserts nothing; a failed batch is only logged, and the loop
                    // goes on to the next window.
                    if (logList.size() > 0) {
                        // 批量插入新的表
                        boolean isSuccess = fileDownloadLogService.saveBatch(logList, 1000);
                        if (isSuccess) {
                            log.info("旧数据批量插入新数据库成功，start：{}，limit：{}，条数：{}", start, limit, logList.size());
                        } else {
                            log.info("旧数据批量插入新数据库失败，start：{}，limit：{}，条数：{}", start, limit, logList.size());
                        }
                    }

                    // 记录循环结束时间并打印此次需要的时间
                    long et = System.currentTimeMillis();
                    log.info("id >= {} and < {} 的数据迁移结束，耗时：{}ms", start, limit, et - bt);
                }
            } catch (Exception e) {
                log.error("旧数据迁移异常，{}", e.getMessage(), e);
            } finally {
                // Runs whether the loop ended normally or by exception; an exception on closing is
                // logged, and the overall timing is still printed below.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (psmnt != null) {
                        psmnt.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch (SQLException e) {
                    log.error("旧数据迁移异常，{}", e.getMessage(), e);
                }
            }
            // 记录程序结束时间
            long endTime = System.currentTimeMillis();
            // The elapsed time covers connecting and every window, in milliseconds.
            log.info("=======================================迁移结束，耗时：{}=======================================", endTime - beginTime);
        } catch (Exception e) {
            log.error("旧数据迁移异常，{}", e.getMessage(), e);
        }
    }
}
