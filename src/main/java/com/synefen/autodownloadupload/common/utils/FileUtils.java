/*
 * Fetches URLs with Hutool's HTTP client, either to read a status code or to save a body to disk.
 * A body is saved under the server-given name in a folder or, for attachments, at a path under
 * /uploads derived from the URL. Each response is opened with executeAsync inside
 * try-with-resources, so the connection closes on every return. A non-200 status is logged and
 * reported through the return value rather than thrown.
 */
package com.synefen.autodownloadupload.common.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件下载工具类
 */
public class FileUtils
{
    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    /**
     * 获取链接的状态码
     */
    public static int getUrlStatus(String url)
    {
        // executeAsync leaves the body unread, so only the status is waited for before the
        // response is closed.
        try (HttpResponse response = HttpRequest.get(url).executeAsync())
        {
            return response.getStatus();
        }
    }

    /**
     * 下载文件到指定目录，文件名取自Content-Disposition，没有则取URL最后一段
     *
     * @return 文件路径，状态码不是200时返回空字符串
     */
    public static String downloadByUrl(String url, String saveDir)
    {
        try (HttpResponse response = HttpRequest.get(url).executeAsync())
        {
            if (response.getStatus() != 200)
            {
                log.info("下载失败，状态码：{}，url：{}", response.getStatus(), url);
                return "";
            }
            File file = response.writeBodyForFile(FileUtil.mkdir(saveDir), null);
            return file.getPath();
        }
    }

    /**
     * 下载附件，按其在上传服务器上的路径保存到filesPath下，如 http://host/uploads/a/b.jpg 保存为 filesPath/uploads/a/b.jpg
     *
     * @return 状态码为200且文件已写入时返回true
     */
    public static boolean downloadFile(String fileUrl, String filesPath, String serverUrl, String obsUrl)
    {
        String path;
        if (StringUtils.isNotBlank(obsUrl) && fileUrl.startsWith(obsUrl))
        {
            // OBS链接在拼接前去掉了/uploads，这里补回
            path = "/uploads" + fileUrl.substring(obsUrl.length());
        }
        else if (StringUtils.isNotBlank(serverUrl) && fileUrl.startsWith(serverUrl))
        {
            path = fileUrl.substring(serverUrl.length());
        }
        else
        {
            path = URLUtil.getPath(fileUrl);
        }
        path = StringUtils.substringBefore(path, "?");
        // From here every path starts with /uploads, so filesPath is joined below without adding a
        // separator: /upload/a.jpg becomes /uploads/a.jpg, and a/b.jpg becomes /uploads/a/b.jpg.
        if (path.startsWith("/upload/"))
        {
            path = "/uploads/" + path.substring("/upload/".length());
        }
        else if (!path.startsWith("/uploads/"))
        {
            path = "/uploads" + (path.startsWith("/") ? path : "/" + path);
        }

        try (HttpResponse response = HttpRequest.get(fileUrl).executeAsync())
        {
            if (response.getStatus() != 200)
            {
                log.info("附件下载失败，状态码：{}，url：{}", response.getStatus(), fileUrl);
                return false;
            }
            File file = new File(filesPath.concat(path));
            response.writeBody(file);
            // The result is true only if a regular file now exists at the computed path.
            return file.isFile();
        }
    }
}
