/*
 * MyBatis-Plus mapper giving generic CRUD on FileDownloadLog rows; @Mapper registers it with
 * MyBatis, @Repository as a Spring bean.
 */
package com.synefen.autodownloadupload.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.autodownloadupload.entity.FileDownloadLog;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface FileDownloadLogMapper extends BaseMapper<FileDownloadLog> {
}
