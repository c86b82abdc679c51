package com.branovik.authinstance.job;

import com.branovik.authinstance.constants.Consts;
import com.branovik.authinstance.service.InstanceLimitService;
import com.branovik.base.enums.ResponseErrorEnums;
import com.branovik.base.exception.BaseException;
import com.branovik.jna.entity.LicenseData;
import com.branovik.jna.service.LicenseService;

import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.Task;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.stereotype.Component;

@EnableScheduling
@EnableAsync
@Component
public class HeartbeatJob {
    private static final Log logger = LogFactory.getLog(HeartbeatJob.class);

    @Resource
    private InstanceLimitService instanceLimitService;
    @Autowired
    private ScheduledAnnotationBeanPostProcessor postProcessor;
    @Resource
    LicenseService licenseService;

    /**
     * Runs at second zero of every minute. One check plus up to INSTANCE_VALID_RETRY_COUNT
     * retries, so with 3 that is at most 4 calls before exiting.
     */
    @Scheduled(cron = "0 */1 * * * ?")
    public void execute() {
        //第1次校验
        ResponseErrorEnums errorEnums = instanceLimitService.valid();
        if (!ResponseErrorEnums.SUCCESS_OPTION.equals(errorEnums)) {
            //失败重试N次
            for (int i = 0; i < Consts.INSTANCE_VALID_RETRY_COUNT; i++) {
                errorEnums = instanceLimitService.valid();
                if (ResponseErrorEnums.SUCCESS_OPTION.equals(errorEnums)) {
                    break;
                }
            }
            //N次后仍未通过
            if (!ResponseErrorEnums.SUCCESS_OPTION.equals(errorEnums)) {
                logger.error("强行终止服务：" + errorEnums.getMessage());
                // Ends the whole JVM, not just this job, and the exit status is 0.
                System.exit(0);
            }
        }
    }

    public void stopJobByLicense() {
        LicenseData licenseData;
        try {
            licenseData = licenseService.validLicFile();
            // A positive instance count keeps the heartbeat scheduled. Zero or negative falls
            // through to unregistering it.
            if (licenseData.getInstanceCount() > 0) {
                return;
            }
        } catch (Exception e) {
            logger.error("验证授权码异常！", e);
            // Rethrown, so an unreadable license stops the caller instead of quietly disabling the
            // heartbeat.
            throw new BaseException(ResponseErrorEnums.LICENSE_EXCEPTION.getMessage(), e);
        }
        logger.info("停用HeartbeatJob下的scheduled！");
        Set<ScheduledTask> scheduledTasks = postProcessor.getScheduledTasks();
        for (ScheduledTask scheduledTask : scheduledTasks) {
            Task task = scheduledTask.getTask();
            ScheduledMethodRunnable runnable = (ScheduledMethodRunnable) task.getRunnable();
            Object taskObject = runnable.getTarget();
            // Only tasks whose target is this class are removed. Other scheduled beans keep
            // running.
            if (taskObject instanceof HeartbeatJob) {
                postProcessor.postProcessBeforeDestruction(taskObject, "scheduledTasks");
            }
        }
    }
}
