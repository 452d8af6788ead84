/*
 * Boots the Spring Boot application from main and then prints a startup banner to standard output.
 */
package com.example.baseserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class BaseServerApplication {

    public static void main(String[] args) {
        // run returns only after the context has started and its command-line runners have
        // finished, so the banner prints after seeding; a startup failure throws and skips it.
        SpringApplication.run(BaseServerApplication.class, args);
        System.out.println("==================================");
        System.out.println("🚀 Base Server 启动成功!");
        System.out.println("📱 API地址: http://localhost:8080/api");
        System.out.println("📖 API文档: http://localhost:8080/api/docs");
        System.out.println("==================================");
    }

}
