package com.dalderio.gatekeeper;

import java.util.Arrays;
import java.util.List;

/**
 * A Gatekeeper failure named by a message key, such as {@code invalidKey}, with its arguments.
 */
public class GatekeeperException extends RuntimeException {

    /**
     * @param key  message key
     * @param args message arguments
     */
    public GatekeeperException(String key, Object... args) {
        this(key, Arrays.asList(args));
    }

    /**
     * @param key  message key
     * @param args message arguments
     */
    public GatekeeperException(String key, List<?> args) {
        super(args.isEmpty() ? key : key + ": " + args.stream().map(String::valueOf).reduce((a, b) -> a + ", " + b).get());
    }
}
