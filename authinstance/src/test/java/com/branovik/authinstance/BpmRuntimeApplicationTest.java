/*
 * Boots the whole application with a Mockito licence service and checks how start reacts to the
 * licence. A licence that cannot be validated aborts the start. Otherwise the instance count
 * decides whether any scheduled task is left once start has finished. Each start uses its own
 * context, which is closed again.
 */
package com.branovik.authinstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.branovik.base.enums.ResponseErrorEnums;
import com.branovik.base.exception.BaseException;
import com.branovik.jna.entity.LicenseData;
import com.branovik.jna.service.LicenseService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;

/**
 * Starts the program with the test's own licence mock in place of the licence bean.
 */
class BpmRuntimeApplicationTest {

    private static ConfigurableApplicationContext start(LicenseService licence) {
        // The initializer runs before the context is refreshed, so the mock is already registered
        // under the name licenseService when the beans that inject it are created.
        ApplicationContextInitializer<GenericApplicationContext> withLicence =
                context -> context.registerBean("licenseService", LicenseService.class, () -> licence);
        // server.port=0 lets the embedded server take any free port, so the two starts in one test
        // do not clash over a fixed port.
        return new SpringApplicationBuilder(BpmRuntimeApplication.class).initializers(withLicence).run("--server.port=0");
    }

    /**
     * Returns whether the post-processor still holds any scheduled task, not only the heartbeat,
     * once a start with the given instance count has finished. The try-with-resources closes the
     * context before the next start.
     */
    private static boolean heartbeatScheduledAfterStart(int instanceCount) throws Exception {
        LicenseData licenseData = mock(LicenseData.class);
        when(licenseData.getInstanceCount()).thenReturn(instanceCount);
        LicenseService licence = mock(LicenseService.class);
        when(licence.validLicFile()).thenReturn(licenseData);
        try (ConfigurableApplicationContext context = start(licence)) {
            return !context.getBean(ScheduledAnnotationBeanPostProcessor.class).getScheduledTasks().isEmpty();
        }
    }

    @Test
    void refusedLicenceStopsTheStart() throws Exception {
        LicenseService licence = mock(LicenseService.class);
        when(licence.validLicFile()).thenThrow(new IllegalStateException("refused"));
        // The BaseException that HeartbeatJob.stopJobByLicense throws when validLicFile fails
        // reaches the caller as the cause of an IllegalStateException, carrying the
        // LICENSE_EXCEPTION message.
        Exception e = assertThrows(IllegalStateException.class, () -> start(licence));
        assertInstanceOf(BaseException.class, e.getCause());
        assertEquals(ResponseErrorEnums.LICENSE_EXCEPTION.getMessage(), e.getCause().getMessage());
    }

    @Test
    void heartbeatStaysOnlyWhenTheLicenceSetsAnInstanceLimit() throws Exception {
        // 0 and 1 straddle the check in stopJobByLicense: a count of 0 falls through to stopJob,
        // and 1 is the smallest count that returns early and keeps the schedule.
        assertFalse(heartbeatScheduledAfterStart(0));
        assertTrue(heartbeatScheduledAfterStart(1));
    }
}
