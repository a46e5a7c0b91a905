/*
 * Holds the string tags that name individual fragments and dialogs. Every value is distinct, so a
 * lookup by tag matches at most one of these names.
 */
package com.bravano.vvportal.constants;

/**
 * The tags are compile-time constants that callers copy in, so renaming a value needs a rebuild of
 * every place that adds or finds a fragment by it.
 */
public final class FragmentTag {
    //分享
    public static final String VVP_SHARE = "frag_vvp_share";

    //登录显示的强制登录
    public static final String MAIN_LOGIN = "frag_tag_main_login";
    public static final String REGISTER_RESULT = "frag_tag_register_result";


    public static final String REGISTER_TWO = "frag_tag_register_two";
    public static final String REGISTER_ONE = "frag_tag_register_one";
    public static final String LOGIN_DIALOG = "frag_tag_login_dialog";
    public static final String LOGIN = "frag_tag_login";
    public static final String LOGOUT = "frag_logout";



    public static final String NOT_WIFI = "frag_tag_not_wifi";
    public static final String KICK_MEMBER = "frag_tag_kick_member";
    public static final String BEEN_KICK = "frag_tag_been_kick";
    public static final String SERIES_DIALOG = "frag_tag_series_dialog";

    public static final String VIDEO_PLAYLIST = "frag_video_playlist";
    public static final String AUDIO_PLAYLIST = "frag_audio_playlist";

    public static final String VIDEO_TOOLBAR = "frag_video_toolbar";
    public static final String AUDIO_PROGRESS = "frag_audio_progress";


    public static final String DATA_HOLDER = "frag_tag_data_holder";


    public static final String PAY = "frag_tag_pay";

    public static final String PAY_CONFIRM = "frag_tag_pay_confirm";

    public static final String PAY_PROGRESS = "frag_tag_pay_progress";


    /**
     * The two permission tags lack the frag_ prefix but are still distinct from every other tag
     * here.
     */
    public static final String PERMISSION_CAMERA = "permission_camera";

    public static final String PERMISSION_SD_CARD = "permission_sd_card";


}
