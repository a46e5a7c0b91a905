/*
 * A serializable record of one media link on a PDF page, with public fields: the page number, its
 * rectangle, object id, show and event types, audio URL list, font settings, video state, link
 * display settings, subtitle and decrypt key. Identity under equals and hashCode rests only on
 * objId, showType and eventType.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaBaseEntity implements Serializable{
    public String eventFilePath;//链接地址
    public String showFilePath;//弹出显示地址
    public String eventValue;
    public String showValue;
    public int pageNo;//页数
    public float positionX;//X轴
    public float positionY;//Y轴
    public float positionW;//宽度
    public float positionH;//高度
    public int objId;//对象obj ID号
    public int showType;//对象类型
    public int eventAudioOrder;//audio播放分类
    /**
     * MediaPlayerModel walks this list by position, using urlIndex to pick the current entry.
     */
    public ArrayList<HashMap<String, String>> eventAudioUrlArray;//audio地址数组
    public String eventFontColor;
    public int eventFontSize;
    public String showFontColor;
    public int showFontSize;
    public int eventType;
    public int videoFileStatus;//视频文件状态
    public LinkSetting linkShowSetting;//显示设置
    public String videoSubtitle;//视频字幕
    public String mediaDecryptKey;//音视频解密密钥

    @Override
    public boolean equals(Object o) {
        // Page and position are ignored here, so two entries with objId 5, showType 2 and
        // eventType 1 on different pages compare equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaBaseEntity that = (MediaBaseEntity) o;

        if (objId != that.objId) return false;
        if (showType != that.showType) return false;
        return eventType == that.eventType;
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so equal objects hash alike; for objId 5,
        // showType 2, eventType 1 it is (5*31+2)*31+1 = 4868.
        int result = objId;
        result = 31 * result + showType;
        result = 31 * result + eventType;
        return result;
    }
}
