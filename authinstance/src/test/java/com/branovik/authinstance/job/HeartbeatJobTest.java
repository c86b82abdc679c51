/*
 * Drives HeartbeatJob.execute directly inside a Spring context without a web server. The instance
 * check is a Mockito bean whose answers each test picks. The private retryCount is read through
 * reflection. The tests cover the calls made per run, how runs change the count, and the
 * unregistering of the schedule when a retry answers IGNORE.
 */
package com.branovik.authinstance.job;

import static com.branovik.base.enums.ResponseErrorEnums.AUTH_DOWN;
import static com.branovik.base.enums.ResponseErrorEnums.INSTANCE_NUM_IGNORE;
import static com.branovik.base.enums.ResponseErrorEnums.SUCCESS_OPTION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.branovik.authinstance.service.InstanceLimitService;
import com.branovik.jna.service.LicenseService;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.mockito.Answers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
class HeartbeatJobTest {

    // Its instance count of 0 unregisters the schedule at start, so only the tests run the job.
    @MockBean(answer = Answers.RETURNS_MOCKS)
    LicenseService licenseService;
    @MockBean
    InstanceLimitService instanceLimitService;
    @Autowired
    HeartbeatJob heartbeatJob;
    @Autowired
    ScheduledAnnotationBeanPostProcessor postProcessor;

    /**
     * The field is looked up by name at run time, so renaming retryCount in HeartbeatJob breaks
     * this helper only when a test runs, not when it compiles.
     */
    private int failedRuns() {
        return ((AtomicInteger) ReflectionTestUtils.getField(heartbeatJob, "retryCount")).get();
    }

    @Test
    void failedRunRetriesThreeTimesAndCounts() {
        // The same job bean serves every test in this class, so its count carries over from
        // earlier tests and is compared against its start value. Ten failing runs without a
        // success in between would reach System.exit.
        int before = failedRuns();
        when(instanceLimitService.valid()).thenReturn(AUTH_DOWN);
        heartbeatJob.execute();
        // One first call plus INSTANCE_VALID_RETRY_COUNT retries: 1 + 3 = 4, since AUTH_DOWN never
        // stops the loop.
        verify(instanceLimitService, times(4)).valid();
        assertEquals(before + 1, failedRuns());
    }

    @Test
    void everySuccessfulRunResetsTheCount() {
        when(instanceLimitService.valid()).thenReturn(AUTH_DOWN);
        heartbeatJob.execute();
        // The first call fails and the first retry succeeds, which breaks the loop and resets the
        // count. The pair at 432 covers the other reset, the early return after a successful first
        // call.
        when(instanceLimitService.valid()).thenReturn(AUTH_DOWN, SUCCESS_OPTION);
        heartbeatJob.execute();
        assertEquals(0, failedRuns());

        when(instanceLimitService.valid()).thenReturn(AUTH_DOWN);
        heartbeatJob.execute();
        when(instanceLimitService.valid()).thenReturn(SUCCESS_OPTION);
        heartbeatJob.execute();
        assertEquals(0, failedRuns());
    }

    @Test
    void ignoreDuringRetriesUnregistersTheHeartbeat() {
        // Schedules the job again, as at start with an instance limit.
        postProcessor.postProcessAfterInitialization(heartbeatJob, "heartbeatJob");
        // Guards against the next assertion passing only because no task was registered in the
        // first place.
        assertFalse(postProcessor.getScheduledTasks().isEmpty());
        // Mockito repeats the last value, so the first call gives AUTH_DOWN and the first retry
        // gives INSTANCE_NUM_IGNORE, which calls stopJob.
        when(instanceLimitService.valid()).thenReturn(AUTH_DOWN, INSTANCE_NUM_IGNORE);
        heartbeatJob.execute();
        // An empty set also shows that the context has no scheduled bean other than the heartbeat.
        assertTrue(postProcessor.getScheduledTasks().isEmpty());
    }
}
