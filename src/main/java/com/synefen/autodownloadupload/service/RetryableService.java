/*
 * Declares a download that takes a result URL and save path, returns a String, and may throw any
 * Exception.
 */
package com.synefen.autodownloadupload.service;

public interface RetryableService {

    String downloadPullResult(String resultUrl, String savePath) throws Exception;
}
