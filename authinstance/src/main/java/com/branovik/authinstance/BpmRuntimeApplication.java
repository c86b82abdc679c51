package com.branovik.authinstance;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * Starts the runtime: the program's classes and the licence bean, both under com.branovik.
 */
@SpringBootApplication(scanBasePackages = "com.branovik")
@EnableFeignClients(basePackages = "com.branovik.base.feign")
public class BpmRuntimeApplication {

    public static void main(String[] args) {
        SpringApplication.run(BpmRuntimeApplication.class, args);
    }
}
