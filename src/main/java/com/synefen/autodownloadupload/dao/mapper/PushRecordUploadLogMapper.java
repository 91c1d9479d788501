/*
 * Gives PushRecordUploadLog entities MyBatis-Plus CRUD through BaseMapper; @Mapper lets MyBatis
 * build the proxy, @Repository marks a Spring component.
 */
package com.synefen.autodownloadupload.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.autodownloadupload.entity.PushRecordUploadLog;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface PushRecordUploadLogMapper extends BaseMapper<PushRecordUploadLog> {
}
