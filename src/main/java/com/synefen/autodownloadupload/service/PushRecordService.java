package com.synefen.autodownloadupload.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.synefen.autodownloadupload.entity.PushRecord;

/**
 * <p>
 * 推送记录主表 服务类
 * </p>
 *
 */
public interface PushRecordService extends IService<PushRecord> {

    /**
     * 新增一条推送记录
     * @param requestId 本地拉取记录ID
     * @param bjPushRequestId 北京系统推送请求ID
     */
    PushRecord createRecord(String requestId, String bjPushRequestId, String pushType, String localTaskId);

    /**
     * 查询一条数据
     */
    PushRecord getByRequestId(String taskId);
}
