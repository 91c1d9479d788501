/*
 * Service contract for PullRecord rows: inherits MyBatis-Plus IService CRUD and adds creating a
 * record from a pull config, request and type, plus lookup by request id.
 */
package com.synefen.autodownloadupload.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.synefen.autodownloadupload.configs.PullConfig;
import com.synefen.autodownloadupload.dtos.ChangeLogsRequestDto;
import com.synefen.autodownloadupload.entity.PullRecord;

public interface PullRecordService extends IService<PullRecord> {
    PullRecord createRecord(PullConfig config, ChangeLogsRequestDto param, int type ,String requestId);

    PullRecord getByRequestId(String requestId);
}
