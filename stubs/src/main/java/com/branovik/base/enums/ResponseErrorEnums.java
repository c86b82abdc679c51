// Stand-in for the maker's base library, which can't be had here.
package com.branovik.base.enums;

public enum ResponseErrorEnums {

    SUCCESS_OPTION("操作成功"),
    AUTH_DOWN("授权服务不可用"),
    AUTH_VISIT_ERROR("授权服务访问异常"),
    AUTH_TOKEN_ERROR("授权token校验失败"),
    AUTH_TOKEN_EXPIRE("授权token已过期"),
    INSTANCE_NUM_OVER("实例数量超过授权限制"),
    INSTANCE_NUM_IGNORE("无需做实例数量限制验证"),
    LICENSE_EXCEPTION("授权码校验异常");

    private final String message;

    ResponseErrorEnums(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
