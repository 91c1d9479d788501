/*
 * MyBatis-Plus mapper giving FerryTaskEntity the inherited BaseMapper CRUD operations, registered
 * by Spring as a mapper bean.
 */
package com.synefen.autodownloadupload.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.synefen.autodownloadupload.entity.FerryTaskEntity;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface FerryTaskMapper extends BaseMapper<FerryTaskEntity> {
}
