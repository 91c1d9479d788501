/*
 * Spring service for FerryTaskEntity that adds nothing to ServiceImpl; every operation comes from
 * the inherited MyBatis-Plus CRUD methods over FerryTaskMapper.
 */
package com.synefen.autodownloadupload.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.autodownloadupload.dao.mapper.FerryTaskMapper;
import com.synefen.autodownloadupload.entity.FerryTaskEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FerryTaskService extends ServiceImpl<FerryTaskMapper, FerryTaskEntity> {
    private static final Logger log = LoggerFactory.getLogger(FerryTaskService.class);

}
