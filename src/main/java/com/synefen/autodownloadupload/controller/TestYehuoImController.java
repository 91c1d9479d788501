/*
 * Receives conference event callbacks under /test/callback/im_event/conference for create,
 * destroy, member join and member leave. Each handler reads the whole request body through
 * readBodyAsString, parses it with fastjson as a JSON object and logs it between banner lines.
 * Nothing is written back, so the response carries no body. The handlers share only the static
 * logger and the helper, and hold no state between calls.
 */
package com.synefen.autodownloadupload.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/test/callback")
public class TestYehuoImController {
    private static final Logger log = LoggerFactory.getLogger(TestYehuoImController.class);


    /**
     * 会议创建事件
     */
    @RequestMapping("/im_event/conference/create")
    public void conferenceCreate(HttpServletRequest request) throws IOException {
        log.info("=======================会议创建事件=========================");
        // parseObject needs the body to be JSON object text; other JSON or malformed text throws,
        // and the exception leaves the handler before the closing banner is logged.
        JSONObject jsonObject = JSONObject.parseObject(readBodyAsString(request));
        log.info(jsonObject.toJSONString());
        log.info("==========================================================");
    }

    /**
     * 会议销毁事件
     */
    @RequestMapping("/im_event/conference/destroy")
    public void conferenceDestroy(HttpServletRequest request) throws IOException {
        log.info("=======================会议销毁事件=========================");
        JSONObject jsonObject = JSONObject.parseObject(readBodyAsString(request));
        log.info(jsonObject.toJSONString());
        log.info("==========================================================");
    }

    /**
     * 会议成员加入事件
     */
    @RequestMapping("/im_event/conference/member_join")
    public void conferenceMemberJoin(HttpServletRequest request) throws IOException {
        log.info("=======================会议成员加入事件=========================");
        JSONObject jsonObject = JSONObject.parseObject(readBodyAsString(request));
        log.info(jsonObject.toJSONString());
        log.info("==========================================================");
    }

    /**
     * 会议成员离开事件
     */
    @RequestMapping("/im_event/conference/member_leave")
    public void conferenceMemberLeave(HttpServletRequest request) throws IOException {
        log.info("=======================会议成员离开事件=========================");
        JSONObject jsonObject = JSONObject.parseObject(readBodyAsString(request));
        log.info(jsonObject.toJSONString());
        log.info("==========================================================");
    }


    /**
     * Reads the entire body and decodes it as UTF-8 once all bytes are in. On an IOException the
     * trace is printed and the exception is rethrown.
     */
    private static String readBodyAsString(HttpServletRequest request) throws IOException {
        ServletInputStream inputStream = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            inputStream = request.getInputStream();
            // One 4 KB buffer is reused for every read; the body's total size is limited only by
            // what the ByteArrayOutputStream can hold in memory.
            byte[] b = new byte[1024 * 4];
            int lens;
            while ((lens = inputStream.read(b)) != -1) {
                // Only the first lens bytes hold data from this read. The bytes are decoded
                // together at the end, so a character split across two reads stays whole.
                bytes.write(b, 0, lens);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrowing lets the IOException leave the handler, so the request fails instead of
            // being parsed from a partial body.
            throw e;
        } finally {
            // inputStream stays null when getInputStream itself threw, so only an opened stream is
            // closed; a failure while closing is printed and swallowed, so it neither hides an
            // earlier exception nor stops the return.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

}
