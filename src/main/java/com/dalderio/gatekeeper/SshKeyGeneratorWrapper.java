/*
 * Generates an SSH key pair through SshKeyGenerator. It tries the native generator first, with
 * System.err silenced, and falls back to the Java generator. After the first native failure the
 * fallback stays in use for later calls in the process. The result map is unpacked into
 * SshKeyParts.
 */
package com.dalderio.gatekeeper;

import com.dalderio.crypto.SshKeyGenerator;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SshKeyGeneratorWrapper {
    private static final Logger LOG = LoggerFactory.getLogger(SshKeyGeneratorWrapper.class);

    /**
     * Process-wide switch, set to false after a native failure and never set back to true.
     */
    private static boolean useNative = true;

    static class SshKeyParts {
        public final String type;
        public final String fingerprint;
        public final String privateKey;
        public final String publicKey;

        /**
         * A key missing from the map leaves its field null.
         */
        private SshKeyParts(Map<String, String> parts) {
            type = parts.get("type");
            fingerprint = parts.get("fingerprint");
            privateKey = parts.get("private");
            publicKey = parts.get("public");
        }
    }

    private SshKeyGeneratorWrapper() {}

    static SshKeyParts generate() {
        if (!useNative) {
            return new SshKeyParts(SshKeyGenerator.generateJava());
        }
        try {
            //we need to suppress JNI errors on the console as we will have a fallback
            PrintStream err = System.err;
            Map<String, String> parts;
            // System.err is replaced for every thread while the native call runs; the finally
            // block restores it even when the call throws.
            try {
                System.setErr(new PrintStream(new OutputStream() {
                    @Override
	                public void write(int b) { }
                    @Override
	                public void write(byte[] arr) { }
                }));
                parts = SshKeyGenerator.generate();
            } finally {
                System.setErr(err);
            }
            return new SshKeyParts(parts);
        } catch (Throwable t) {
            LOG.info("Using Java SSH Key generation");
            useNative = false;
            return generate();
        }
    }
}
