/*
 * Sends one-off HTTP requests with Apache HttpClient, either a POST carrying a JSON body or a
 * plain GET, and returns the response body as a string. Each call creates its own client, logs a
 * request block and a result block tagged with a random id, and closes the client before
 * returning. A non-200 status or an exception while sending becomes the literal string "fail"
 * rather than an exception, so callers test the returned text.
 */
package com.synefen.autodownloadupload.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http 请求工具类
 *
 */
public class HttpUtil
{
    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);


    public static String post(String url, String bodyJson)
    {
        // A random id printed in both the request and the result log blocks, so the two can be
        // matched when calls interleave.
        String postId = UUID.randomUUID().toString();
        logger.info("=====================http post 请求=====================");
        logger.info("postId：" + postId);
        logger.info("请求地址：" + url);
        // Parsing runs before the try block, so any failure here or in the key check below reaches
        // the caller instead of becoming "fail".
        JSONObject jsonObject = JSONObject.parseObject(bodyJson);
        if (jsonObject.containsKey("img_base64"))
        {
            // The image field is removed only from this parsed copy used for logging; the request
            // still sends the untouched bodyJson.
            jsonObject.keySet().removeIf(key -> "img_base64".equals(key));
            logger.info("请求参数：" + JSONObject.toJSONString(jsonObject));
        }
        else
        {
            logger.info("请求参数：" + bodyJson);
        }

        logger.info("=======================================================");
        String result = "";
        // 创建Httpclient对象
        CloseableHttpClient client = HttpClients.createDefault();
        // 创建post方式请求对象
        HttpPost post = new HttpPost(url);
        CloseableHttpResponse response = null;
        try
        {
            // 设置请求的报文数据
            post.setEntity(new StringEntity(bodyJson, "utf-8"));
            post.addHeader("Content-Type", "application/json;charset=utf-8");
            // Sent with a fixed value on every POST; get does not add it.
            post.addHeader("skip_validation", "noitadilav_piks");
            // 执行请求发送Http的Post请求
            response = client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts as success; for example, a 201 or 204 reply also yields
            // "fail".
            if (statusCode == 200)
            {
                // EntityUtils decodes using the charset in the response Content-Type and falls
                // back to ISO-8859-1 when none is given.
                result = EntityUtils.toString(response.getEntity());
            }
            else
            {
                result = "fail";
                logger.error("调用接口请求失败,错误码为：" + statusCode);
                // Aborting drops the connection without reading the error body.
                post.abort();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("调用接口请求失败：" + e.getMessage(), e);
            result = "fail";
            post.abort();
        }
        finally
        {
            // The response and the client are both closed here, so they are released on the
            // success, non-200 and exception paths alike.
            if (response != null)
            {
                try
                {
                    response.close();
                    post.abort();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    logger.error("关闭接口response出错：" + e.getMessage(), e);
                }
            }
            try
            {
                // Each call builds and closes its own client, so no connections are reused across
                // calls.
                client.close();
                post.abort();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                logger.error("关闭http接口client出错：" + e.getMessage(), e);
            }
        }
        logger.info("=====================http post 请求结果=====================");
        logger.info("postId：" + postId);
        logger.info("请求结果：" + result);
        logger.info("=======================================================");
        return result;
    }


    /**
     * Follows the same path as post, but sends no body and no skip_validation header, and logs the
     * full URL including any query string.
     */
    public static String get(String url)
    {

        String getId = UUID.randomUUID().toString();
        logger.info("=====================http get 请求=====================");
        logger.info("getId：" + getId);
        logger.info("请求地址：" + url);
        logger.info("=======================================================");
        String result = "";
        // 创建Httpclient对象
        CloseableHttpClient client = HttpClients.createDefault();
        // 创建get方式请求对象
        HttpGet get = new HttpGet(url);
        CloseableHttpResponse response = null;
        try
        {
            // 设置请求头
            get.addHeader("Content-Type", "application/json;charset=utf-8");
            // 执行请求发送Http的Get请求
            response = client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200)
            {
                result = EntityUtils.toString(response.getEntity());
            }
            else
            {
                result = "fail";
                logger.error("调用接口请求失败,错误码为：" + statusCode);
                get.abort();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("调用接口请求失败：" + e.getMessage(), e);
            result = "fail";
            get.abort();
        }
        finally
        {
            if (response != null)
            {
                try
                {
                    response.close();
                    get.abort();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    logger.error("关闭接口response出错：" + e.getMessage(), e);
                }
            }
            try
            {
                client.close();
                get.abort();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                logger.error("关闭http接口client出错：" + e.getMessage(), e);
            }
        }
        logger.info("=====================http get 请求结果=====================");
        logger.info("getId：" + getId);
        logger.info("请求结果：" + result);
        logger.info("=======================================================");
        return result;
    }
}
