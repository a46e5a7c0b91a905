/*
 * Holds the string keys used to pass values between screens, fragments and background work. Each
 * constant's value is the text of one key, so whoever stores a value and whoever reads it back
 * must use the same constant. All the values are distinct, so no two keys share a slot. Case
 * matters: some values are upper case, such as KEY_BOOK_ID, and others are lower case, such as
 * key_bookshelf_item_id, and these never match each other.
 */
package com.bravano.vvportal.constants;

/**
 * Every field is a static final String set by a literal, so the compiler copies each value into
 * the code that reads it. Changing a value therefore reaches a caller only after that caller is
 * rebuilt. If the storing side and the reading side were built with different values, the read
 * would find nothing under the key.
 */
public final class BundleKey {
    //书城页面
    public static final String VVP_SHELF_CUR_PAGE = "bundle_key_vvp_shelf_cur_page";

    /**
     * Fragment Bundle Key
     */
    //Activity Type
    public static final String ACTIVITY_TYPE = "bundle_key_activity_type";

    //URL
    public static final String SERVICE_URL = "bundle_key_service_url";
    //Service Type
    public static final String SERVICE_TYPE = "bundle_key_service_type";
    //Service ID
    public static final String SERVICE_ID = "bundle_key_service_id";
    /**
     * The three WHETHER_ keys carry yes/no style flags. Each key is distinct, so setting one flag
     * never changes what is read under the others.
     */
    public static final String WHETHER_CLEAR_PAGER_POSITION_ARRAY = "bundle_key_whether_clear_pager_position_array";
    /**
     * This key is separate from the bookshelf and detail keys further down, even though they also
     * describe loading data.
     */
    public static final String WHETHER_GET_DB_DATA = "bundle_key_whether_get_db_data";
    /**
     * This key is independent of RV_POSITION below: a position can be stored without asking for a
     * scroll.
     */
    public static final String WHETHER_SCROLL_RV = "bundle_key_whether_scroll_rv";
    // RV Position
    public static final String RV_POSITION = "bundle_key_rv_position";

    /**
     * This key has a different value from RV_POSITION, so storing a reset request leaves any
     * stored position under RV_POSITION as it was.
     */
    public static final String RESET_RV_POSITION = "bundle_key_reset_rv_position";
    // Single Page Position
    public static final String SINGLE_PAGER_POSITION = "bundle_key_single_pager_position";
    //是否是用于记录阅读及跳页的服务
    public static final String SERVICE_READ_JOIN_PAGE = "bundle_key_service_read_join_page";
    //列表更新成功但不刷新视图
    public static final String UPDATE_ITEM_LIST_SUCCESS_NOT_REFRESH_VIEW = "update_item_list_success_not_refresh_view";

    //item类型
    public static final String ITEM_TYPE = "bundle_key_item_key";
    //item id
    public static final String ITEM_ID = "bundle_key_item_id";
    //接口返回
    public static final String API_RESULT = "bundle_key_api_result";


    //书籍id
    public static final String KEY_BOOK_ID = "KEY_BOOK_ID";
    //链接id
    public static final String KEY_LINK_ID = "KEY_LINK_ID";
    //pdf放大倍数
    public static final String KEY_PDF_VIDEO_ZOOM = "KEY_PDF_VIDEO_ZOOM";
    //进度
    public static final String KEY_SINGLE_VIDEO_PROGRESS = "KEY_SINGLE_VIDEO_PROGRESS";
    //是否有字幕
    public static final String KEY_HAS_SUBTITLE = "KEY_HAS_SUBTITLE";
    //是否是从链接进入
    public static final String KEY_VIDEO_IS_FROM_LINK = "KEY_VIDEO_IS_FROM_LINK";
    //播放状态
    public static final String KEY_PLAY_STATE = "KEY_PLAY_STATE";
    //文件状态
    public static final String KEY_FILE_STATUS = "KEY_FILE_STATUS";
    //是否是离线阅读
    public static final String KEY_OFFLINE_READ = "KEY_OFFLINE_READ";
    //播放进度
    public static final String KEY_CURRENT_MEDIA_POSITION = "KEY_CURRENT_MEDIA_POSITION";
    //系列id
    public static final String KEY_BOOKSHELF_SERIES_ID = "key_bookshelf_series_id";
    //书籍id
    public static final String KEY_BOOKSHELF_ITEM_ID = "key_bookshelf_item_id";
    //书籍的类型
    public static final String KEY_BOOKSHELF_TYPE = "key_bookshelf_type";
    //系列的购买状态
    public static final String KEY_BOOKSHELF_SERIES_PAY_STATUS = "key_bookshelf_pay_status";


    //书籍详情页的id
    public static final String KEY_DETAIL_ITEM_ID = "key_detail_item_id";
    //1 独立 2 系列
    public static final String KEY_DETAIL_ITEM_TYPE = "key_detail_item_type";



    //访问服务内容的volley tag
    public static final String KEY_FRAG_VOLLEY_TAG = "key_frag_volley_tag";
    //书籍的对象
    public static final String KEY_BOOK_DATA = "KEY_BOOK_DATA";
    //是否是第三方踢人会员
    public static final String KEY_IS_THIRD_KICK_MEMBER = "key_is_third_kick_member";
    //课程的对象
    public static final String KEY_COURSE_DATA = "KEY_COURSE_DATA";
    //音频视频的本地存储地址
    public static final String KEY_VIDEO_LOCAL_PATH = "KEY_VIDEO_LOCAL_PATH";
    //音频视频的网络访问地址
    public static final String KEY_VIDEO_NET_PATH = "KEY_VIDEO_NTE_PATH";
    //书籍封面的路径
    public static final String KEY_IMAGE_LOCAL_PATH = "KEY_IMAGE_LOCAL_PATH";
    //书籍图片的网络路径
    public static final String KEY_IMAGE_URL = "KEY_IMAGE_URL";
    //EPUB STATE
    public static final String KEY_EPUB_STATE_DATA = "KEY_EPUB_STATE_DATA";
    //PDF STATE
    public static final String KEY_PDF_STATE_DATA = "KEY_PDF_STATE_DATA";
    //字幕路径
    public static final String KEY_SUBTITLE_URL = "KEY_SUBTITLE_URL";
    //AUDIO_STATE
    public static final String KEY_MEDIA_STATE_DATA = "KEY_MEDIA_STATE_DATA";
    //媒体id
    public static final String KEY_MEDIA_ID = "KEY_MEDIA_ID";

    //支付宝支付对象
    public static final String KEY_ALIPAY_ENTITY = "key_alipay_entity";





    //登录账号
    public static final String KEY_LOGIN_ACCOUNT = "key_login_account";
    //登录密码
    public static final String KEY_LOGIN_PWD = "key_login_pwd";
    //数据data
    public static final String KEY_DATA_FRAG_DATA = "key_data_frag_data";
    //数据data2
    public static final String KEY_DATA_FRAG_DATA_2 = "key_data_frag_data_2";

    //work 标记
    public static final String KEY_WORKER_FLAG = "key_worker_flag";
    //work 错误码
    public static final String KEY_WORKER_ERROR_CODE = "key_worker_error_code";
    //work 数据
    public static final String KEY_WORKER_DATA = "key_worker_data";
    //work 数据
    public static final String KEY_WORKER_DATA_2 = "key_worker_data_2";

    //下载的id
    public static final String KEY_DOWNLOAD_ID = "key_download_id";

    //下载的进度
    public static final String KEY_DOWNLOAD_PROGRESS = "key_download_progress";

    //书架是否更新
    public static final String KEY_BS_UPDATE_FLAG = "key_bs_update_flag";


    //二维码数据
    public static final String QR_DATA = "bundle_key_qr_data";

    //二维码对象
    public static final String QR_ENTITY = "bundle_key_qr_entity";

}
