/*
 * MyBatis-Plus row of pull_record holding one pull's request JSON, outcome texts and zip path.
 */
package com.synefen.autodownloadupload.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;

/**
 * 拉取记录表
 */
@TableName(value = "pull_record")
@Data
public class PullRecord {

    @TableId(value = "id")
    private Long id;

    private String requestId;
    /**
     * The tests expect 0 for scheduled and plain async pulls, and 2 for ferry pulls.
     */
    private Integer pullType;
    private String requestParam;
    /**
     * Stays null when there was no zip to download.
     */
    private String completeZipPath;
    private String pullResultInfo;
    private String pullErrorInfo;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
}
