/*
 * Boots the Spring Boot application and registers the interfaces in each mapper package one level
 * below com.bradazo.tool as MyBatis mappers.
 */
package com.bradazo.tool;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@MapperScan("com.bradazo.tool.*.mapper")
@SpringBootApplication
public class GjmToolApplication {

    public static void main(String[] args) {
        SpringApplication.run(GjmToolApplication.class, args);
    }
}
