/*
 * Tests InstanceLimitServiceImpl.valid end to end. The application runs on a random port, and the
 * real Feign client posts to a JDK HttpServer on loopback. Each test chooses that server's reply
 * through the static answer, and the request the service sent is kept in received. Replies are
 * signed with InstanceLimitTokenUtil, so the cases cover the licence shortcut, each result flag,
 * each kind of broken reply and the callback address that is sent.
 */
package com.branovik.authinstance.service.impl;

import static com.branovik.base.enums.ResponseErrorEnums.AUTH_DOWN;
import static com.branovik.base.enums.ResponseErrorEnums.AUTH_TOKEN_ERROR;
import static com.branovik.base.enums.ResponseErrorEnums.AUTH_TOKEN_EXPIRE;
import static com.branovik.base.enums.ResponseErrorEnums.AUTH_VISIT_ERROR;
import static com.branovik.base.enums.ResponseErrorEnums.INSTANCE_NUM_IGNORE;
import static com.branovik.base.enums.ResponseErrorEnums.INSTANCE_NUM_OVER;
import static com.branovik.base.enums.ResponseErrorEnums.LICENSE_EXCEPTION;
import static com.branovik.base.enums.ResponseErrorEnums.SUCCESS_OPTION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.branovik.authinstance.service.InstanceLimitService;
import com.branovik.authinstance.util.InstanceLimitTokenUtil;
import com.branovik.base.enums.ResponseErrorEnums;
import com.branovik.base.util.JsonUtil;
import com.branovik.base.vo.InstanceLimitValidVo;
import com.branovik.jna.entity.LicenseData;
import com.branovik.jna.service.LicenseService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.mockito.Answers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * Each check goes through the real Feign client to an auth server that the test serves on
 * localhost, answering with tokens that only this process can make.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class InstanceLimitServiceImplTest {

    /**
     * Unlike java.util.function.Function, reply may throw checked exceptions, which the handler
     * turns into status 500.
     */
    interface Answer {
        InstanceLimitValidVo reply(InstanceLimitValidVo request) throws Exception;
    }

    // A null reply is an empty body; an Answer that throws gives status 500.
    static volatile Answer answer;
    /**
     * Both fields are written on the server's handler thread and read on the test thread, hence
     * volatile. check resets received, so null means the last call never reached the server.
     */
    static volatile InstanceLimitValidVo received;

    // Its instance count of 0 unregisters the heartbeat at start, so only the tests ask the server.
    @MockBean(answer = Answers.RETURNS_MOCKS)
    LicenseService licenseService;
    @Autowired
    InstanceLimitService instanceLimitService;
    @LocalServerPort
    int port;

    /**
     * The registry is filled before the context starts, so the server runs first and Feign's url
     * placeholder auth.server.url resolves to its port.
     */
    @DynamicPropertySource
    static void authServer(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the system choose a free port, which getAddress reports after binding.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Reading the request lets a reply echo its randomId and lets tests inspect its
                // urlCallback.
                received = JsonUtil.toBean(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), InstanceLimitValidVo.class);
                InstanceLimitValidVo reply = answer.reply(received);
                byte[] body = reply == null ? new byte[0] : JsonUtil.toJson(reply).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // Length -1 tells HttpServer there is no body, because 0 would mean a chunked body
                // of any length. Feign then yields null, which valid() reports as
                // AUTH_VISIT_ERROR.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // Feign throws on a non-2xx status, so valid() reports this case as AUTH_DOWN. A
                // test that has not yet set answer also lands here.
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        registry.add("auth.server.url", () -> "http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Builds a reply whose plain result and token result can differ, with both randomIds echoing
     * the request. For example, signed("agree", "deny", later()) gives a plain agree over a token
     * saying deny, which valid() rejects as AUTH_TOKEN_ERROR.
     */
    private static Answer signed(String result, String tokenResult, LocalDateTime expire) {
        return request -> {
            InstanceLimitValidVo signed = new InstanceLimitValidVo();
            signed.setRandomId(request.getRandomId());
            signed.setResult(tokenResult);
            signed.setExpire(expire);
            InstanceLimitValidVo reply = new InstanceLimitValidVo();
            reply.setRandomId(request.getRandomId());
            reply.setResult(result);
            reply.setToken(InstanceLimitTokenUtil.parseToken(signed));
            return reply;
        };
    }

    /**
     * Five minutes ahead keeps the token unexpired for the whole call.
     */
    private static LocalDateTime later() {
        return LocalDateTime.now().plusMinutes(5);
    }

    private ResponseErrorEnums check(Answer serverAnswer) {
        answer = serverAnswer;
        received = null;
        return instanceLimitService.valid();
    }

    /**
     * doReturn is used because validLicFile may already be stubbed to throw, as at 573, and
     * when(...) would call that stub and throw.
     */
    private static void licence(LicenseService licenseService, int instanceCount) throws Exception {
        LicenseData licenseData = mock(LicenseData.class);
        when(licenseData.getInstanceCount()).thenReturn(instanceCount);
        doReturn(licenseData).when(licenseService).validLicFile();
    }

    /**
     * A limit of 1 makes every check reach the server unless a test changes the licence.
     */
    @BeforeEach
    void licenceWithLimit() throws Exception {
        licence(licenseService, 1);
    }

    @Test
    void licenceIsCheckedBeforeTheServerIsAsked() throws Exception {
        when(licenseService.validLicFile()).thenThrow(new IllegalStateException("refused"));
        assertEquals(LICENSE_EXCEPTION, check(signed("agree", "agree", later())));
        // With a count of 0, SUCCESS_OPTION comes back although the server would deny. assertNull
        // proves only that this second call sent nothing, because check clears received each time.
        licence(licenseService, 0);
        assertEquals(SUCCESS_OPTION, check(signed("deny", "deny", later())));
        assertNull(received);
    }

    @Test
    void signedAnswersGiveTheirResults() {
        assertEquals(SUCCESS_OPTION, check(signed("agree", "agree", later())));
        assertEquals(INSTANCE_NUM_OVER, check(signed("deny", "deny", later())));
        assertEquals(INSTANCE_NUM_IGNORE, check(signed("ignore", "ignore", later())));
    }

    @Test
    void faultyAnswersAreRejected() {
        // A null reply is an empty body, so Feign gives null.
        assertEquals(AUTH_VISIT_ERROR, check(request -> null));
        assertEquals(AUTH_DOWN, check(request -> {
            throw new IllegalStateException("down");
        }));
        assertEquals(AUTH_TOKEN_ERROR, check(signed("agree", "deny", later())));
        // The token field is replaced by text that parseEntity cannot read. The exception it
        // throws is caught and mapped to AUTH_TOKEN_ERROR.
        assertEquals(AUTH_TOKEN_ERROR, check(request -> {
            InstanceLimitValidVo reply = signed("agree", "agree", later()).reply(request);
            reply.setToken("bm90IGEgdG9rZW4=");
            return reply;
        }));
        // An expiry one minute past, and at 600 no expiry at all, both give AUTH_TOKEN_EXPIRE.
        assertEquals(AUTH_TOKEN_EXPIRE, check(signed("agree", "agree", LocalDateTime.now().minusMinutes(1))));
        assertEquals(AUTH_TOKEN_EXPIRE, check(signed("agree", "agree", null)));
    }

    @Test
    void callbackUrlIsThisHostAndServerPort() throws Exception {
        check(signed("agree", "agree", later()));
        // Without auth.callback.url, getUri joins the local IPv4 address with local.server.port,
        // which here is the random port the test context injected.
        assertEquals("http://" + Inet4Address.getLocalHost().getHostAddress() + ":" + port, received.getUrlCallback());
    }

    /**
     * The extra property gives this class its own application context, so it autowires that
     * context's licence mock and service instead of using the outer fields.
     */
    @Nested
    @TestPropertySource(properties = "auth.callback.url=http://callback.test:8086")
    class WithCallbackUrl {

        @Autowired
        LicenseService configuredLicence;
        @Autowired
        InstanceLimitService configuredService;

        @Test
        void configuredCallbackUrlIsSent() throws Exception {
            // Stubbed here so that this context's mock has a positive limit and the server is
            // asked.
            licence(configuredLicence, 1);
            answer = signed("agree", "agree", later());
            assertEquals(SUCCESS_OPTION, configuredService.valid());
            // The configured value is sent exactly as written, port included.
            assertEquals("http://callback.test:8086", received.getUrlCallback());
        }
    }
}
