/*
 * Contract for one instance-limit check, reported as a ResponseErrorEnums code.
 */
package com.branovik.authinstance.service;

import com.branovik.base.enums.ResponseErrorEnums;

public interface InstanceLimitService {

    /**
     * 实例数量校验
     */
    ResponseErrorEnums valid();
}
