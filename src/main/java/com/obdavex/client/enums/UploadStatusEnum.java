/*
 * Upload states, from waiting through uploading to success, failure or cancellation, each with a
 * Chinese label.
 */
package com.obdavex.client.enums;

public enum UploadStatusEnum {

    waiting("等待上传"),
    uploading("上传中"),
    finish("上传成功"),
    fail("上传失败"),
    cancel("取消上传");

    String desc;

    UploadStatusEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
