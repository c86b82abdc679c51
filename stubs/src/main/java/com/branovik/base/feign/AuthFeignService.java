// Stand-in for the maker's base library, which can't be had here: the auth server's client.
package com.branovik.base.feign;

import com.branovik.base.vo.InstanceLimitValidVo;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "authFeignService", url = "${auth.server.url}")
public interface AuthFeignService {

    @PostMapping(value = "/instance/bpmRuntimeStartUp", consumes = MediaType.APPLICATION_JSON_VALUE)
    InstanceLimitValidVo bpmRuntimeStartUp(@RequestBody InstanceLimitValidVo instanceLimitValidVo);
}
