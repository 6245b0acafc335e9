/*
 * User-facing Chinese error texts that ResponseSubscriber chooses according to the kind of
 * failure.
 */
package com.lantenex.jxycdriver.endpoints;

public class ErrorMessages {
    public static final String requestError = "请求出错！";
    public static final String parseError = "数据解析出错！";
    public static final String networkError = "网络异常，请检查您的网络状态！";
    public static final String serverError = "服务器异常，请稍后重试！";
}
