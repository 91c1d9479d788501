/*
 * Wraps Hutool date helpers to give a date's lowercase English weekday name, and midnight of that
 * day or of n days before it.
 */
package com.synefen.autodownloadupload.common.utils;

import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil
{
    /**
     * 获取日期的英文星期（小写），如 monday，与 PullConfig.TimeRange 的属性名一致
     */
    public static String getWeekEngStrOfDate(Date date)
    {
        return cn.hutool.core.date.DateUtil.dayOfWeekEnum(date).name().toLowerCase(Locale.ROOT);
    }

    /**
     * 获取n天前的零点时间
     */
    public static Date getBeforeNumDayZeroTime(Date date, int n)
    {
        // The day is shifted first and then truncated: n = 1 at 15:30 gives midnight of the
        // previous day, and a negative n moves forward.
        return getDateZeroTime(cn.hutool.core.date.DateUtil.offsetDay(date, -n));
    }

    /**
     * 获取当天的零点时间
     */
    public static Date getDateZeroTime(Date date)
    {
        return new Date(cn.hutool.core.date.DateUtil.beginOfDay(date).getTime());
    }
}
