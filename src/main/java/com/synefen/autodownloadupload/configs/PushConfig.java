/*
 * Binds the push-config.internet.server-url property, the attachment server address, into a Spring
 * bean; V5Stub sets it to its server's base URL in tests.
 */
package com.synefen.autodownloadupload.configs;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 数据推送配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "push-config")
public class PushConfig {

    private Internet internet;

    @Data
    public static class Internet {
        /**
         * 附件上传服务器地址
         */
        private String serverUrl;
    }
}
