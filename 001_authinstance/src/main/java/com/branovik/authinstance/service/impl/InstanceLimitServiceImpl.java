package com.branovik.authinstance.service.impl;

import com.branovik.authinstance.constants.Consts;
import com.branovik.authinstance.service.InstanceLimitService;
import com.branovik.authinstance.util.InstanceLimitTokenUtil;
import com.branovik.base.enums.ResponseErrorEnums;
import com.branovik.base.feign.AuthFeignService;
import com.branovik.base.util.AppUtil;
import com.branovik.base.util.StringUtil;
import com.branovik.base.vo.InstanceLimitValidVo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class InstanceLimitServiceImpl implements InstanceLimitService {

    private static final Log logger = LogFactory.getLog(InstanceLimitServiceImpl.class);

    @Override
    public ResponseErrorEnums valid() {

        InstanceLimitValidVo instanceLimitValidVo;
        // Exceptions from getUri propagate to the caller instead of becoming AUTH_DOWN.
        String urlCallBack = getUri();
        try {
            AuthFeignService authFeignService = AppUtil.getBean(AuthFeignService.class);
            // Any failure while building the request or calling the server is reported as
            // AUTH_DOWN.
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
            // The plain result and randomId in the response must equal the copies inside its
            // token, so a changed plain field is rejected.
            InstanceLimitValidVo validVoFromToken = InstanceLimitTokenUtil.parseEntity(instanceLimitValidVo.getToken());
            if (validVoFromToken == null ||
                    !Objects.equals(validVoFromToken.getResult(), instanceLimitValidVo.getResult()) ||
                    !Objects.equals(validVoFromToken.getRandomId(), instanceLimitValidVo.getRandomId())) {
                return ResponseErrorEnums.AUTH_TOKEN_ERROR;
            }
            //验证有效期
            if (validVoFromToken.getExpire() == null || LocalDateTime.now().compareTo(validVoFromToken.getExpire()) > 0) {
                return ResponseErrorEnums.AUTH_TOKEN_EXPIRE;
            }
        } catch (Exception e) {
            logger.error("参数校验异常！", e);
            return ResponseErrorEnums.AUTH_TOKEN_ERROR;
        }

        //验证实例数量
        if (Consts.AUTH_IGNORE_FLAG.equalsIgnoreCase(instanceLimitValidVo.getResult())) {
            return ResponseErrorEnums.INSTANCE_NUM_IGNORE;
        } else if (Consts.AUTH_INVALID_FLAG.equalsIgnoreCase(instanceLimitValidVo.getResult())) {
            return ResponseErrorEnums.INSTANCE_NUM_OVER;
        }
        return ResponseErrorEnums.SUCCESS_OPTION;
    }

    /**
     * 获取当前回调地址
     */
    private String getUri(){
        Environment environment = AppUtil.getBean(Environment.class);
        //如果已配置回调地址则直接使用
        String urlCallback = environment.getProperty("auth.callback.url");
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
