package com.torrinia.cast.sdk.api;

import app.player.control.PlayerControlServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A play request for the sink's player: the media type, the request head and the list of media
 * items.
 */
public class CastRequest {
    public PlayerControlServer.MediaType mediaType;

    /**
     * Request-level fields, kept apart from the per-item list in body.
     */
    public JSONObject head;

    public JSONArray body;
}
