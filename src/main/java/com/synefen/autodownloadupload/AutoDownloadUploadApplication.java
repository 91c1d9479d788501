/*
 * Starts the Spring Boot application with scheduled tasks, retry support and async methods
 * switched on, and registers the MyBatis mapper interfaces found in the dao.mapper package.
 */
package com.synefen.autodownloadupload;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableRetry
@EnableAsync
@MapperScan("com.synefen.autodownloadupload.dao.mapper")
public class AutoDownloadUploadApplication {

    public static void main(String[] args) {
        SpringApplication.run(AutoDownloadUploadApplication.class, args);
    }
}
