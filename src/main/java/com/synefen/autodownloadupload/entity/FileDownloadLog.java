/*
 * MyBatis-Plus row of file_download_log, one per downloaded URL.
 */
package com.synefen.autodownloadupload.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;

/**
 * 文件下载记录表
 */
@TableName(value = "file_download_log")
@Data
public class FileDownloadLog {

    @TableId(value = "id")
    private Long id;

    private String fileUrl;
    /**
     * Hex MD5 of fileUrl's UTF-8 bytes, which is how the tests compute it when they look rows up.
     */
    private String md5;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
}
