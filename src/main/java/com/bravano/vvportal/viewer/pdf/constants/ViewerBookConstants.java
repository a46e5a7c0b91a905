/*
 * Shared values for the book viewer. They include broadcast actions and extra keys passed between
 * the viewer and its child screens, zoom limits, cache-key builders for page images and
 * thumbnails, and integer codes for link types, read-along formats, audio modes, button highlights
 * and events. Only the two key builders hold logic.
 */
package com.bravano.vvportal.viewer.pdf.constants;

public class ViewerBookConstants {

    public static final String BROADCAST_VIEWER_SEARCH_ONE_PAGE_END = "com.bravano.vvportal.viewer.search.one.page.end";

    /**
     * The text of this extra key is its own constant name.
     */
    public static final String KEY_SEARCH_WORD = "KEY_SEARCH_WORD";

    public static final String KEY_SEARCH_ONE_PAGE_RESULT = "KEY_SEARCH_ONE_PAGE_RESULT";

    /**
     * Upper zoom bound, four times MIN_ZOOM_VALUE of 1.
     */
    public static final float MAX_ZOOM_VALUE = 4f;

    public static final float MIN_ZOOM_VALUE = 1f;

    //默认缓存存放key
    public static final String DEF_PAGE_IMG_KEY = "default_page_image_key";

    /**
     * Fallback thumbnail key, kept apart from the page image key above.
     */
    public static final String DEF_THUMBNAIL_IMG_KEY = "default_thumbnail_image_key";

    /**
     * Joins all four inputs with underscores and prints the booleans as true or false. Book 12,
     * page 3, not a cover, landscape gives "12_3_false_true", so cover and orientation variants of
     * one page get separate entries.
     */
    public static String getPageImageCacheKey(int bookId, int pageId, boolean isCoverPage, boolean isLand) {
        return String.format("%d_%d_%b_%b", bookId, pageId, isCoverPage, isLand);
    }

    /**
     * Thumbnail keys have only two parts, for example "12_3" for book 12 page 3, so they never
     * equal a four-part page image key.
     */
    public static String getThumbnailImageCacheKey(int bookId, int pageNum) {
        return String.format("%d_%d", bookId, pageNum);
    }

    public static final float DRAW_ZOOM_VALUE = 2.0f;

    public static final float DRAW_SCALE = 2.0f;

    //连续快速翻页防抖时延
    public final static int LOW_TURN_PAGE_DELAY = 500;
    //点读框闪烁的耗时
    public static int LINK_BLINK_TIME = 500;

    //PDF文档超链接类型
    //link 外链
    public static final int SHOW_RECT_LINK = 1;
    //audio 音频
    public static final int SHOW_RECT_AUDIO = 2;
    //video 视频
    public static final int SHOW_EMBED_VIDEO = 3;
    //image 图片
    public static final int SHOW_EMBED_IMAGE = 4;
    //text 文本
    public static final int SHOW_EMBED_TEXT = 5;
    //web 网页
    public static final int SHOW_EMBED_WEB = 6;

    //点读格式
    public static final int FORMAT_NONE = 0;
    /**
     * Format codes run from 0 to 5 with one value each.
     */
    public static final int FORMAT_SHOW_LINK = 1;
    public static final int FORMAT_SHOW_AUDIO = 2;
    public static final int FORMAT_SHOW_IMAGE = 3;
    public static final int FORMAT_SHOW_AUDIO_FIRST = 4;
    public static final int FORMAT_SHOW_AUDIO_SECOND = 5;

    //音频播放模式
    public static final int AUDIO_MODE_NONE = 0;
    /**
     * Audio mode codes run from 0 to 11. Codes 7 to 11 are the BACK counterparts of
     * RECT_AUDIO_CLICK, LOOP, BOOK_BGM, PAGE_BGM and IMAGE_BUTTON, which are codes 3, 1, 4, 5 and
     * 6.
     */
    public static final int AUDIO_MODE_LOOP = 1;
    public static final int AUDIO_MODE_RECT_LINK_CLICK = 2;
    public static final int AUDIO_MODE_RECT_AUDIO_CLICK = 3;
    public static final int AUDIO_MODE_BOOK_BGM = 4;
    public static final int AUDIO_MODE_PAGE_BGM = 5;
    public static final int AUDIO_MODE_IMAGE_BUTTON = 6;
    public static final int AUDIO_MODE_BACK_RECT_AUDIO_CLICK = 7;
    public static final int AUDIO_MODE_BACK_LOOP = 8;
    public static final int AUDIO_MODE_BACK_BOOK_BGM = 9;
    public static final int AUDIO_MODE_BACK_PAGE_BGM = 10;
    public static final int AUDIO_MODE_BACK_IMAGE_BUTTON = 11;

    //按钮高亮模式
    public static final int AUDIO_BUTTON_HIGHLIGHTED_NONE = 0;
    /**
     * Nonzero highlight codes cover the image, loop and BGM buttons.
     */
    public static final int AUDIO_BUTTON_HIGHLIGHTED_IMAGE = 1;
    public static final int AUDIO_BUTTON_HIGHLIGHTED_LOOP = 2;
    public static final int AUDIO_BUTTON_HIGHLIGHTED_BGM = 3;

    //from viewer to child
    public static final String BROADCAST_AUDIO_DECODE_SUCCESS = "com.bravano.vvportal.viewer.media.audio.decode.Success";
    /**
     * All these actions share the viewer.media.audio prefix, so each must keep a distinct suffix
     * to be told apart.
     */
    public static final String BROADCAST_AUDIO_PAUSED = "com.bravano.vvportal.viewer.media.audio.paused";
    public static final String BROADCAST_AUDIO_INFO_RESPONSE = "com.bravano.vvportal.viewer.media.audio.info.response";
    public static final String BROADCAST_AUDIO_PROGRESS_RESPONSE = "com.bravano.vvportal.viewer.media.audio.progress.response";

    //from child to viewer
    public static final String BROADCAST_AUDIO_CHANGE_BACK_FRONT_MODE = "com.bravano.vvportal.viewer.media.audio.change.back.front.mode";
    /**
     * Requests in this direction cover seeking, volume, back/front mode, info and pause.
     */
    public static final String BROADCAST_AUDIO_CHANGE_TIME = "com.bravano.vvportal.viewer.media.audio.change.time";
    public static final String BROADCAST_AUDIO_CHANGE_VOLUME = "com.bravano.vvportal.viewer.media.audio.change.volume";
    public static final String BROADCAST_AUDIO_INFO_REQUEST = "com.bravano.vvportal.viewer.media.audio.info.request";
    public static final String BROADCAST_AUDIO_PAUSE = "com.bravano.vvportal.viewer.media.audio.pause";

    //from viewer
    //update audio progress
    public static final String KEY_AUDIO_PARAM_CHANGE_TIME = "KEY_AUDIO_PARAM_CHANGE_TIME";
    public static final String KEY_AUDIO_PARAM_CHANGE_VOLUME = "KEY_AUDIO_PARAM_CHANGE_VOLUME";
    //current info
    public static final String KEY_AUDIO_PARAM_IS_BACK_MODE = "KEY_AUDIO_PARAM_CURRENT_INFO";
    public static final String KEY_AUDIO_PARAM_CURRENT_INFO = "KEY_SEARCH_ONE_PAGE_RESULT";
    public static final String KEY_AUDIO_PARAM_URL_INDEX = "KEY_AUDIO_PARAM_URL_INDEX";
    public static final String KEY_AUDIO_PARAM_LINK_ID = "KEY_AUDIO_PARAM_LINK_ID";

    //to viewer
    public static final String KEY_AUDIO_PARAM_CURRENT_TIME = "KEY_AUDIO_PARAM_CURRENT_TIME";

    //pdf searching url
    public static final String KEY_MEDIA_ID = "KEY_MEDIA_ID";
    public static final String KEY_MEDIA_PWD = "KEY_MEDIA_PWD";
    public static final String KEY_FILE_NAME = "KEY_FILE_NAME";

    //audio common
    public static final String KEY_AUDIO_PARAM_DATA_ENTITY = "KEY_AUDIO_PARAM_DATA_ENTITY";

    //audio loop
    public static final String KEY_START_TIME = "KEY_START_TIME";
    public static final String KEY_END_TIME = "KEY_END_TIME";
    public static final String KEY_LOOP_COUNT = "KEY_LOOP_COUNT";

    //整本翻译点读事件
    public final static int EVENT_TO_PAGE = 1;//跳页事件
    /**
     * Event codes start at 1 rather than 0 and run to 10, one per action type.
     */
    public final static int EVENT_RECT_AUDIO = 2;//点读块音频事件
    public final static int EVENT_FULL_AUDIO = 3;//整本音频事件
    public final static int EVENT_FULL_VIDEO = 4;//整本视频事件
    public final static int EVENT_FULL_IMAGE = 5;//整本图片事件
    public final static int EVENT_FULL_TEXT = 6;//整本文字事件
    public final static int EVENT_FULL_WEB = 7;//整本网页事件
    public final static int EVENT_BOOK_BGM = 8;//整本背景音乐事件
    public final static int EVENT_PAGE_BGM = 9;//页背景音乐事件
    public final static int EVENT_TO_SERVICE = 10; //电子书服务


    /**
     * Download broadcasts share the viewer.download prefix and end in progress or over.
     */
    public static final String BROADCAST_DOWNLOAD_SINGLE_VIDEO_PROGRESS = "com.bravano.vvportal.viewer.download.single.video.progress";
    public static final String BROADCAST_DOWNLOAD_BIG_ZIP_OVER = "com.bravano.vvportal.viewer.download.big.zip.over";
    public static final String BROADCAST_DOWNLOAD_PDF_JUMP_OVER = "com.bravano.vvportal.viewer.download.pdf.jump.over";
    public static final String BROADCAST_DOWNLOAD_MEDIA_JUMP_OVER = "com.bravano.vvportal.viewer.download.media.jump.over";
    public static final String BROADCAST_DOWNLOAD_IMG_JUMP_OVER = "com.bravano.vvportal.viewer.download.img.jump.over";

    /**
     * 支持的图片格式
     */
    public static abstract class ImageType {
        /**
         * MIME type strings for the supported images; the class is abstract and has only static
         * fields, so it is used through those fields.
         */
        public static final String JPEG = "image/jpeg";
        public static final String PNG = "image/png";
        public static final String GIF = "image/gif";
        public static final String TIFF = "image/tiff";
        public static final String UNKNOWN = "";
    }


}
