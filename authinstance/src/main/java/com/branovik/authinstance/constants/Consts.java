package com.branovik.authinstance.constants;

/**
 * 常量类.
 */
public interface Consts {

    /**
     * 授权验证失败标识.
     * Result values are compared ignoring case; any other non-empty result counts as success.
     */
    String AUTH_INVALID_FLAG = "deny";
    /**
     * 授权验证通过标识.
     */
    String AUTH_VALID_FLAG = "agree";

    String AUTH_IGNORE_FLAG = "ignore";

    /**
     * 授权检测重试次数
     * 实例授权用户数量校验重试次数.
     */
    Integer INSTANCE_VALID_RETRY_COUNT = 3;
}
