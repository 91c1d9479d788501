/*
 * Serializable carrier for a request id, an integer task status and a receive result string, with
 * Lombok-generated accessors.
 */
package com.synefen.autodownloadupload.dtos;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

@Data
@ToString
public class FerryReceiveTaskPushResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String  requestId ;
    private Integer taskStatus;
    private String  receiveResult;
}
