package beldetia.jchem.base.persist;

import java.nio.charset.StandardCharsets;

/**
 * Text to bytes and back, in UTF-8, for values stored in binary columns.
 */
public class ByteArrayConverterUtil {

    public static byte[] convertToByteArray(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String convertToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
