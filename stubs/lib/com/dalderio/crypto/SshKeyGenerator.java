// Replacement of the maker's library (stubs/lib): not the maker's code, written from its callers.
package com.dalderio.crypto;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * SSH key pair generation.
 */
public final class SshKeyGenerator {

    private SshKeyGenerator() {
    }

    /**
     * Native generation; no native library is shipped here.
     *
     * @return never
     */
    public static Map<String, String> generate() {
        throw new UnsatisfiedLinkError("No native SSH key generator in this build");
    }

    /**
     * Make an RSA key pair with JSch.
     *
     * @return type, fingerprint, private (PEM text) and public (OpenSSH line)
     */
    public static Map<String, String> generateJava() {
        try {
            KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
            ByteArrayOutputStream prv = new ByteArrayOutputStream();
            ByteArrayOutputStream pub = new ByteArrayOutputStream();
            pair.writePrivateKey(prv);
            pair.writePublicKey(pub, "gatekeeper");
            Map<String, String> parts = new HashMap<>();
            parts.put("type", "ssh-rsa");
            parts.put("fingerprint", pair.getFingerPrint());
            parts.put("private", prv.toString(StandardCharsets.UTF_8));
            parts.put("public", pub.toString(StandardCharsets.UTF_8).trim());
            pair.dispose();
            return parts;
        } catch (JSchException e) {
            throw new IllegalStateException("Could not generate an SSH key pair", e);
        }
    }
}
