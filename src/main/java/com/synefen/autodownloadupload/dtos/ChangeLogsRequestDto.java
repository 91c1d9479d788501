/*
 * Request parameters for pulling change-log data: a time window, one or several region codes,
 * table names, a deduplication flag and fields for a ferry task.
 */
package com.synefen.autodownloadupload.dtos;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class ChangeLogsRequestDto {
   //时间范围
   @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
   private Date fromTime;
   /**
    * Uses the same pattern and GMT+8 zone as fromTime, so both bounds are read and written in one
    * format.
    */
   @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
   private Date endTime;
   //若需要拉取特定区域码数据 带上查询条件 单个
   private String regionCode;
   //若需要拉取多个区域码数据 带上查询条件 多个
   private String regionCodes;
   //查询数据表列表
   private List<String> tables;
   //是否去重
   private Boolean isRemoveRepeat = true;
   //是否是北京渡轮数据
   private Integer isBjFerry;
   //北京渡轮数据请求任务id
   private Long bjFerryTaskId;
}
