/*
 * Spring binds properties under the pull-config prefix into this bean, including nested schedule
 * and datasource settings. getChangeLogsRequestDto reads the weekday table and schedule values to
 * build the request for today's change-log pull.
 */
package com.synefen.autodownloadupload.configs;

import cn.hutool.core.bean.BeanUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;

import com.synefen.autodownloadupload.common.utils.DateUtil;
import com.synefen.autodownloadupload.dtos.ChangeLogsRequestDto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 数据拉取配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "pull-config")
public class PullConfig {

    /**
     * V5 URL
     */
    private String api;

    /**
     * OBS URL
     */
    private String obsUrl;

    /**
     * OBS批量数
     */
    private String fileSqlCount;

    /**
     * V5文件夹路径
     */
    private String v5Path;

    /**
     * 是否去重
     */
    private Boolean isRemoveRepeat;

    /**
     * 备份路径
     */
    private String completedPath;

    /**
     * Holds the weekday lookback table, region codes and table list that getChangeLogsRequestDto
     * copies into each request.
     */
    private Scheduled scheduled;

    @Data
    public static class Scheduled {

        /**
         * 每周各天向前拉取的天数
         */
        private TimeRange timeRange;

        /**
         * 区域编码
         */
        private String regionCodes;

        /**
         * 拉取表名
         */
        private List<String> tables;
    }

    /**
     * Field names act as map keys, so they must match the weekday string
     * DateUtil.getWeekEngStrOfDate returns.
     */
    @Data
    public static class TimeRange {
        /**
         * 周一
         */
        private int monday;
        /**
         * 周二
         */
        private int tuesday;
        /**
         * 周三
         */
        private int wednesday;
        /**
         * 周四
         */
        private int thursday;
        /**
         * 周五
         */
        private int friday;
        /**
         * 周六
         */
        private int saturday;
        /**
         * 周日
         */
        private int sunday;
    }

    /**
     * 生成拉取变更数据请求参数
     * @return 参数信息，当天配置为0时返回null
     */
    public ChangeLogsRequestDto getChangeLogsRequestDto(){
        // One instant feeds both time bounds, so start and end are computed from the same moment.
        Date now = new Date();
        String weekEngStrOfDate = DateUtil.getWeekEngStrOfDate(now);
        // beanToMap keys the values by field name, so today's weekday string selects one day
        // count.
        Map<String, Object> timeRangeMap = BeanUtil.beanToMap(getScheduled().getTimeRange());
        int timeDay = Integer.parseInt(timeRangeMap.get(weekEngStrOfDate).toString());
        // A count of 0 means no pull today, so the caller gets null instead of a request.
        if (timeDay != 0){
            ChangeLogsRequestDto changeLogsRequestDto = new ChangeLogsRequestDto();

            // timeDay is the number of days back from now for the start, and today's zero time is
            // the end; for a count of 3 the start is computed three days back.
            changeLogsRequestDto.setFromTime(DateUtil.getBeforeNumDayZeroTime(now, timeDay));
            changeLogsRequestDto.setEndTime(DateUtil.getDateZeroTime(now));

            changeLogsRequestDto.setRegionCodes(getScheduled().getRegionCodes());
            changeLogsRequestDto.setTables(getScheduled().getTables());
            changeLogsRequestDto.setIsRemoveRepeat(getIsRemoveRepeat());
            return changeLogsRequestDto;
        }
        return null;
    }

    /**
     * 数据库配置（含账号密码，不随 /config 输出）
     */
    @JsonIgnore
    private PullConfig.DatasourceConfig datasource;

    /**
     * Holds the connection URL and credentials, read separately from the pull settings above.
     */
    @Data
    public  static class DatasourceConfig {
         private String url;
         private String username;
         private String password;
    }
}
