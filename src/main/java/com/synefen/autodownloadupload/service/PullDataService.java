package com.synefen.autodownloadupload.service;

import com.synefen.autodownloadupload.dtos.ChangeLogsRequestDto;

/**
 * pullDataAsync chooses between synchronous and asynchronous execution; pullData performs the
 * pull. Both take the same int type.
 */
public interface PullDataService {
    /**
     * 区分同步异步调用程序
     * @param requestDto 请求对象
     * @param type 请求类型
     */
    void pullDataAsync(ChangeLogsRequestDto requestDto, int type);

    /***
     * 拉取数据
     * @param requestDto 请求对象
     * @param type 请求类型
     */
    void pullData(ChangeLogsRequestDto requestDto,int type);

    /*** 旧数据处理器
     * @param begin 开始id
     * @param end   结束id
     */
    void oldDataProcessor(Long begin, Long end);
}
