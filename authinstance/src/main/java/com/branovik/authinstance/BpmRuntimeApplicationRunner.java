/*
 * Spring Boot runner that, once the application has started, calls the injected heartbeat job's
 * stopJobByLicense and ignores the startup arguments.
 */
package com.branovik.authinstance;

import com.branovik.authinstance.job.HeartbeatJob;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order
@Component
public class BpmRuntimeApplicationRunner implements ApplicationRunner {
    private static final Log logger = LogFactory.getLog(BpmRuntimeApplicationRunner.class);
    @Resource
    private HeartbeatJob heartbeatJob;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // An exception thrown here leaves run and fails application startup.
        heartbeatJob.stopJobByLicense();
    }
}
