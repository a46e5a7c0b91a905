package com.bravano.vvportal.viewer.pdf.entity.download;

/**
 * 页背景音乐（表 book_page_bgm）
 */
public class PageBGM {
    /** 背景音乐主键 **/
    private int bgmId;
    /** 书籍主键 **/
    private int bgmBookId;
    /** 媒体主键 **/
    private int bgmMediaId;
    /** 开始时间 **/
    private String bgmStart;
    /** 结束时间 **/
    private String bgmEnd;
    /** 页号 **/
    private int bgmBookPage;

    public PageBGM(int bgmId, int bgmBookId, int bgmMediaId, String bgmStart, String bgmEnd, int bgmBookPage) {
        this.bgmId = bgmId;
        this.bgmBookId = bgmBookId;
        this.bgmMediaId = bgmMediaId;
        this.bgmStart = bgmStart;
        this.bgmEnd = bgmEnd;
        this.bgmBookPage = bgmBookPage;
    }

    public int getBgmId() {
        return bgmId;
    }

    public int getBgmBookId() {
        return bgmBookId;
    }

    public int getBgmMediaId() {
        return bgmMediaId;
    }

    public String getBgmStart() {
        return bgmStart;
    }

    public String getBgmEnd() {
        return bgmEnd;
    }

    public int getBgmBookPage() {
        return bgmBookPage;
    }
}
