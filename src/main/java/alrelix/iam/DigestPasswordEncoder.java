/*
 * Password encoder that hashes a raw password with DigestManager using the configured algorithm
 * name, and checks a login by hashing the attempt the same way and comparing it with the stored
 * value.
 */
package alrelix.iam;

import alrelix.security.crypto.DigestManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.security.crypto.password.PasswordEncoder;

public class DigestPasswordEncoder implements PasswordEncoder {

    private String algorithm;
    
    public DigestPasswordEncoder(String algorithm) {
        super();
        this.algorithm = algorithm;
    }

    public String encode(CharSequence rawPassword) {
        return DigestManager.digest(rawPassword.toString(), this.algorithm);
    }

    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        String encodedUserPassword = DigestManager.digest(rawPassword.toString(), this.algorithm);
        // A null stored value never matches, though the attempt is still hashed first.
        if (encodedPassword == null) {
            return false;
        }
        // Both strings are compared as UTF-8 bytes, so a match needs the stored text to equal
        // DigestManager's output exactly, including case.
        return MessageDigest.isEqual(encodedUserPassword.getBytes(StandardCharsets.UTF_8),
                encodedPassword.getBytes(StandardCharsets.UTF_8));
    }

}
