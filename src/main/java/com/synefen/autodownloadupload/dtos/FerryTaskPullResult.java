/*
 * Serializable Lombok bean holding a numeric id, request id, package URL, pull and ferry result
 * strings.
 */
package com.synefen.autodownloadupload.dtos;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString
public class FerryTaskPullResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long    id ;
    private String  requestId ;
    private String  packageUrl;
    private String  pullResult;
    /**
     * Boxed Integer, so the status reads as null until set.
     */
    private Integer taskStatus;
    private String  ferryResult;
}
