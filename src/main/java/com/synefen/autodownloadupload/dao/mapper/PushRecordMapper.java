/*
 * Persists and queries PushRecord entities only through inherited BaseMapper methods; the
 * interface body declares no custom statements.
 */
package com.synefen.autodownloadupload.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.autodownloadupload.entity.PushRecord;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface PushRecordMapper extends BaseMapper<PushRecord> {


}
