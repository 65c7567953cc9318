/*
 * Provides a SCRAM-SHA-1 SASL mechanism for Smack under the standard mechanism name, using its own
 * HMAC. The HMAC delegates to Smack's MAC.hmacsha1 after substituting a one-byte key for an empty
 * one. Every instance shares that single static HMAC object.
 */
package com.vr.deer.socket;

import java.security.InvalidKeyException;

import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sasl.core.SCRAMSHA1Mechanism;
import org.jivesoftware.smack.sasl.core.ScramHmac;
import org.jivesoftware.smack.sasl.core.ScramMechanism;
import org.jivesoftware.smack.util.MAC;


public class CustomScramMechanism extends ScramMechanism {

    static final ScramHmac SHA_1_SCRAM_HMAC = new ScramHmac() {

        @Override
        public byte[] hmac(final byte[] key, final byte[] bytes) throws InvalidKeyException {
            // an empty key is replaced by a single zero byte
            byte k[] = key;
            if (key.length == 0)
                k = new byte[1];

            return MAC.hmacsha1(k, bytes);
        }

        @Override
        public String getHmacName() {
            return "SHA-1";
        }

    };

    /**
     * Taken from Smack's own SCRAMSHA1Mechanism so both advertise the same mechanism name.
     */
    public static final String NAME = new SCRAMSHA1Mechanism().getName();

    public CustomScramMechanism() {
        super(SHA_1_SCRAM_HMAC);
    }

    @Override
    protected SASLMechanism newInstance() {
        // Returns a new object rather than this, so per-authentication SCRAM state is not shared
        // between logins.
        return new CustomScramMechanism();
    }

    @Override
    public int getPriority() {
        return 110;
    }
}
