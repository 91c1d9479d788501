/*
 * MyBatis-Plus mapper that gives FerryReceiveTaskEntity the inherited BaseMapper CRUD operations,
 * registered by Spring as a mapper bean.
 */
package com.synefen.autodownloadupload.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.autodownloadupload.entity.FerryReceiveTaskEntity;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface FerryReceiveTaskMapper extends BaseMapper<FerryReceiveTaskEntity> {
}
