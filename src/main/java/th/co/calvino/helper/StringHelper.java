/*
 * Turns a string into lowercase hexadecimal SHA-1 text of 40 characters, two per digest byte.
 */
package th.co.calvino.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHelper {

    /**
     * Lowercase hex SHA-1 digest of the UTF-8 bytes of input.
     */
    public static String SHA1(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x pads to two digits and formats the byte as unsigned, so -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // A platform without SHA-1 surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
