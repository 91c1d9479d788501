/*
 * MyBatis-Plus service for pull_record. createRecord inserts a row before a pull runs, and
 * getByRequestId finds it again by the id the change-log service returned.
 */
package com.synefen.autodownloadupload.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.synefen.autodownloadupload.configs.PullConfig;
import com.synefen.autodownloadupload.dao.mapper.PullRecordMapper;
import com.synefen.autodownloadupload.dtos.ChangeLogsRequestDto;
import com.synefen.autodownloadupload.entity.PullRecord;
import com.synefen.autodownloadupload.service.PullRecordService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 拉取记录表 服务实现类
 * </p>
 *
 */
@Service
public class PullRecordServiceImpl extends ServiceImpl<PullRecordMapper, PullRecord> implements PullRecordService {
    private static final Logger log = LoggerFactory.getLogger(PullRecordServiceImpl.class);

    /**
     * 保存拉取记录，返回带id的实体，请求id在拉取接口返回后再更新
     */
    @Override
    public PullRecord createRecord(PullConfig config, ChangeLogsRequestDto param, int type, String requestId) {
        PullRecord pullRecord = new PullRecord();
        pullRecord.setRequestId(requestId);
        pullRecord.setPullType(type);
        // The request is stored as fastjson text; the tests find a pull's record by matching
        // "regionCode":"<code>" inside this text.
        pullRecord.setRequestParam(JSONObject.toJSONString(param));
        pullRecord.setCreateTime(new Date());
        // save writes the generated id back into pullRecord, and the log line and callers read it
        // from there.
        save(pullRecord);
        log.info("保存拉取记录，id：{}", pullRecord.getId());
        return pullRecord;
    }

    @Override
    public PullRecord getByRequestId(String requestId) {
        // one() gives null when no row matches and throws when several rows share the request id.
        return lambdaQuery().eq(PullRecord::getRequestId, requestId).one();
    }
}
