/*
 * Spring service over FerryReceiveTaskMapper that inherits the MyBatis-Plus ServiceImpl CRUD
 * methods and adds a lookup of a receive task by its request id.
 */
package com.synefen.autodownloadupload.service;

import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.autodownloadupload.dao.mapper.FerryReceiveTaskMapper;
import com.synefen.autodownloadupload.entity.FerryReceiveTaskEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FerryReceiveTaskService extends ServiceImpl<FerryReceiveTaskMapper, FerryReceiveTaskEntity> {
    private static final Logger log = LoggerFactory.getLogger(FerryReceiveTaskService.class);


    /**
     * Builds a lambda query matching requestId and returns the single row, or null when none
     * match; one() fails when several rows match, so each requestId must occur at most once.
     */
    public FerryReceiveTaskEntity queryByRequestId(String requestId) {
        LambdaQueryChainWrapper<FerryReceiveTaskEntity> lqw = lambdaQuery();
        lqw.eq(FerryReceiveTaskEntity::getRequestId, requestId);
        return lqw.one();
    }

}
