/*
 * Declares the service contract for push SQL log rows: the generic MyBatis-Plus IService
 * operations plus one createLog method for a single entry.
 */
package com.synefen.autodownloadupload.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.synefen.autodownloadupload.entity.PushRecordSqlLog;

import java.util.Date;

/**
 * <p>
 * 推送SQL日志表 服务类
 * </p>
 *
 */
public interface PushRecordSqlLogService extends IService<PushRecordSqlLog> {

    /**
     * The push record ID is a String but the request ID is a Long; cost is a primitive long, so it
     * can never be null.
     */
    void createLog(String pushRecordId, Long requestId, String type, long cost,
                   Date startTime, Date endTime, String remark);
}
