package com.synefen.autodownloadupload.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.synefen.autodownloadupload.entity.FileDownloadLog;

/**
 * <p>
 * 文件下载记录表 服务类
 * </p>
 *
 */
public interface FileDownloadLogService extends IService<FileDownloadLog> {

}
