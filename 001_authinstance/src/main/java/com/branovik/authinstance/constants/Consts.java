package com.branovik.authinstance.constants;

public interface Consts {

    /**
     * Result values are compared ignoring case; any other non-empty result counts as success.
     */
    String AUTH_INVALID_FLAG = "deny";

    String AUTH_VALID_FLAG = "agree";

    String AUTH_IGNORE_FLAG = "ignore";

    /**
     * 授权检测重试次数
     */
    Integer INSTANCE_VALID_RETRY_COUNT = 3;
}
