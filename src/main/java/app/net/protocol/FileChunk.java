/*
 * Decoded fields of one file transfer chunk: ciphertext length, offset, hash and data.
 */
package app.net.protocol;

public class FileChunk extends Packet {
    public static final String TAG = "a";

    public int cipherLength;

    public long offset;

    public byte[] sha256;

    public byte [] data;
}
