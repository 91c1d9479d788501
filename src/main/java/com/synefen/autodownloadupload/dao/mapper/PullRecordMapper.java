/*
 * Inherits MyBatis-Plus BaseMapper CRUD for PullRecord entities and adds no queries; registered
 * through @Mapper and @Repository.
 */
package com.synefen.autodownloadupload.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.autodownloadupload.entity.PullRecord;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface PullRecordMapper extends BaseMapper<PullRecord> {
}
