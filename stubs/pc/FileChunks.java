/*
 * Stand-in for the PC program's file transfer (the PC program can't be had here): the chunk framing
 * both ends of a file transfer use, on a Wi-Fi listen port or on the USB file relay. A file goes as
 * chunks of [int32 length N][N bytes = 16-byte IV || AES/CTR(int64 offset, SHA-256 of the data, data)]
 * under the session key, at most 1024 data bytes a chunk; the whole file is named by the lower-case hex
 * SHA-256 in FileCheckCode.
 */
package pc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class FileChunks {
    /** A received file, or the code the receiver reports: 0 ok, 1 size or hash wrong, 99 offset wrong. */
    public static final class Received {
        public final int code;
        public final byte[] data;

        Received(int code, byte[] data) {
            this.code = code;
            this.data = data;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private FileChunks() {
    }

    /** Writes the file as chunks of at most 1024 data bytes. */
    public static void send(OutputStream out, byte[] data, byte[] key) throws IOException {
        DataOutputStream output = new DataOutputStream(out);
        for (int offset = 0; offset < data.length; offset += 1024) {
            byte[] part = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 1024));
            ByteBuffer plain = ByteBuffer.allocate(8 + 32 + part.length);
            plain.putLong(offset).put(sha256(part)).put(part);
            byte[] cipher = crypt(Cipher.ENCRYPT_MODE, plain.array(), key);
            output.writeInt(cipher.length);
            output.write(cipher);
        }
        output.flush();
    }

    /** Reads chunks until size bytes have come, checking each offset and hash, then the whole hash. */
    public static Received receive(InputStream in, long size, String checkCode, byte[] key) throws IOException {
        DataInputStream input = new DataInputStream(in);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        while (file.size() < size) {
            int length = input.readInt();
            if (length <= 0 || length > 4096) {
                return new Received(1, null);
            }
            byte[] cipher = new byte[length];
            input.readFully(cipher);
            ByteBuffer plain = ByteBuffer.wrap(crypt(Cipher.DECRYPT_MODE, cipher, key));
            long offset = plain.getLong();
            byte[] hash = new byte[32];
            plain.get(hash);
            byte[] part = new byte[plain.remaining()];
            plain.get(part);
            if (offset != file.size()) {
                return new Received(99, null);
            }
            if (!MessageDigest.isEqual(hash, sha256(part))) {
                return new Received(1, null);
            }
            file.write(part);
        }
        byte[] data = file.toByteArray();
        if (data.length != size || (checkCode != null && !checkCode.equals(sha256Hex(data)))) {
            return new Received(1, null);
        }
        return new Received(0, data);
    }

    /** AES/CTR under the 16-byte session key; the output (or input) starts with the 16-byte IV. */
    public static byte[] crypt(int mode, byte[] data, byte[] key) throws IOException {
        try {
            byte[] iv = new byte[16];
            byte[] body = data;
            if (mode == Cipher.ENCRYPT_MODE) {
                RANDOM.nextBytes(iv);
            } else {
                if (data.length < 16) {
                    throw new IOException("cipher text too short");
                }
                iv = Arrays.copyOf(data, 16);
                body = Arrays.copyOfRange(data, 16, data.length);
            }
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] out = cipher.doFinal(body);
            if (mode != Cipher.ENCRYPT_MODE) {
                return out;
            }
            byte[] result = Arrays.copyOf(iv, 16 + out.length);
            System.arraycopy(out, 0, result, 16, out.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha256Hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
