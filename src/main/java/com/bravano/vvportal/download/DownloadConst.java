/*
 * Holds the integer codes, file names, suffixes and numeric weights shared by the download and
 * viewer code, grouped by purpose. Several groups reuse the same small numbers, so a value's
 * meaning depends on which group's field it is compared with; for example, 1 is
 * DOWNLOAD_STATUS_START, FILE_DOWNLOAD_OK, MEDIA_TYPE_AUDIO and FILE_TYPE_FONT.
 */
package com.bravano.vvportal.download;

/**
 * 下载相关的常量定义
 */
public class DownloadConst {
    // --------------------------------
    // 下载状态定义
    // --------------------------------

    public static final int DOWNLOAD_STATUS_NO = 0;     // 文件没有下载
    /**
     * The download status codes take every value from 0 to 5, each one used once.
     */
    public static final int DOWNLOAD_STATUS_START = 1;  // 开始下载
    public static final int DOWNLOAD_STATUS_STOP = 2;   // 下载停止
    public static final int DOWNLOAD_STATUS_OK = 3;     // 下载完成/解压完成
    public static final int DOWNLOAD_STATUS_WAIT = 4;   // 等待下载
    public static final int DOWNLOAD_STATUS_ERROR = 5;  // 下载出错

    // --------------------------------
    // 电子书状态定义
    // --------------------------------
    public static final int BOOK_INFO_STATUS_NOT_GET_INFO = 0;  // 电子书信息还没读取
    /**
     * Two-state flags using 0 and 1, one pair for whether the book info has been read and one for
     * whether the book needs an update.
     */
    public static final int BOOK_INFO_STATUS_HAS_GET_INFO = 1;  // 电子书信息已读取

    public static final int BOOK_UPDATE_STATUS_NOT_NEED_UPDATE = 0; // 电子书不需要更新
    public static final int BOOK_UPDATE_STATUS_NEED_UPDATE = 1;     // 电子书需要更新

    // bookshelf book list status
    public static final int SERVER_HAVING_COVER = 1; //server book having cover status (1:have/0:not have)
    public static final int SERVER_MENU_VISIBLE = 2; //server menu visible or not (1:invisible/2:visible)

    // --------------------------------
    // 电子书PDF文件类型定义
    // --------------------------------
    public static final int FILE_ORDER_COURSE_COVER = -1;   // 封面

    public static final int FILE_ORDER_BIG_PDF = -1;        // 大的pdf文件
    /**
     * The media, parse and epub entries in this group take order values 1 to 5, while the rest of
     * the group uses negative values.
     */
    public static final int FILE_ORDER_VIDEO_PLUS_VALUE = 2;  // 视频文件
    public static final int FILE_ORDER_AUDIO_PLUS_VALUE = 1;  // 音频文件
    public static final int FILE_ORDER_BIG_PDF_PARSE_PLUS_VALUE = 3;  // Pdf逻辑信息文件 (Pdf目录架构信息等)
    public static final int FILE_ORDER_EPUB_AUTH = 4;       // Epub auth
    public static final int FILE_ORDER_EPUB_FILE = 5;       // Epub file

    /**
     * Negative order values from -7 to -2 for the font, first-page and zip files; they are listed
     * out of numeric order.
     */
    public static final int FILE_ORDER_FONT = -5;               // font
    public static final int FILE_ORDER_FIRST_PAGE_TEXT = -4;    // first page text
    public static final int FILE_ORDER_FIRST_PAGE_IMAGE = -3;   // First page image
    public static final int FILE_ORDER_FIRST_PAGE_VIDEO_IMAGE = -2; // First page video
    public static final int FILE_ORDER_BIG_ZIP_MAP = -6;            // big zip map
    public static final int FILE_ORDER_FIRST_ZIP = -7;              // first zip

    // --------------------------------
    // 资源/目录/文件相关
    // --------------------------------
    public static final String MEDIA_CRYPT_SUFFIX = ".crypt";       // 多媒体文件的后缀名
    /**
     * MEDIA_CRYPT_SUFFIX above is what DownloadTool.getServerUrl appends to image, text and audio
     * download addresses.
     */
    public static final String TEXT_DECODE_SUFFIX = ".decode";  // text decode后缀名

    public static final String VIDEO_IMG_FILE_SUFFIX = ".jpg";  // video image后缀名

    /**
     * Bare file names with no directory part.
     */
    public static final String MENU_DATA_FILE = "menu.txt";     // 目录数据文件名
    public static final String LINK_DATA_FILE = "link.txt";     // 超链数据文件名
    public static final String LINK_SETTING_DATA_FILE = "linkSetting.txt"; // 超链开关设置文件名
    public static final String MEDIA_DATA_FILE = "media.txt";   // 媒体文件数据文件名

    public static final String PAGE_BGM_DATA_FILE = "pageBgm.txt";   // 页面背景音乐文件名

    // --------------------------------
    // 媒体加密相关
    // --------------------------------
    public static final String MEDIA_PASSWORD = "MEDIA_PASSWORD_PLACEHOLDER";

    // --------------------------------
    // 媒体类型
    // --------------------------------
    public static final int MEDIA_TYPE_AUDIO = 1;
    /**
     * Media type codes run from 1 to 4; audio is 1 and video is 2, the same pairing as
     * FILE_ORDER_AUDIO_PLUS_VALUE and FILE_ORDER_VIDEO_PLUS_VALUE, while FILE_TYPE_AUDIO and
     * FILE_TYPE_VIDEO are 7 and 8.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_IMAGE = 3;
    public static final int MEDIA_TYPE_TEXT = 4;

    public static final String API_BOOK_VIEW_INFO = "getBookInfoById";

    // --------------------------------
    // 跳转类型
    // --------------------------------
    public static final int JUMP_TYPE_NONE = 0;  // 不跳转（默认）
    /**
     * Per its comment, 0 is the default meaning no jump; 1 targets another PDF page and 2 a media
     * item.
     */
    public static final int JUMP_TYPE_PDF = 1;   // 跳转到PDF其它页
    public static final int JUMP_TYPE_MEDIA = 2; // 跳转到媒体

    /**
     * String key names, one for the jump type and one each for the page number, media id and link
     * id.
     */
    public static final String JUMP_FINISH_KEY_EVENT_TYPE = "jumpEventType";
    public static final String JUMP_FINISH_KEY_PAGE_NUM = "jumpPageNo";
    public static final String JUMP_FINISH_KEY_MEDIA_ID = "jumpMediaId";
    public static final String JUMP_FINISH_KEY_LINK_ID = "jumpLinkId";

    // 读进度

    public static final float PDF_LOADING_API_PROGRESS = 10f;
    /**
     * Together with PDF_LOADING_API_PROGRESS these three shares add up to 100 (10 + 10 + 80).
     */
    public static final float PDF_LOADING_BIG_ZIP_PROGRESS = 10f;
    public static final float PDF_LOADING_VIEW_PAGE_PROGRESS = 80f;
    /**
     * An int count of 3, unlike the float shares around it.
     */
    public static final int PDF_LOADING_PAGE_COUNT = 3;

    public static final float SINGLE_FILE_PROGRESS_DIVIDE = 100f;

    public static final int BIG_ZIP_PROGRESS = 6;

    public static final int PDF_PROGRESS = 36;
    /**
     * PDF_PROGRESS and PDF_PROGRESS_DIVIDE share the value 36, one as int and one as float, so
     * PDF_PROGRESS / PDF_PROGRESS_DIVIDE is exactly 1.0.
     */
    public static final float PDF_PROGRESS_DIVIDE = 36f;

    public static final float COURSE_PROGRESS_DIVIDE = 100f;

    /**
     * Uses 99 where the single-file and course divisors use 100.
     */
    public static final float EPUB_PROGRESS_DIVIDE = 99f;

    public static final float MEDIA_PROGRESS = 50f;
    /**
     * MEDIA_PROGRESS and MEDIA_PROGRESS_DIVIDE are both 50f, so their ratio is 1.0.
     */
    public static final float MEDIA_PROGRESS_DIVIDE = 50f;
    public static final int DEFAULT_PROGRESS = 3;
    public static final int FONT_PROGRESS = 5;

    // file download
    public static final int FILE_DOWNLOAD_NO = 0;
    /**
     * A separate 0/1 done flag, apart from the six DOWNLOAD_STATUS codes.
     */
    public static final int FILE_DOWNLOAD_OK = 1;

    /**
     * FILE_TYPE codes name the kind of file being fetched; DownloadTool.getServerUrl checks
     * FILE_TYPE_IMAGE, FILE_TYPE_TEXT and FILE_TYPE_AUDIO. FILE_TYPE_FIRST_ZIP is the only
     * negative code.
     */
    public static final int FILE_TYPE_FIRST_ZIP = -1;
    public static final int FILE_TYPE_FONT = 1;
    public static final int FILE_TYPE_IMAGE = 4;    // 图片
    public static final int FILE_TYPE_VIDEO_IMAGE = 5;
    public static final int FILE_TYPE_TEXT = 6;
    public static final int FILE_TYPE_AUDIO = 7;
    public static final int FILE_TYPE_VIDEO = 8;
    public static final int FILE_TYPE_BIG_PDF_MAP = 9;
    public static final int FILE_TYPE_BIG_AUTH_MAP = 10;
    public static final int FILE_TYPE_BIG_AUTH = 11;
    public static final int FILE_TYPE_BIG_PDF = 12;
    public static final int FILE_TYPE_BIG_PDF_PARSE = 13;
    public static final int FILE_TYPE_SINGLE_PDF = 14;
    public static final int FILE_TYPE_BIG_ZIP = 15;
    public static final int FILE_TYPE_EPUB_AUTH = 16;
    public static final int FILE_TYPE_EPUB_FILE = 17;
    /**
     * The course and lesson types continue the sequence from 18 to 23.
     */
    public static final int FILE_TYPE_COURSE_COVER = 18;
    public static final int FILE_TYPE_LESSON_COVER = 19;
    public static final int FILE_TYPE_LESSON_SUBTITLE = 20;
    public static final int FILE_TYPE_LESSON_AUDIO_FILE = 21;
    public static final int FILE_TYPE_LESSON_VIDEO_FILE = 22;
    public static final int FILE_TYPE_VIDEO_SUBTITLE = 23;
}
