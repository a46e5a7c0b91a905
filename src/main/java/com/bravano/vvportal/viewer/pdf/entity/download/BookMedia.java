package com.bravano.vvportal.viewer.pdf.entity.download;

/**
 * 书籍媒体文件（表 media_list）
 */
public class BookMedia {
    /** 媒体主键 **/
    private int mediaId;
    /** 媒体类型 1:音频 2:视频 3:图片 4:文本 **/
    private int mediaType;
    /** 媒体地址（相对 speedUrl） **/
    private String mediaUrl;
    /** 媒体大小 **/
    private long mediaFileSize;
    /** 书籍主键 **/
    private int mediaBookId;
    /** 字幕地址 **/
    private String mediaSubtitleUrl;
    /** 媒体文件状态 **/
    private int mediaFileStatus;

    public BookMedia(int mediaId, int mediaType, String mediaUrl, long mediaFileSize, int mediaBookId, String mediaSubtitleUrl, int mediaFileStatus) {
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.mediaUrl = mediaUrl;
        this.mediaFileSize = mediaFileSize;
        this.mediaBookId = mediaBookId;
        this.mediaSubtitleUrl = mediaSubtitleUrl;
        this.mediaFileStatus = mediaFileStatus;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public long getMediaFileSize() {
        return mediaFileSize;
    }

    public int getMediaBookId() {
        return mediaBookId;
    }

    public String getMediaSubtitleUrl() {
        return mediaSubtitleUrl;
    }

    public int getMediaFileStatus() {
        return mediaFileStatus;
    }
}
