/*
 * Checks the licensed instance limit every minute through InstanceLimitService and acts on the
 * result. A success clears the failure counter, an ignore answer from a retry unregisters this
 * bean's schedule, and a long run of failed runs ends the process. retryCount is the only state
 * kept between runs. stopJobByLicense and the ignore path both go through stopJob, which finds
 * this bean's tasks in Spring's ScheduledAnnotationBeanPostProcessor.
 */
package com.branovik.authinstance.job;

import com.branovik.authinstance.constants.Consts;
import com.branovik.authinstance.service.InstanceLimitService;
import com.branovik.base.annotation.IgnoreOnAssembly;
import com.branovik.base.enums.ResponseErrorEnums;
import com.branovik.base.exception.BaseException;
import com.branovik.jna.entity.LicenseData;
import com.branovik.jna.service.LicenseService;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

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

/**
 * 实例数验证
 *
 */
@EnableScheduling
@EnableAsync
@Component
@IgnoreOnAssembly
public class HeartbeatJob {

    private static final Log logger = LogFactory.getLog(HeartbeatJob.class);

    @Resource
    private InstanceLimitService instanceLimitService;
    @Autowired
    private ScheduledAnnotationBeanPostProcessor postProcessor;
    @Resource
    LicenseService licenseService;

    /**
     * Lives as long as this bean, so it carries the failure count from one scheduled run to the
     * next; being atomic, resets and increments made on different scheduler threads are not lost.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);

	/**
	 * Runs at second zero of every minute. After a failed first call, valid() is retried up to
	 * INSTANCE_VALID_RETRY_COUNT times in the same run. retryCount counts runs that end without
	 * success, and every successful run resets it.
	 */
	@Scheduled(cron = "0 */1 * * * ?")
	public void execute() {
        //第1次校验
        ResponseErrorEnums errorEnums = instanceLimitService.valid();
        if (ResponseErrorEnums.SUCCESS_OPTION.equals(errorEnums)) {
            retryCount.set(0);
            return;
        }
        //尝试3次
        for (int i = 0; i < Consts.INSTANCE_VALID_RETRY_COUNT; i++) {
            errorEnums = instanceLimitService.valid();
            // An ignore answer unregisters this job's schedule and returns without touching
            // retryCount, so later runs never reach the exit threshold.
            if (ResponseErrorEnums.INSTANCE_NUM_IGNORE.equals(errorEnums)) {
                stopJob();
                return;
            }
            if (ResponseErrorEnums.SUCCESS_OPTION.equals(errorEnums)) {
                retryCount.set(0);
                // Breaking out lets the final check below see SUCCESS_OPTION and skip the failure
                // count.
                break;
            }
        }
        //依旧提交失败则退出
        if (!ResponseErrorEnums.SUCCESS_OPTION.equals(errorEnums)) {
            // Example: nine earlier failed runs leave the counter at 9, this increment makes it
            // 10, and the check below exits.
            retryCount.incrementAndGet();
            // Ten failed runs without a successful run in between end the JVM, not just this job,
            // and the exit status is 0.
            if (retryCount.get() >= 10) {
                logger.error("强行终止服务：" + errorEnums.getMessage());
                System.exit(0);
            }
            return;
        }
    }

    /**
     * Unregisters this job only when the license file grants no instances (count zero or below);
     * if the license cannot be read, the error is logged and rethrown as a BaseException with
     * LICENSE_EXCEPTION's message, and the schedule stays in place.
     */
    public void stopJobByLicense() {
        LicenseData licenseData;
        try {
            licenseData = licenseService.validLicFile();
            if (licenseData.getInstanceCount() > 0) {
                return;
            }
        } catch (Exception e) {
            logger.error("验证授权码异常！", e);
            throw new BaseException(ResponseErrorEnums.LICENSE_EXCEPTION.getMessage(), e);
        }
        stopJob();
    }

    /**
     * 停用HeartbeatJob下的定时任务
     */
    private void stopJob() {
        logger.info("停用HeartbeatJob下的scheduled！");
        // Only tasks whose target object is a HeartbeatJob are passed to
        // postProcessBeforeDestruction, which cancels the scheduled tasks registered for that bean
        // and leaves every other bean's tasks running.
        Set<ScheduledTask> scheduledTasks = postProcessor.getScheduledTasks();
        for (ScheduledTask item : scheduledTasks) {
            Task task = item.getTask();
            ScheduledMethodRunnable runnable = (ScheduledMethodRunnable) task.getRunnable();
            Object taskObject = runnable.getTarget();
            if (taskObject instanceof HeartbeatJob) {
                postProcessor.postProcessBeforeDestruction(taskObject, "scheduledTasks");
            }
        }
    }
}
