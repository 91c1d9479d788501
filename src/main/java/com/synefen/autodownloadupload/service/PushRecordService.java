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
     * @param zipPath 摆渡zip文件路径
     * @param unzipPath 解压后文件路径
     * @param unzipResult 解压结果
     */
    PushRecord createRecord(String requestId, String zipPath, String unzipPath, String unzipResult);

    /**
     * 查询一条数据
     */
    PushRecord getByRequestId(String requestId);
}
