/*
 * Records one pushed zip package as a push_record row, tracking its unzip, file upload and SQL
 * execution stages with counts, times and result text. The path getters derive fixed locations
 * inside the unzipped folder, so unzipPath must be set before calling them.
 */
package com.synefen.autodownloadupload.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.io.File;
import java.util.Date;

@TableName(value = "push_record")
@Data
public class PushRecord {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus maps this field to the id primary key column.
     */
    @TableId(value = "id")
    private Long id;

    private String requestId;
    private String zipPath;
    private String unzipResult;

    private String unzipPath;

    private Integer uploadFileCount;
    private Integer uploadSuccessFileCount;
    /**
     * Jackson reads and writes these dates as text in this pattern at GMT+8.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date uploadStartTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date uploadEndTime;
    private String uploadResult;

    private Integer sqlFileCount;
    private Integer sqlSuccessFileCount;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date sqlStartTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date sqlEndTime;
    private String sqlResult;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    /**
     * With unzipPath "/data/p1" and a "/" separator this returns "/data/p1/files/uploads"; a null
     * unzipPath throws NullPointerException at concat.
     */
    public String getUploadsPath() {
        return getUnzipPath()
                .concat(File.separator)
                .concat("files")
                .concat(File.separator)
                .concat("uploads");
    }

    public String getDownloadTxtPath() {
        return getUnzipPath()
                .concat(File.separator)
                .concat("files")
                .concat(File.separator)
                .concat("pull-download.txt");
    }

    /**
     * Unlike the files entries, the sql folder sits directly under the unzip folder.
     */
    public String getSqlPath() {
        return getUnzipPath()
                .concat(File.separator)
                .concat("sql");
    }

    public String getExecuteErrorTxtPath() {
        return getUnzipPath()
                .concat(File.separator)
                .concat("execute-error.txt");
    }
}
