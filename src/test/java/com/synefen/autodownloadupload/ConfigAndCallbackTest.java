/*
 * Spring Boot tests run through MockMvc. GET /config must echo the pull settings, with a request
 * window for today and no datasource section. A time range with no days set must yield no request.
 * A conference callback must log its body, which OutputCaptureExtension reads from standard out.
 */
package com.synefen.autodownloadupload;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.synefen.autodownloadupload.configs.PullConfig;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ConfigAndCallbackTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private PullConfig pullConfig;

    private static String gmt8(LocalDate day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    @Test
    void configAnswersSettingsWithTodaysWindow() throws Exception {
        // 配置中每天均为向前1天：窗口为昨天零点到今天零点
        LocalDate today = LocalDate.now();
        mockMvc.perform(get("/config"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.api").value(pullConfig.getApi()))
                .andExpect(jsonPath("$.datasource").doesNotExist())
                .andExpect(jsonPath("$.scheduled.regionCodes").value(pullConfig.getScheduled().getRegionCodes()))
                .andExpect(jsonPath("$.changeLogsRequestDto.fromTime").value(gmt8(today.minusDays(1))))
                .andExpect(jsonPath("$.changeLogsRequestDto.endTime").value(gmt8(today)))
                .andExpect(jsonPath("$.changeLogsRequestDto.tables[0]").value(pullConfig.getScheduled().getTables().get(0)));
    }

    @Test
    void dayConfiguredZeroGivesNoRequest() {
        // A fresh TimeRange sets no day, which the test treats as zero days back, and
        // getChangeLogsRequestDto must then return null.
        PullConfig config = new PullConfig();
        config.setScheduled(new PullConfig.Scheduled());
        config.getScheduled().setTimeRange(new PullConfig.TimeRange());
        assertThat(config.getChangeLogsRequestDto()).isNull();
    }

    @Test
    void conferenceCallbackLogsBody(CapturedOutput output) throws Exception {
        mockMvc.perform(post("/test/callback/im_event/conference/member_join")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"userId\":\"u-42\"}"))
                .andExpect(status().isOk());
        // Both the log label and the raw JSON body must appear in captured stdout, so the endpoint
        // has to log the body exactly as received.
        assertThat(output.getOut()).contains("会议成员加入事件").contains("{\"userId\":\"u-42\"}");
    }
}
