package app.net.protocol;

import app.log.AppLog;
import app.util.IoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议数据包，采用JSON格式。
 */

public class JsonMessage extends Packet {
    public static final String TAG = "b";

    public int magic;
    public int version;
    public int length;
    public JSONObject body;
    /**
     * Rejects any header whose magic is not 3055 or whose length is outside 1..4096, so a corrupt
     * header cannot make the reader allocate a huge buffer.
     */
    public static void validateHeader(JsonMessage msg) throws IOException{
        if (msg.magic != 3055) {
            throw new IOException("read header failed: invalid magic");
        }
        if (msg.length <= 0 || msg.length > 4096) {
            throw new IOException("read header failed: invalid data length");
        }
    }
    /**
     * Reads a 20-byte header of five ints (magic, version, sequence, length, command), checks it,
     * then reads exactly length bytes of UTF-8 JSON. The sequence and command are read only to
     * keep the stream aligned and are then dropped.
     */
    public static JsonMessage readMessage(DataInputStream input) throws IOException {
        JsonMessage msg = new JsonMessage();

        msg.magic = input.readInt();
        msg.version = input.readInt();
        int sequence= input.readInt();
        msg.length = input.readInt();
        int cmd= input.readInt();
        JsonMessage.validateHeader(msg);
        byte[] bytes = new byte[msg.length];
        IoUtils.readFully(input, bytes, msg.length);
        try {
            msg.body = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("json exception: invalid body");
        }

        return msg;
    }

    public String getOperType() {
        return this.body.optString("OperType");
    }

    /**
     * Builds a body whose "OperType" is operType, plus one field per map entry. A null map gives a
     * body holding only OperType.
     */
    public static <T> JSONObject createBody(String operType, Map<String, T> items) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OperType", operType);
            if (items == null) {
                return jsonObject;
            }
            for (Map.Entry<String, T> entry : items.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            AppLog.error(TAG, "createHeartbeatBody failed !");
        }
        return jsonObject;
    }

    /**
     * Writes the same 20-byte header that readMessage expects, with version 13 and command 0. The
     * caller must keep data at 4096 bytes or less, or the peer's header check will reject it.
     */
    public static void writeMessage(DataOutputStream output, byte[] data, int sequence) throws IOException {
        output.writeInt(3055);
        output.writeInt(13);
        output.writeInt(sequence);
        output.writeInt(data.length);
        output.writeInt(0);
        output.write(data);
        output.flush();
    }
}
