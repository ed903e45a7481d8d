package miui.globalbrowser.news;

/**
 * Tells requestRefresh why a refresh happened. Several constants explain their trigger in trailing
 * comments.
 */
public enum RefreshReason {
    CLICK_CURRENT_TAB,//点击当前页签刷新
    MANUAL_REFRESH,
    MANUAL_REFRESH_ENTER,
    CLICK_REFRESH_ITEM,//点击卡片刷新入口刷新
    CLICK_REFRESH_BUTTON,
    LOAD_MORE,//infoflow底部loadmore刷新
    SCROLL_TAB,//滑动头部tab刷新
    CLICK_TAB,//点击tab刷新
    CHANGE_HEAD_TAB,
    BACK_TO_FRONT_DESK,//从桌面返回刷新
    TRY_AGAIN,//error页面重试刷新
    CHANGE_LANGUAGE,//切换语言刷新
    DIRECT_ENTRY_INFO_FLOW,
    WEB_RETURN_OR_SWITCH,//web页回退，切换，刷新
    EMPTY_CONTENT,//无新闻情况刷新
    INTENT_JUMP_IN,//从其他页面跳转到我页面刷新
    REFRESH_GUIDE,//下拉刷新引导
    EMPTY_TRY_AUTO,//为空重试刷新
    ERROR_FORCE,//error页面重试强制刷新
    LOGIN_STATUS_CHANGED; //用户状态变更成功后刷新
}
