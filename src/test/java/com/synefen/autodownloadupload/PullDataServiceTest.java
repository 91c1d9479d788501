/*
 * End-to-end tests of pulling change logs from the V5Server process that V5Stub starts. startPulls
 * fills its data folder and starts all pulls at once: one scheduled pull, plus async pulls for a
 * region with duplicates and a missing file, an empty region, a ferry region and an empty ferry
 * region. Each pull has its own region code so its record can be told apart. Every test first
 * waits in awaitPulls for the scheduled thread and the task executor to drain. It then reads its
 * region's PullRecord, unzips the batch and checks files, download logs and ferry task rows.
 */
package com.synefen.autodownloadupload;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.crypto.digest.MD5;

import com.synefen.autodownloadupload.common.utils.HttpUtil;
import com.synefen.autodownloadupload.configs.PullConfig;
import com.synefen.autodownloadupload.dtos.ChangeLogsRequestDto;
import com.synefen.autodownloadupload.entity.FerryTaskEntity;
import com.synefen.autodownloadupload.entity.FileDownloadLog;
import com.synefen.autodownloadupload.entity.PullRecord;
import com.synefen.autodownloadupload.scheduling.PullDataTask;
import com.synefen.autodownloadupload.service.FerryTaskService;
import com.synefen.autodownloadupload.service.FileDownloadLogService;
import com.synefen.autodownloadupload.service.PullDataService;
import com.synefen.autodownloadupload.service.PullRecordService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * All pulls start together in startPulls, so the suite waits once for the 5-minute delay before
 * each download; every test then checks its own pull.
 */
@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PullDataServiceTest {

    // 每次运行使用不同的区域码和附件路径，库中以前的记录不影响本次结果
    private static final String RUN = String.valueOf(System.currentTimeMillis());
    private static final String SCHEDULED = "S" + RUN;
    private static final String DUPLICATE = "D" + RUN;
    private static final String EMPTY = "E" + RUN;
    private static final String FERRY = "F" + RUN;
    private static final String FERRY_EMPTY = "G" + RUN;

    /**
     * Sets the scheduled task's region list to SCHEDULED only, the region whose record the
     * scheduled-pull test reads.
     */
    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        V5Stub.register(registry);
        registry.add("pull-config.scheduled.region-codes", () -> SCHEDULED);
    }

    @Autowired
    private PullDataTask pullDataTask;
    @Autowired
    private PullDataService pullDataService;
    @Autowired
    private PullConfig pullConfig;
    @Autowired
    private PullRecordService pullRecordService;
    @Autowired
    private FileDownloadLogService fileDownloadLogService;
    @Autowired
    private FerryTaskService ferryTaskService;
    @Autowired
    @Qualifier("taskExecutor")
    private TaskExecutor taskExecutor;

    /**
     * Under PER_CLASS one instance serves all tests, so these fields carry the started pulls from
     * startPulls into every test.
     */
    private Thread scheduledPull;
    private FerryTaskEntity ferryTask;
    private FerryTaskEntity emptyFerryTask;
    /**
     * Once set, later calls to awaitPulls return at once, so only the first test pays for the
     * wait.
     */
    private boolean pullsDone;

    private final List<String> changes = new ArrayList<>();

    private static String upload(String name) {
        return "/uploads/" + RUN + "/" + name;
    }

    private String url(String name) {
        return V5Stub.baseUrl() + upload(name);
    }

    private void change(String region, String table, String kind, String text) {
        // 昨天中午：在每天配置为1时当天请求的窗口内
        String time = DateUtil.formatDateTime(DateUtil.offsetHour(DateUtil.beginOfDay(DateUtil.yesterday()), 12));
        // Tab-separated time, region, table, kind and text, the five fields V5Server splits each
        // line into; kind file marks an attachment path.
        changes.add(String.join("\t", time, region, table, kind, text));
    }

    private void attachment(String region, String name, boolean onServer) {
        change(region, "t_attachment", "file", upload(name));
        // V5Server serves only files present under dataDir, so onServer false makes a download of
        // that URL get 404.
        if (onServer) {
            // The path from upload starts with a slash, which is dropped so it resolves under
            // dataDir rather than the filesystem root.
            FileUtil.writeUtf8String("content of " + name, V5Stub.dataDir.resolve(upload(name).substring(1)).toFile());
        }
    }

    /**
     * Seeds a download log as if the URL had been fetched at createTime, with md5 built the way
     * scheduledPullArchivesBatchAndLogsDownloads looks rows up.
     */
    private void logDownload(String name, Date createTime) {
        FileDownloadLog fileDownloadLog = new FileDownloadLog();
        fileDownloadLog.setFileUrl(url(name));
        fileDownloadLog.setMd5(MD5.create().digestHex(url(name), "UTF-8"));
        fileDownloadLog.setCreateTime(createTime);
        fileDownloadLogService.save(fileDownloadLog);
    }

    private ChangeLogsRequestDto request(String region) {
        ChangeLogsRequestDto requestDto = pullConfig.getChangeLogsRequestDto();
        requestDto.setRegionCodes(region);
        return requestDto;
    }

    /**
     * The task row is saved first so it has an id to pass as bjFerryTaskId. Type 0 is passed here,
     * yet the ferry test expects the record to carry pullType 2.
     */
    private FerryTaskEntity startFerryPull(String region) {
        FerryTaskEntity ferryTaskEntity = new FerryTaskEntity();
        ferryTaskEntity.setTaskStatus(1);
        ferryTaskService.save(ferryTaskEntity);
        ChangeLogsRequestDto requestDto = request(region);
        requestDto.setIsBjFerry(1);
        requestDto.setBjFerryTaskId(ferryTaskEntity.getId());
        pullDataService.pullDataAsync(requestDto, 0);
        return ferryTaskEntity;
    }

    @BeforeAll
    void startPulls() {
        // Makes sure the server is running and dataDir is set before files are written into it.
        V5Stub.baseUrl();
        change(SCHEDULED, "t_company", "sql", "INSERT INTO t_company VALUES (1);");
        change(SCHEDULED, "t_company", "sql", "INSERT INTO t_company VALUES (2);");
        attachment(SCHEDULED, "s1.jpg", true);
        attachment(SCHEDULED, "s2.jpg", true);
        // DUPLICATE covers a URL logged five days ago, one logged today and one missing from the
        // server; FERRY reuses today.jpg to show that ferry pulls skip it.
        attachment(DUPLICATE, "old.jpg", true);
        attachment(DUPLICATE, "today.jpg", true);
        attachment(DUPLICATE, "missing.jpg", false);
        attachment(FERRY, "f1.jpg", true);
        attachment(FERRY, "today.jpg", true);
        FileUtil.writeUtf8Lines(changes, V5Stub.dataDir.resolve("changes.txt").toFile());
        logDownload("old.jpg", DateUtil.offsetDay(new Date(), -5));
        logDownload("today.jpg", new Date());

        // The scheduled task runs on its own thread so startPulls returns at once; awaitPulls
        // joins it and drains taskExecutor for the async pulls below.
        scheduledPull = new Thread(pullDataTask::pullDataTask);
        scheduledPull.start();
        pullDataService.pullDataAsync(request(DUPLICATE), 0);
        // EMPTY has no lines in changes.txt, so V5Server builds no zip and a download of its
        // request id gets 404.
        pullDataService.pullDataAsync(request(EMPTY), 0);
        ferryTask = startFerryPull(FERRY);
        emptyFerryTask = startFerryPull(FERRY_EMPTY);
    }

    /**
     * synchronized so that only one caller waits and the rest see pullsDone. The join covers the
     * scheduled thread and its delay before each download. The loop then polls the executor every
     * 500 ms, for at most 10 minutes, until no thread is active and the queue is empty.
     */
    private synchronized void awaitPulls() throws InterruptedException {
        if (!pullsDone) {
            scheduledPull.join(TimeUnit.MINUTES.toMillis(20));
            ThreadPoolTaskExecutor executor = (ThreadPoolTaskExecutor) taskExecutor;
            long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
            while ((executor.getActiveCount() > 0 || !executor.getThreadPoolExecutor().getQueue().isEmpty())
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            // Set even when a deadline passed, so later tests check whatever state the pulls
            // reached instead of waiting again.
            pullsDone = true;
        }
    }

    private PullRecord record(String region) throws InterruptedException {
        awaitPulls();
        // Matches the region inside the stored request JSON; each region code is unique to this
        // run, so one() meets a single row.
        return pullRecordService.lambdaQuery().like(PullRecord::getRequestParam, "\"regionCode\":\"" + region + "\"").one();
    }

    private File unzipBatch(PullRecord pullRecord) {
        File zip = new File(pullRecord.getCompleteZipPath());
        return ZipUtil.unzip(zip, new File(zip.getParentFile(), "check-" + pullRecord.getRequestId()), StandardCharsets.UTF_8);
    }

    @Test
    void scheduledPullArchivesBatchAndLogsDownloads() throws Exception {
        PullRecord pullRecord = record(SCHEDULED);
        assertThat(pullRecord.getPullType()).isEqualTo(0);
        // 32 lowercase hex characters, the shape of V5Server's dash-free UUID request id.
        assertThat(pullRecord.getRequestId()).matches("[0-9a-f]{32}");
        String batch = pullConfig.getCompletedPath() + File.separator + SCHEDULED + File.separator + pullRecord.getRequestId();
        assertThat(pullRecord.getCompleteZipPath()).isEqualTo(batch + ".zip");
        assertThat(pullRecord.getPullResultInfo()).contains("下载成功数量：2");
        assertThat(pullRecord.getPullErrorInfo()).isNull();
        // The scheduled pull's batch folder must be gone after zipping, whereas the ferry test
        // expects its folder kept.
        assertThat(new File(batch)).doesNotExist();

        File unzipped = unzipBatch(pullRecord);
        assertThat(FileUtil.readUtf8Lines(new File(unzipped, "sql/t_company.sql")))
                .containsExactly("INSERT INTO t_company VALUES (1);", "INSERT INTO t_company VALUES (2);");
        // t_attachment.txt keeps the raw upload paths, while pull-download.txt lists the full URLs
        // fetched, each prefixed with the server's base URL.
        assertThat(FileUtil.readUtf8Lines(new File(unzipped, "files/t_attachment.txt"))).containsExactly(upload("s1.jpg"), upload("s2.jpg"));
        assertThat(FileUtil.readUtf8Lines(new File(unzipped, "files/pull-download.txt"))).containsExactlyInAnyOrder(url("s1.jpg"), url("s2.jpg"));
        assertThat(FileUtil.readUtf8String(new File(unzipped, "files" + upload("s2.jpg")))).isEqualTo("content of s2.jpg");

        for (String name : new String[]{"s1.jpg", "s2.jpg"}) {
            assertThat(fileDownloadLogService.lambdaQuery().eq(FileDownloadLog::getMd5, MD5.create().digestHex(url(name), "UTF-8")).one().getFileUrl())
                    .isEqualTo(url(name));
        }
    }

    @Test
    void scheduledPullSkipsOnlyUrlsLoggedThreeDaysBack() throws Exception {
        File unzipped = unzipBatch(record(DUPLICATE));
        // old.jpg, logged five days ago, is skipped; today.jpg, logged today, is still fetched;
        // missing.jpg is attempted and therefore listed as well.
        assertThat(FileUtil.readUtf8Lines(new File(unzipped, "files/pull-download.txt"))).containsExactlyInAnyOrder(url("today.jpg"), url("missing.jpg"));
        assertThat(new File(unzipped, "files" + upload("today.jpg"))).exists();
        assertThat(new File(unzipped, "files" + upload("old.jpg"))).doesNotExist();
    }

    @Test
    void missingAttachmentAndMissingZipAreRecordedAsErrors() throws Exception {
        PullRecord pullRecord = record(DUPLICATE);
        assertThat(pullRecord.getPullErrorInfo()).contains(url("missing.jpg")).doesNotContain(url("today.jpg"));
        assertThat(FileUtil.readUtf8Lines(new File(unzipBatch(pullRecord), "files/pull-error.txt"))).containsExactly(url("missing.jpg"));
        assertThat(fileDownloadLogService.lambdaQuery().eq(FileDownloadLog::getFileUrl, url("missing.jpg")).count()).isZero();

        PullRecord empty = record(EMPTY);
        assertThat(empty.getPullErrorInfo()).isEqualTo("拉取服务无zip包下载");
        assertThat(empty.getCompleteZipPath()).isNull();
    }

    @Test
    void ferryPullUpdatesTaskAndKeepsBatchFolder() throws Exception {
        PullRecord pullRecord = record(FERRY);
        assertThat(pullRecord.getPullType()).isEqualTo(2);
        String regionPath = pullConfig.getCompletedPath() + File.separator + FERRY;
        FerryTaskEntity task = ferryTaskService.getById(ferryTask.getId());
        assertThat(task.getRequestId()).isEqualTo(pullRecord.getRequestId());
        // packageUrl holds the region folder, not the batch folder or the zip.
        assertThat(task.getPackageUrl()).isEqualTo(regionPath);
        assertThat(task.getPullResult()).isEqualTo("拉取数据-下载完成");
        assertThat(task.getTaskStatus()).isEqualTo(2);
        assertThat(task.getUpdateTime()).isNotNull();

        // 摆渡拉取与全部下载记录比对：今天已记录的附件也不再下载
        File batch = new File(regionPath, pullRecord.getRequestId());
        assertThat(new File(pullRecord.getCompleteZipPath())).isFile();
        assertThat(FileUtil.readUtf8Lines(new File(batch, "files/pull-download.txt"))).containsExactly(url("f1.jpg"));
        assertThat(new File(batch, "files" + upload("f1.jpg"))).isFile();

        FerryTaskEntity empty = ferryTaskService.getById(emptyFerryTask.getId());
        // An empty ferry pull ends in status 9, with the same no-zip message that plain pulls
        // record as their error.
        assertThat(empty.getPullResult()).isEqualTo("拉取服务无zip包下载");
        assertThat(empty.getTaskStatus()).isEqualTo(9);
    }

    @Test
    void httpUtilAnswersBodyOrFail() throws Exception {
        FileUtil.writeUtf8String("hello", V5Stub.dataDir.resolve("hello.txt").toFile());
        assertThat(HttpUtil.get(V5Stub.baseUrl() + "/hello.txt")).isEqualTo("hello");
        assertThat(HttpUtil.get(V5Stub.baseUrl() + "/absent.txt")).isEqualTo("fail");
        // freePort returns a port it has just closed, so nothing is listening there and the post
        // must fail to connect.
        assertThat(HttpUtil.post("http://127.0.0.1:" + V5Stub.freePort() + "/v5/changeLogs", "{}")).isEqualTo("fail");
    }
}
