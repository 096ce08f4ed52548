package com.dalderio.gatekeeper;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the Gatekeeper service.
 */
@SpringBootApplication
public class GatekeeperApplication {

    /**
     * @param args Spring Boot arguments, such as --contextDir=DIR
     */
    public static void main(String[] args) {
        SpringApplication.run(GatekeeperApplication.class, args);
    }
}
