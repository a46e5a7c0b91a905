/*
 * Holds the string constants used as action names, grouped by screen or task with blank lines
 * between groups. Each value is its constant's name in lowercase, except ALIPAY_ALIPAY_SUCCESS, so
 * all the strings are distinct and no two actions share a value. Senders and listeners agree on an
 * action only by using the same field, and nothing here checks which listener handles which
 * action. A new action needs a value that matches no other, since a shared value would reach the
 * listeners of both actions.
 */
package com.bravano.vvportal.constants;

/**
 * Only static final String fields with literal values are declared, so each is a compile-time
 * constant that the compiler copies into calling code; a changed value takes effect only in
 * callers that are rebuilt.
 */
public final class LocalBroadAction {
    /**
     * The lesson download group has the same steps as the plain download set further down (start,
     * stop, wait, error, progress, ok), but every value carries the lesson_ prefix, so the two
     * sets never match each other's strings.
     */
    public static final String LESSON_DOWNLOAD_START                    = "lesson_download_start";
    public static final String LESSON_DOWNLOAD_STOP                     = "lesson_download_stop";
    public static final String LESSON_DOWNLOAD_WAIT                     = "lesson_download_wait";
    public static final String LESSON_DOWNLOAD_ERROR                    = "lesson_download_error";
    public static final String LESSON_DOWNLOAD_UPDATE_PROGRESS          = "lesson_download_update_progress";
    public static final String LESSON_DOWNLOAD_OK                       = "lesson_download_ok";


    /**
     * Start-up results: success, the two failure kinds and the permission case are separate
     * strings, so a listener must name each one it wants to receive.
     */
    public static final String APP_INIT_MEMBER_SUCCESS                  = "app_init_member_success";
    public static final String APP_INIT_NET_FAIL                        = "app_init_net_fail";
    public static final String APP_INIT_TOKEN_CHECK_PERMISSION          = "app_init_token_check_permission";
    public static final String APP_INIT_TOKEN_SUCCESS                   = "app_init_token_success";
    public static final String APP_INIT_SERVER_FAIL                     = "app_init_server_fail";

    /**
     * One success and one fail string for the app info request; this pairing repeats through most
     * of the groups below.
     */
    public static final String APP_GET_APP_INFO_SUCCESS                 = "app_get_app_info_success";
    public static final String APP_GET_APP_INFO_FAIL                    = "app_get_app_info_fail";

    /**
     * Bookshelf group, named BS here: the GET and RETURN names form a request and reply pair, kept
     * apart from the success and fail results.
     */
    public static final String BS_GET_DATA                              = "bs_get_data";
    public static final String BS_RETURN_DATA                           = "bs_return_data";
    public static final String BS_FAIL                                  = "bs_fail";
    public static final String BS_SUCCESS                               = "bs_success";

    /**
     * Series form of the GET and RETURN pair above; the values differ only by the series_ part, so
     * the two pairs can't be confused.
     */
    public static final String BS_SERIES_GET_DATA                       = "bs_series_get_data";
    public static final String BS_SERIES_RETURN_DATA                    = "bs_series_return_data";


    /**
     * From here to DETAIL_FAIL, each group is a single success and fail pair for one request kind:
     * REC, DIS_INDEX, DIS_RANK, MORE, DOWNLOAD and DETAIL.
     */
    public static final String REC_SUCCESS                              = "rec_success";
    public static final String REC_FAIL                                 = "rec_fail";

    public static final String DIS_INDEX_SUCCESS                        = "dis_index_success";
    public static final String DIS_INDEX_FAIL                           = "dis_index_fail";

    public static final String DIS_RANK_SUCCESS                         = "dis_rank_success";
    public static final String DIS_RANK_FAIL                            = "dis_rank_fail";

    public static final String MORE_SUCCESS                             = "more_success";
    public static final String MORE_FAIL                                = "more_fail";

    /**
     * These two share the download_ prefix with DOWNLOAD_STOP and the others further down, which
     * together form the download set without the lesson_ prefix.
     */
    public static final String DOWNLOAD_ERROR                           = "download_error";
    public static final String DOWNLOAD_OK                              = "download_ok";

    public static final String DETAIL_SUCCESS                           = "detail_success";
    public static final String DETAIL_FAIL                              = "detail_fail";


    /**
     * Viewer actions: one for leaving and one for a completed login, with no fail string declared.
     */
    public static final String QUIT_VIEWER                              = "quit_viewer";
    public static final String VIEWER_LOGIN_SUCCESS                     = "viewer_login_success";


    public static final String HAS_GOT_PURCHASE                         = "has_got_purchase";
    public static final String ADD_COLL_TO_BS                           = "add_coll_to_bs";

    /**
     * Message count, being kicked and duplicate payment are single strings with no success and
     * fail pairs.
     */
    public static final String GET_MSG_COUNT                            = "get_msg_count";
    public static final String DECREASE_MSG_COUNT                       = "decrease_msg_count";
    public static final String BEEN_KICK                                = "been_kick";
    public static final String PAY_DUPLICATE                            = "pay_duplicate";


    /**
     * Payment group: the book and series PAY_FRAG fetches each have a success string but share one
     * fail string, while book, viewer book and series payment each have their own success string.
     */
    public static final String PAY_FRAG_GET_BOOK_SUCCESS                = "pay_frag_get_book_success";
    public static final String PAY_FRAG_GET_INFO_FAIL                   = "pay_frag_get_info_fail";
    public static final String PAY_FRAG_GET_SERIES_SUCCESS              = "pay_frag_get_series_success";
    public static final String BOOK_PAY_SUCCESS                         = "book_pay_success";
    public static final String VIEWER_BOOK_PAY_SUCCESS                  = "viewer_book_pay_success";
    public static final String SERIES_PAY_SUCCESS                       = "series_pay_success";


    /**
     * Single actions with no fail string.
     */
    public static final String CLEAR_CACHE_SUCCESS                      = "clear_cache_success";


    public static final String REFRESH_CATEGORY_DATA                    = "refresh_category_data";


    /**
     * Category and service data use the same GET and RETURN pairing as the bookshelf group.
     */
    public static final String GET_CATEGORY_DATA                        = "get_category_data";
    public static final String RETURN_CATEGORY_DATA                     = "return_category_data";


    public static final String GET_SERVICE_DATA                         = "get_service_data";
    public static final String RETURN_SERVICE_DATA                      = "return_service_data";


    /**
     * Worker results for login and for QR, each as a success and fail pair.
     */
    public static final String LOGIN_WORKER_SUCCESS                     = "login_worker_success";
    public static final String LOGIN_WORKER_FAIL                        = "login_worker_fail";
    public static final String QR_WORKER_SUCCESS                        = "qr_worker_success";
    public static final String QR_WORKER_FAIL                           = "qr_worker_fail";


    /**
     * The ALIPAY_PAY trio adds a confirm string beside success and fail.
     */
    public static final String ALIPAY_PAY_SUCCESS                       = "alipay_pay_success";
    public static final String ALIPAY_PAY_FAIL                          = "alipay_pay_fail";
    public static final String ALIPAY_PAY_CONFIRM                       = "alipay_pay_confirm";
    /**
     * This is the only name here that starts with ACTION_, and its value keeps that prefix too.
     */
    public static final String ACTION_NET_CONNECTION_NO_WIFI            = "action_net_connection_no_wifi";
    /**
     * With DOWNLOAD_ERROR and DOWNLOAD_OK above, these complete the plain download set that
     * parallels the LESSON_DOWNLOAD set at the top.
     */
    public static final String DOWNLOAD_STOP                            = "download_stop";
    public static final String DOWNLOAD_WAIT                            = "download_wait";
    public static final String DOWNLOAD_START                           = "download_start";
    public static final String DOWNLOAD_UPDATE_PROGRESS                 = "download_update_progress";
    /**
     * PDF loading progress has its own string, distinct from DOWNLOAD_UPDATE_PROGRESS, so the two
     * kinds of progress never reach each other's listeners.
     */
    public static final String DOWNLOAD_PDF_LOADING_UPDATE_PROGRESS     = "download_pdf_loading_update_progress";
    public static final String QUIT_SERVICE_ACTIVITY                    = "quit_service_activity";


    public static final String REGISTER_MODIFY_PASS_SUCCESS             = "register_modify_pass_success";
    public static final String REGISTER_MODIFY_PASS_FAIL                = "register_modify_pass_fail";
    public static final String THIRD_LOGIN_BIND_PN                      = "third_login_bind_pn";
    public static final String PERSONAL_SWITCH_TO_PURCHASE              = "personal_switch_to_purchase";


    /**
     * Register steps one and two each have a success and a fail string.
     */
    public static final String REGISTER_ONE_SUCCESS                     = "register_one_success";
    public static final String REGISTER_TWO_SUCCESS                     = "register_two_success";
    public static final String REGISTER_ONE_FAIL                        = "register_one_fail";
    public static final String REGISTER_TWO_FAIL                        = "register_two_fail";


    /**
     * Login group: third-party login has success, fail, kick and button strings, while
     * LOGOUT_SUCCESS and LOGIN_SUCCESS have no fail strings.
     */
    public static final String LOGOUT_SUCCESS                           = "logout_success";
    public static final String THIRD_LOGIN_SUCCESS                      = "third_login_success";
    public static final String THIRD_LOGIN_FAIL                         = "third_login_fail";
    public static final String THIRD_LOGIN_KICK_MEMBER                  = "third_login_kick_member";
    public static final String THIRD_LOGIN_SET_BTN_TRUE                 = "third_login_set_btn_true";
    public static final String LOGIN_SUCCESS                            = "login_success";


    /**
     * This value starts with acton_, so it does not equal the constant's name in lowercase; code
     * must use the field rather than a string rebuilt from the name.
     */
    public static final String ALIPAY_ALIPAY_SUCCESS                    = "acton_alipay_alipay_success";
    public static final String ALIPAY_ALIPAY_FAIL                       = "alipay_alipay_fail";
    public static final String ACTIVATE_SUCCESS                         = "activate_success";
    public static final String ACTIVATE_FAIL                            = "activate_fail";
    public static final String ALIPAY_SUCCESS_TO_PURCHASE               = "alipay_success_to_purchase";


    /**
     * Search group: GET and RETURN pairs for keyword and for record, then success and fail pairs
     * for the keyword and search requests.
     */
    public static final String SEARCH_GET_KEYWORD                       = "search_get_keyword";
    public static final String SEARCH_RETURN_KEYWORD                    = "search_return_keyword";
    public static final String SEARCH_GET_RECORD                        = "search_get_record";
    public static final String SEARCH_RETURN_RECORD                     = "search_return_record";
    public static final String SEARCH_KEYWORD_SUCCESS                   = "search_keyword_success";
    public static final String SEARCH_KEYWORD_FAIL                      = "search_keyword_fail";
    public static final String SEARCH_SEARCH_SUCCESS                    = "search_search_success";
    public static final String SEARCH_SEARCH_FAIL                       = "search_search_fail";


    /**
     * Personal group: user info, the two message kinds and the buy list each have a success and
     * fail pair.
     */
    public static final String PERSONAL_USER_INFO_SUCCESS               = "personal_user_info_success";
    public static final String PERSONAL_USER_INFO_FAIL                  = "personal_user_info_fail";
    public static final String PERSONAL_MESSAGE_MESSAGE_SUCCESS         = "personal_message_message_success";
    public static final String PERSONAL_MESSAGE_MESSAGE_FAIL            = "personal_message_message_fail";
    public static final String PERSONAL_MESSAGE_PERSONAL_SUCCESS        = "personal_message_personal_success";
    public static final String PERSONAL_MESSAGE_PERSONAL_FAIL           = "personal_message_personal_fail";
    public static final String PERSONAL_BUY_LIST_SUCCESS                = "personal_buy_list_success";
    public static final String PERSONAL_BUY_LIST_FAIL                   = "personal_buy_list_fail";
    /**
     * The shorter PER prefix marks GET and RETURN pairs for messages and purchases, separate from
     * the PERSONAL results above.
     */
    public static final String PER_GET_MSG                              = "per_get_msg";
    public static final String PER_RETURN_MSG                           = "per_return_msg";
    public static final String PER_GET_PURCHASE                         = "per_get_purchase";
    public static final String PER_RETURN_PURCHASE                      = "per_return_purchase";


    /**
     * A result pair for page data, then GET and RETURN pairs for book set, REC and POP data.
     */
    public static final String GET_PAGE_DATA_SUCCESS                    = "get_page_data_success";
    public static final String GET_PAGE_DATA_FAIL                       = "get_page_data_fail";
    public static final String GET_BOOK_SET_DATA                        = "get_book_set_data";
    public static final String RETURN_BOOK_SET_DATA                     = "return_book_set_data";
    public static final String GET_REC_DATA                             = "get_rec_data";
    public static final String RETURN_REC_DATA                          = "return_rec_data";
    public static final String GET_POP_DATA                             = "get_pop_data";
    public static final String RETURN_POP_DATA                          = "return_pop_data";


    /**
     * From here to GET_COMPANY_INFO_FAIL, each group is one success and fail pair.
     */
    public static final String EDIT_INFO_SUCCESS                        = "edit_info_success";
    public static final String EDIT_INFO_FAIL                           = "edit_info_fail";


    public static final String GET_SERVICE_SUCCESS                      = "get_service_success";
    public static final String GET_SERVICE_FAIL                         = "get_service_fail";


    public static final String GET_COMPANY_INFO_SUCCESS                 = "get_company_info_success";
    public static final String GET_COMPANY_INFO_FAIL                    = "get_company_info_fail";


    /**
     * Add and remove collection results for books and for series; only success strings are
     * declared.
     */
    public static final String BOOK_DETAIL_ADD_COLL_SUCCESS             = "book_detail_add_coll_success";
    public static final String BOOK_DETAIL_DEL_COLL_SUCCESS             = "book_detail_del_coll_success";
    public static final String SERIES_DETAIL_ADD_COLL_SUCCESS           = "series_detail_add_coll_success";
    public static final String SERIES_DETAIL_DEL_COLL_SUCCESS           = "series_detail_del_coll_success";


    /**
     * The single actions from here to CLOSE_SERIES_DIALOG have no paired string.
     */
    public static final String BOOK_INVALID                             = "book_invalid";


    public static final String GET_BUY_LIST_SUCCESS                     = "get_buy_list_success";
    public static final String GET_BUY_LIST_FAIL                        = "get_buy_list_fail";


    public static final String REC_REFRESH_DATA_TO_BS                   = "rec_refresh_data_to_bs";


    public static final String CLOSE_SERIES_DIALOG                      = "close_series_dialog";


    /**
     * Update results for a list, for an item and for an item that does not exist; all three are
     * success strings.
     */
    public static final String UPDATE_ITEM_LIST_SUCCESS                 = "update_item_list_success";
    public static final String UPDATE_ITEM_SUCCESS                      = "update_item_success";
    public static final String UPDATE_NOT_EXIST_ITEM_SUCCESS            = "update_not_exist_item_success";

    /**
     * Next, previous and switch actions for lessons, each named with REMOTE.
     */
    public static final String LESSON_REMOTE_NEXT_PLAY                  = "lesson_remote_next_play";
    public static final String LESSON_REMOTE_PREV_PLAY                  = "lesson_remote_prev_play";
    public static final String LESSON_REMOTE_SWITCH_PLAY                = "lesson_remote_switch_play";
}
