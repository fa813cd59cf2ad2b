/*
 * Keeps per-session player control state (player state, current command id, context and
 * RtspSession listener) and the JSON helpers used when exchanging commands and capabilities. stop
 * moves the state to STOPPED and clears the command id, after which isCurrentCmd is false for
 * every id because 0 means no current command. handleCustomNegotiationParams feeds the sink's
 * capability string through parseCapabilities and re-serialises the integer entries it kept.
 * handleCmdExecResult decides from a result's code and keys whether a command result counts as
 * handled.
 */
package app.player.control;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.log2.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rtcp.sync.RtspSession;

public class PlayerControlServer {

	public enum MediaType {
		AUDIO(1),
		VIDEO(2);

		private MediaType(int id) { }
	}

	private static final String TAG = "TorriNia-PlayerControlServer";

	public final Object lock = new Object();

	public Context context = null;

	public MediaType mediaType = null;

	public RtspSession listener = null;

	public int currentCmdId = 0;

	public static Logger logger = Logger.getInstance();

	public PlayerState state = PlayerState.DEFAULT;

	public PlayerControlServer(Context context, RtspSession listener) {
		// Null arguments are only logged; the object is still built and stores them.
		if ((context == null) || (listener == null)) {
			Log.e(TAG, logger.format("PlayerControlServer context or rtspContrl or listener is null"));
		}

		this.context = context;
		this.listener = listener;
	}

	public boolean stop() {
		Log.i(TAG, logger.format("stop in"));

		// Repeated calls are harmless, and the method returns true in every case.
		if (this.state != PlayerState.STOPPED) {
			this.state = PlayerState.STOPPED;
		}

		// 0 is the "no current command" value that isCurrentCmd checks.
		this.currentCmdId = 0;

		Log.i(TAG, logger.format("stop out"));
		return true;
	}

	public enum PlayerState {
		DEFAULT, STOPPED, PLAYING;

	}

	public final boolean isCurrentCmd(int cmdId) {
		// Example: with currentCmdId 7 only isCurrentCmd(7) is true; with currentCmdId 0 even
		// isCurrentCmd(0) is false.
		return ((this.currentCmdId != 0) && (cmdId == this.currentCmdId));
	}

	public final JSONObject buildCmdTimeJson() {
		JSONObject result = new JSONObject();

		// Milliseconds since boot, not wall-clock time, so the value is only comparable with other
		// readings from the same boot.
		long curTime = SystemClock.uptimeMillis();
		try {
			result.put("CONTROLER_ACTION_CREATE_TIME", curTime);
		} catch (JSONException e) {
			Log.e(TAG, logger.format("getJsonObject failed throw JSONException"));
		}
		return result;
	}

	public final JSONArray convertMediaUrls(JSONArray urls) {

		JSONArray arrays = new JSONArray();
		// Elements that are not JSON objects are skipped; objects without MEDIA_URL are still
		// added, and the output holds the same object instances as the input.
		for (int i = 0; i < urls.length(); i++) {
			JSONObject originJson = null;
			try {
				originJson = urls.getJSONObject(i);
			} catch (JSONException e1) {
				logger.debug(TAG, "convertMediaUrl encounter JSONException");
				continue ;	// next
			}

			try {
				String url = originJson.getString("MEDIA_URL");
				originJson.putOpt("MEDIA_URL", url);
			} catch (JSONException e) {
				logger.debug(TAG, "convertMediaUrl url not found");
			}
			arrays.put(originJson);
		}

		return arrays;
	}

	public final void parseCapabilities(String data, HashMap<String, Integer> result) {
		Log.i(TAG, logger.format("transferJsonStringToHashMap in, capability: " + data));

		JSONObject jsonObject = null;
		try {
			// Invalid JSON leaves the caller's map unchanged.
			jsonObject = new JSONObject(data);
		} catch (JSONException e) {
			Log.e(TAG, logger.format("new json object failed"));
			return;
		}

		Iterator<?> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				// Entries go into the caller's map; a value getInt cannot coerce to an int is
				// logged and skipped without stopping the other keys.
				result.put(key, Integer.valueOf(jsonObject.getInt(key)));
			} catch (JSONException e) {
				Log.e(TAG, logger.format("transferJsonStringToHashMap throw JSONException, key: " + key));
			}
		}
	}

	/**
	 * Takes the sink's player-controller capability JSON and returns the capabilities kept, as
	 * JSON; null when the sink sent none.
	 */
	public String handleCustomNegotiationParams(String capability) {
		Log.i(TAG, logger.format("handleCustomNegotiationParams in, capability: " + capability));
		// Null or empty input gives null, while input that is not valid JSON still gives "{}".
		if (capability == null || capability.isEmpty()) {
			return null;
		}
		HashMap<String, Integer> capabilities = new HashMap<String, Integer>();
		parseCapabilities(capability, capabilities);
		// Example: {"a":1,"b":"x"} comes back as {"a":1}.
		return new JSONObject(capabilities).toString();
	}

	public final boolean handleCmdExecResult(JSONObject cmdExcResult) {

		Log.i(TAG, logger.format("processCmdExecResult in: " + cmdExcResult.toString()));

		int errCode=0;
		// A missing or non-integer result code makes the result unhandled.
		try {errCode = cmdExcResult.getInt("RESPONSE_PARAMETER_RESULT_CODE");
		} catch (JSONException e) {
			Log.e(TAG, logger.format("processCmdExecResult throw JSONException, key:" + "RESPONSE_PARAMETER_RESULT_CODE"));
			return false;
		}

		boolean handled = false;
		// These codes count as handled at once, without the key checks below.
		switch (errCode) {
			case 1000:
			case 1001:
			case 203:
			case 204:
			case 205:
			case 206:
				Log.i(TAG, logger.format("processingCmdExecResultInternal in: " + cmdExcResult.toString()));
				handled = true;
				break;
			default:
				// Log every known key of the result; an unknown key or a bad value fails
				String key = null;
				// Example: code 500 with only RESPONSE_ACTION_TYPE and
				// RESPONSE_PARAMETER_RESULT_CODE returns true; adding any other key returns false.
				for (Iterator<?> iterator = cmdExcResult.keys(); iterator.hasNext();) {
					try {
						key = (String) iterator.next();
						switch (key) {
							case "RESPONSE_ACTION_TYPE":
								String resActionType = cmdExcResult.getString("RESPONSE_ACTION_TYPE");
								logger.debug(TAG, "processCmdExecResult resActionType: " + resActionType);
								break;
							case "RESPONSE_PARAMETER_CMD_TIMESTAMP":
								long cmdId = cmdExcResult.getLong("RESPONSE_PARAMETER_CMD_TIMESTAMP");
								logger.debug(TAG, "processCmdExecResult cmdId: " + cmdId);
								break;
							case "RESPONSE_PARAMETER_RESULT_CODE":
								// Read again only for logging; the outer switch has already chosen
								// this branch.
								errCode = cmdExcResult.getInt("RESPONSE_PARAMETER_RESULT_CODE");
								logger.debug(TAG, "processCmdExecResult errorCode: " + errCode);
								break;
							case "CONTROLER_ACTION_CREATE_TIME":
								long responseCmdTime = cmdExcResult.getLong("CONTROLER_ACTION_CREATE_TIME");
								logger.debug(TAG, "processCmdExecResult responseCmdTime: " + responseCmdTime);
								break;
							case "RESPONSE_PARAMETER_ERROR_DESC":
								String errDesc = cmdExcResult.getString("RESPONSE_PARAMETER_ERROR_DESC");
								logger.debug(TAG, "processCmdExecResult errorDesc: " + errDesc);
								break;
							default:
								Log.e(TAG, logger.format("processCmdExecResult unsupport key: " + key));
								return handled ;
						}
					} catch (JSONException e) {
						Log.e(TAG, logger.format("processCmdExecResult throw JSONException, key:" + key));
						return handled;
					}
				}
				// Reached only when every key is known and its value could be read.
				handled = true;
		}
		return handled;
	}
}
