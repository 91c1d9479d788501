package com.synefen.autodownloadupload.scheduling;

import com.synefen.autodownloadupload.configs.PullConfig;
import com.synefen.autodownloadupload.service.PullDataService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PullDataTask {
    private static final Logger log = LoggerFactory.getLogger(PullDataTask.class);

    @Autowired
    private PullDataService pullDataService;

    @Autowired
    private PullConfig pullConfig;

    /**
    * 自动拉取任务调度
    */
    @Scheduled(cron = "${pull-config.scheduled.cron}")
    public void pullDataTask() {
        log.info("===================================定时拉取数据调度任务===================================");
        // Each run starts from the configured request parameters with pull type 0, and calls
        // pullData rather than pullDataAsync, so the end log line below follows the pull call.
        pullDataService.pullData(pullConfig.getChangeLogsRequestDto(), 0);
        log.info("===================================任务结束===================================");
    }
}
