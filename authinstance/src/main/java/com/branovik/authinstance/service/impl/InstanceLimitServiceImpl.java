/*
 * Performs one instance-limit check. It reads the local license, and when that grants a positive
 * instance count it sends an encrypted request with a callback address to the auth service through
 * AuthFeignService. The reply is accepted only if its encrypted token decrypts to the same result
 * and random id as the plain fields and has not expired. The result string then picks the returned
 * code. getUri supplies the callback address, from configuration or else from the local IPv4
 * address and server port.
 */
package com.branovik.authinstance.service.impl;

import com.branovik.authinstance.constants.Consts;
import com.branovik.authinstance.service.InstanceLimitService;
import com.branovik.authinstance.util.InstanceLimitTokenUtil;
import com.branovik.base.enums.ResponseErrorEnums;
import com.branovik.base.feign.AuthFeignService;
import com.branovik.base.util.StringUtil;
import com.branovik.base.vo.InstanceLimitValidVo;
import com.branovik.jna.entity.LicenseData;
import com.branovik.jna.service.LicenseService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class InstanceLimitServiceImpl implements InstanceLimitService {

    private static final Log logger = LogFactory.getLog(InstanceLimitServiceImpl.class);

    @Resource
    AuthFeignService authFeignService;
    @Autowired
    Environment environment;
    @Resource
    LicenseService licenseService;
    @Value("${auth.callback.url:}")
    String urlCallback;

    /**
     * Every failure except one from getUri maps to its own error code instead of escaping as an
     * exception. SUCCESS_OPTION is returned only when there is no limit or the remote check
     * passes.
     */
    @Override
    public ResponseErrorEnums valid() {
        // 校验授权码
        LicenseData licenseData;
        try {
            licenseData = licenseService.validLicFile();
        } catch (Exception e) {
            logger.error(ResponseErrorEnums.LICENSE_EXCEPTION.getMessage(), e);
            return ResponseErrorEnums.LICENSE_EXCEPTION;
        }
        // An instance count of zero or below means the license sets no limit, so no remote call is
        // made.
        if (licenseData.getInstanceCount() <= 0) {
            logger.debug("无需做实例数量限制验证！");
            return ResponseErrorEnums.SUCCESS_OPTION;
        }

        InstanceLimitValidVo instanceLimitValidVo;
        //获取回调地址
        // Exceptions from getUri propagate to the caller instead of becoming AUTH_DOWN.
        String urlCallBack = getUri();
        try {
            // Any exception from building the encrypted request body, or from the remote call
            // itself, is reported as AUTH_DOWN.
            instanceLimitValidVo = authFeignService.bpmRuntimeStartUp(InstanceLimitTokenUtil.getRequestBody(urlCallBack));
        } catch (Exception e) {
            logger.error(ResponseErrorEnums.AUTH_DOWN.getMessage(), e);
            return ResponseErrorEnums.AUTH_DOWN;
        }

        // 验证返回值是否为空
        if (instanceLimitValidVo == null || StringUtil.isEmpty(instanceLimitValidVo.getResult())) {
            return ResponseErrorEnums.AUTH_VISIT_ERROR;
        }

        //验证token数据是否正确
        try {
            InstanceLimitValidVo validVoFromToken = InstanceLimitTokenUtil.parseEntity(instanceLimitValidVo.getToken());
            // The token is the tamper check: its decrypted copy must carry the same result and
            // randomId as the reply's plain fields, so a reply that says agree but whose token
            // says deny is rejected as AUTH_TOKEN_ERROR.
            if (validVoFromToken == null ||
                    !Objects.equals(validVoFromToken.getResult(), instanceLimitValidVo.getResult()) ||
                    !Objects.equals(validVoFromToken.getRandomId(), instanceLimitValidVo.getRandomId())) {
                return ResponseErrorEnums.AUTH_TOKEN_ERROR;
            }
            //验证有效期
            // A token without an expiry is treated as expired, as is one whose expiry is already
            // past.
            if (validVoFromToken.getExpire() == null || LocalDateTime.now().compareTo(validVoFromToken.getExpire()) > 0) {
                return ResponseErrorEnums.AUTH_TOKEN_EXPIRE;
            }
        } catch (Exception e) {
            // A token that fails to decrypt or parse ends up here and counts as a token error, not
            // as an outage.
            logger.error("参数校验异常！", e);
            return ResponseErrorEnums.AUTH_TOKEN_ERROR;
        }

        //验证实例数量
        // 实例授权用户数量是否超过限制
        if (Consts.AUTH_IGNORE_FLAG.equalsIgnoreCase(instanceLimitValidVo.getResult())) {
            // Ignore is checked before deny, and HeartbeatJob reacts to INSTANCE_NUM_IGNORE by
            // unregistering its own schedule.
            return ResponseErrorEnums.INSTANCE_NUM_IGNORE;
        } else if (Consts.AUTH_INVALID_FLAG.equalsIgnoreCase(instanceLimitValidVo.getResult())) {
            return ResponseErrorEnums.INSTANCE_NUM_OVER;
        }
        // Because the matching ignores case, a result of Agree, or of ok, reaches this line.
        return ResponseErrorEnums.SUCCESS_OPTION;
    }

    /**
     * 获取当前回调地址
     */
    private String getUri() {
        //如果已配置回调地址则直接使用
        // A configured callback URL skips the host lookup entirely.
        if (StringUtil.isNotEmpty(urlCallback)) {
            return urlCallback;
        }
        InetAddress localHost = null;
        try {
            localHost = Inet4Address.getLocalHost();
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
        }
        String ip = localHost.getHostAddress();

        String port = environment.getProperty("local.server.port");
        if (StringUtil.isEmpty(port)) {
            port = "8086";
        }
        return "http://" + ip + ":" + port;
    }
}
