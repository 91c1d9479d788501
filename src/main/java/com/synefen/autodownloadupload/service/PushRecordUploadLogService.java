/*
 * Declares the service contract for push file-upload log rows: the MyBatis-Plus IService
 * operations plus one createLog method.
 */
package com.synefen.autodownloadupload.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.synefen.autodownloadupload.entity.PushRecordUploadLog;

/**
 * <p>
 * 推送文件上传日志表 服务类
 * </p>
 *
 */
public interface PushRecordUploadLogService extends IService<PushRecordUploadLog> {

    /**
     * success is a primitive boolean, so every call must supply it, while id is a boxed Long.
     */
    void createLog(String pushRecordId, Long id, String type,
                   String name, String remark, boolean success);
}
