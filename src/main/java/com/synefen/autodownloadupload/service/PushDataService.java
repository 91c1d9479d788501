/*
 * Contract for pushing the data of a request id, synchronously or asynchronously, each returning a
 * PushRecord.
 */
package com.synefen.autodownloadupload.service;

import com.synefen.autodownloadupload.entity.PushRecord;

public  interface PushDataService {

    PushRecord  pushData(String requestId, boolean isNeedUnZip);

    PushRecord pushDataAsync(String requestId, boolean isNeedUnZip);
}
