/*
 * MyBatis-Plus row of ferry_task that a ferry pull fills with its request id, folder, result text
 * and status.
 */
package com.synefen.autodownloadupload.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;

/**
 * 摆渡任务表
 */
@TableName(value = "ferry_task")
@Data
public class FerryTaskEntity {

    @TableId(value = "id")
    private Long id;

    private String requestId;
    private String packageUrl;
    private String pullResult;
    /**
     * The tests save 1 before a ferry pull, and expect 2 after a finished download or 9 when no
     * zip was available.
     */
    private Integer taskStatus;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
}
