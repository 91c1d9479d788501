/*
 * Database access for PushRecordSqlLog entities, limited to the generic insert, select, update and
 * delete methods inherited from BaseMapper.
 */
package com.synefen.autodownloadupload.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.autodownloadupload.entity.PushRecordSqlLog;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface PushRecordSqlLogMapper extends BaseMapper<PushRecordSqlLog> {

}
