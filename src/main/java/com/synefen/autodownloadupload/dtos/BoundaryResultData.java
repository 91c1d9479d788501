/*
 * Serializable holder of three string values; Lombok @Data generates getters, setters, equals and
 * hashCode, @ToString its text form.
 */
package com.synefen.autodownloadupload.dtos;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString
public class BoundaryResultData implements Serializable {

    private static final long serialVersionUID = 1L;
    private String  resp_time;            // 响应时间
    private String  rest_time ;
    private String  task_id ;
}
