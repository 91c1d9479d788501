package com.synefen.autodownloadupload.controller;

import com.synefen.autodownloadupload.configs.PullConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PublicController {

    private static final Logger log = LoggerFactory.getLogger(PublicController.class);

    @Autowired
    private PullConfig pullConfig;

    /**
     * Returns the injected PullConfig bean as the response body, so every field it serializes goes
     * to any caller of this GET endpoint. The old database's connection settings are not serialized.
     */
    @GetMapping("/config")
    public PullConfig config() {
        return pullConfig;
    }
}
