/*
 * Downloads a pull-result zip after a fixed 5-minute wait, and returns null at once if the URL
 * answers 404. Otherwise it calls downloadByUrl up to 60 times, sleeping 2 minutes after each
 * blank result, including the last one. It returns the first non-blank result, or the last blank
 * one, so a call can block for about 125 minutes.
 */
package com.synefen.autodownloadupload.service.impl;

import com.synefen.autodownloadupload.common.utils.FileUtils;
import com.synefen.autodownloadupload.service.RetryableService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RetryableServiceImpl implements RetryableService {
    private static final Logger log = LoggerFactory.getLogger(RetryableServiceImpl.class);

    @Override
    public String downloadPullResult(String pullResultZipUrl, String savePath) throws Exception {
        String result = null;
        log.info("先等等5分钟在下载");
        // An interruption during either sleep propagates to the caller as InterruptedException.
        // Download exceptions are only logged and retried.
        Thread.sleep(1000 * 60 * 5);
        // 访问链接的状态码是404，说明没有变更数据，无zip下载
        if (FileUtils.getUrlStatus(pullResultZipUrl) == 404) {
            log.info("下载连接是404，说明没有变更数据，无zip下载");
            return result;
        }

        int count = 0;
        // 下载文件不能为空，且最多重试60次
        while (StringUtils.isBlank(result) && count < 60) {
            count++;
            try {
                result = FileUtils.downloadByUrl(pullResultZipUrl, savePath);
            } catch (Exception e) {
                log.error("下载拉取zip包异常，{}", e.getMessage(), e);
            }
            if (StringUtils.isBlank(result)) {
                // 没下载到结果，等待2分钟，在重试
                log.info("下载拉取zip包出错，等待2分钟，当前等待次数：{}", count);
                Thread.sleep(1000 * 60 * 2);
            }
        }

        return result;
    }
}
