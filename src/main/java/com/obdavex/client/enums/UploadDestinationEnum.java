/*
 * Upload targets, each with a Chinese display label; NOT_WORK stands for not uploading at all.
 */
package com.obdavex.client.enums;

public enum UploadDestinationEnum {

    NOT_WORK("不上传"),
    S3("S3"),
    baiduyunpan("百度云盘"),
    aliyunpan("阿里云盘"),
    fileCopy("文件复制");

    String desc;

    UploadDestinationEnum(String desc){
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
