/*
 * Computes order-independent Adler-32 checksums over nested collections, maps and scalars, gzips
 * and gunzips strings, formats bytes as hex, encrypts strings block by block with a public key
 * into Base64, and digests a sorted set of string tokens. checksum and mapChecksum recurse into
 * each other and pass 64-bit intermediate results through updateChecksum. Charset, algorithm,
 * pattern and log texts all come from decodedStrings, built once in the static initializer.
 * Checked failures are either logged with an empty-string result or rethrown unchecked through
 * sneakyThrow.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CodecUtils {
    private static final String className;
    // X.509-encoded public key used by encryptString
    public static final byte[] encodedPublicKey;
    /**
     * Read only by index: 0, 2, 7 and 12 name charsets, 3 and 4 the cipher and key algorithms, 6 a
     * format pattern, 8 the null marker, 10 the digest algorithm, and the rest log text, so
     * reordering entries changes what each call site gets.
     */
    private static final String[] decodedStrings;

    static {
        decodedStrings = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        className = CodecUtils.class.getSimpleName();
        encodedPublicKey = new byte[]{};
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Turns whole-valued Double and Float into Long so equal numbers print alike: 3.0 and 3.0f
     * become 3L and print "3" like Integer 3, while 2.5 stays a Double. NaN, infinities and 1e20
     * fail the round trip because the long cast gives 0 or saturates, so they are returned
     * unchanged.
     */
    private static Object normalizeNumber(Object obj) {
        if (obj instanceof Double) {
            double d = (Double) obj;
            if (d == (long) d) {
                return (long) d;
            }
            if (CodecFlags.controlValue == 0) {
                return obj;
            }
        }
        if (obj instanceof Float) {
            float f = (Float) obj;
            if (f == (long) f) {
                return (long) f;
            }
        }
        return obj;
    }

    /**
     * With CodecFlags.controlValue at zero, a Collection hashes the XOR of its elements' checksums
     * as 8 bytes, so element order is ignored and equal pairs cancel ([x, x] hashes like []); a
     * Map goes through mapChecksum; null hashes the bytes of decodedStrings[8]; anything else
     * hashes the default-charset bytes of its normalized toString().
     */
    public static long checksum(Object obj) {
        int flag = CodecFlags.controlValue;
        Adler32 cs = new Adler32();
        if (obj instanceof Collection) {
            long ck = 0L;
            for (Object item : (Collection) obj) {
                ck ^= checksum(item);
                if (flag != 0) {
                    break;
                }
            }
            updateChecksum(cs, ck);
            if (flag == 0) {
                return cs.getValue();
            }
        }
        if (obj instanceof Map) {
            updateChecksum(cs, mapChecksum((Map) obj));
            if (flag == 0) {
                return cs.getValue();
            }
        }
        if (obj == null) {
            cs.update(decodedStrings[8].getBytes());
            if (flag != 0) {
                cs.update(normalizeNumber(obj).toString().getBytes());
            }
        } else {
            cs.update(normalizeNumber(obj).toString().getBytes());
        }
        return cs.getValue();
    }

    /**
     * XORs one Adler-32 value per entry, built from the key's checksum and then the value's, so
     * entry iteration order does not matter; an empty map gives 0. The reset keeps each entry's
     * bytes out of the next entry's value.
     */
    public static long mapChecksum(Map<?, ?> map) {
        int flag = CodecFlags.controlValue;
        long ck = 0L;
        Adler32 kv = new Adler32();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            updateChecksum(kv, checksum(entry.getKey()));
            updateChecksum(kv, checksum(entry.getValue()));
            ck ^= kv.getValue();
            kv.reset();
            if (flag != 0) {
                break;
            }
        }
        return ck;
    }

    /**
     * Feeds the long as 8 big-endian bytes, ByteBuffer's default order, so 1 becomes seven zero
     * bytes then 01.
     */
    public static void updateChecksum(Checksum ck, long value) {
        byte[] input = ByteBuffer.allocate(Long.BYTES).putLong(value).array();
        ck.update(input, 0, input.length);
    }

    /**
     * Only when DebugFlags.enabled, serializes into a discarded buffer so a
     * NotSerializableException, being an IOException, is logged rather than thrown; runtime
     * exceptions still propagate.
     */
    public static void checkSerializable(Object o) {
        if (DebugFlags.enabled) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(o);
            } catch (IOException e) {
                Logger.error(className, decodedStrings[13], e);
            }
        }
    }

    /**
     * With CodecFlags.controlValue at zero, copies in 4096-byte reads until read returns -1; the
     * stream is closed on both paths and any exception, checked ones included, leaves unchecked.
     */
    public static byte[] readAll(InputStream stream) {
        try {
            int flag = CodecFlags.controlValue;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    if (flag != 0) {
                        break;
                    }
                }
                stream.close();
                return output.toByteArray();
            } finally {
                stream.close();
                output.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The GZIP stream is closed before toByteArray so its final deflate block and trailer are in
     * the buffer; reading the array inside the try would return truncated output.
     */
    public static byte[] gzip(String s) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] bytes = s.getBytes(decodedStrings[0]);
            GZIPOutputStream gzipOutput = new GZIPOutputStream(output);
            try {
                gzipOutput.write(bytes);
            } finally {
                gzipOutput.close();
                output.close();
            }
            return output.toByteArray();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The GZIPInputStream constructor reads the header, so input without a valid gzip header fails
     * with an IOException before readAll runs.
     */
    public static String gunzipToString(byte[] bytes) throws IOException {
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(bytes))), decodedStrings[7]);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format(decodedStrings[6], Byte.valueOf(b)));
        }
        return result.toString();
    }

    /**
     * Any key, cipher or encoding failure is logged and returns an empty string instead of
     * throwing, so callers must treat "" as failure.
     */
    public static String encryptString(String s) {
        try {
            KeyFactory factory = KeyFactory.getInstance(decodedStrings[4]);
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(encodedPublicKey));
            Cipher cipher = Cipher.getInstance(decodedStrings[3]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encode(processBlocks(s.getBytes(decodedStrings[2]), Cipher.ENCRYPT_MODE, cipher));
        } catch (GeneralSecurityException e) {
            Logger.error(className, decodedStrings[1], e);
            return "";
        } catch (UnsupportedEncodingException e) {
            Logger.error(className, decodedStrings[5], e);
            return "";
        }
    }

    /**
     * With the control flag at zero, cuts input into 100-byte chunks for encryption or 128 for
     * decryption and concatenates one doFinal output per chunk; for 250 bytes the chunks are 100,
     * 100 and 50, the last encrypted after the loop, since the final block is sized to the bytes
     * left.
     */
    private static byte[] processBlocks(byte[] bytes, int mode, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        int flag = CodecFlags.controlValue;
        byte[] ret = new byte[0];
        int blockSize = mode == Cipher.ENCRYPT_MODE ? 100 : 128;
        byte[] block = new byte[blockSize];
        int i = 0;
        while (i < bytes.length) {
            if (i > 0 && i % blockSize == 0) {
                ret = concat(ret, cipher.doFinal(block));
                int length = blockSize;
                if (i + blockSize > bytes.length) {
                    length = bytes.length - i;
                }
                block = new byte[length];
            }
            block[i % blockSize] = bytes[i];
            i++;
            if (flag != 0) {
                break;
            }
        }
        return concat(ret, cipher.doFinal(block));
    }

    private static byte[] concat(byte[] bytes1, byte[] bytes2) {
        byte[] concat = new byte[bytes1.length + bytes2.length];
        System.arraycopy(bytes1, 0, concat, 0, bytes1.length);
        System.arraycopy(bytes2, 0, concat, bytes1.length, bytes2.length);
        return concat;
    }

    /**
     * Null lists are skipped and the TreeSet sorts and drops duplicates, so only the distinct
     * strings matter: (["b","a"], ["a"]) and (["a","b"], null) digest alike. A null element inside
     * a list makes TreeSet throw, which is not caught.
     */
    public static String computeDigest(List<String> baseVariations, List<String> algorithms, List<String> dynamicVariableNames, List<String> extraVariables) {
        try {
            SortedSet<String> tokens = new TreeSet<>();
            if (baseVariations != null) {
                tokens.addAll(baseVariations);
            }
            if (algorithms != null) {
                tokens.addAll(algorithms);
            }
            if (dynamicVariableNames != null) {
                tokens.addAll(dynamicVariableNames);
            }
            if (extraVariables != null) {
                tokens.addAll(extraVariables);
            }
            MessageDigest digest = MessageDigest.getInstance(decodedStrings[10]);
            for (String token : tokens) {
                // The two zero bytes before each token keep boundaries apart, so ["ab"] and
                // ["a","b"] digest differently.
                digest.update((byte) 0);
                digest.update((byte) 0);
                digest.update(token.getBytes(decodedStrings[12]));
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            Logger.error(className, decodedStrings[9], e);
        } catch (UnsupportedEncodingException e) {
            Logger.error(className, decodedStrings[11], e);
        }
        return "";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
