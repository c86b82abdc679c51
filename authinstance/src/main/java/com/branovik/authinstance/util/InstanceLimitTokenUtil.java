/*
 * Builds and reads the encrypted tokens used by the instance-limit check. A value object is turned
 * into JSON and encrypted with InstanceRSAUtil, and parseEntity reverses both steps.
 */
package com.branovik.authinstance.util;

import com.branovik.base.util.JsonUtil;
import com.branovik.base.util.StringUtil;
import com.branovik.base.util.UniqueIdUtil;
import com.branovik.base.vo.InstanceLimitValidVo;
import com.branovik.jna.util.InstanceRSAUtil;

public class InstanceLimitTokenUtil {

    /**
     * 封装待提交报文
     */
    public static InstanceLimitValidVo getRequestBody(String urlCallBack) throws Exception {
        InstanceLimitValidVo instanceLimitValidVo = new InstanceLimitValidVo();
        instanceLimitValidVo.setUrlCallback(urlCallBack);
        instanceLimitValidVo.setRandomId(UniqueIdUtil.getSuid());
        // The token is computed before the token field is set, so it covers only the callback URL
        // and random id and does not contain itself.
        String token = parseToken(instanceLimitValidVo);
        instanceLimitValidVo.setToken(token);

        return instanceLimitValidVo;
    }

    /**
     * 解析token为实体类
     */
    public static InstanceLimitValidVo parseEntity(String token) throws Exception {
        String json = InstanceRSAUtil.decrypt(token);
        // An empty decryption yields null, which valid() reports as AUTH_TOKEN_ERROR.
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        return JsonUtil.toBean(json, InstanceLimitValidVo.class);
    }

    /**
     * 转换为token
     */
    public static String parseToken(InstanceLimitValidVo instanceLimitValidVo) throws Exception {
        String json = JsonUtil.toJson(instanceLimitValidVo);
        return InstanceRSAUtil.encrypt(json);
    }
}
