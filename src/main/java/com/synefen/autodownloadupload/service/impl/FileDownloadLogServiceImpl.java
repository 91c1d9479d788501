/*
 * Spring registers this class as a @Service bean, so it can be injected wherever
 * FileDownloadLogService is needed. Every CRUD method comes from ServiceImpl, which runs its
 * queries through FileDownloadLogMapper, and the class adds no methods of its own.
 */
package com.synefen.autodownloadupload.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.autodownloadupload.dao.mapper.FileDownloadLogMapper;
import com.synefen.autodownloadupload.entity.FileDownloadLog;
import com.synefen.autodownloadupload.service.FileDownloadLogService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 文件下载记录表 服务实现类
 * </p>
 *
 */
@Service
public class FileDownloadLogServiceImpl extends ServiceImpl<FileDownloadLogMapper, FileDownloadLog> implements FileDownloadLogService {
    private static final Logger log = LoggerFactory.getLogger(FileDownloadLogServiceImpl.class);


}
