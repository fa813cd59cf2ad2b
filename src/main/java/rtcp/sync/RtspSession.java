/*
 * Runs this side's half of an RTSP capability negotiation with a sink and forwards the sink's
 * later control requests to the owning TorriNiaSession. onPeerConnected sends an algorithm-id
 * request. Each response to this side's requests is then routed by negotiationState: ALGORITHM_ID
 * sends M1, the sink's OPTIONS triggers the M3 GET_PARAMETER, and the M3 response is parsed into
 * localParams. That parsing goes through processModuleCustomParams, which sends M4; an M4 success
 * sends SETUP and moves to M5, and the M5 response returns to INITIAL. remoteParams supplies the
 * capabilities and limits offered here, localParams collects the negotiated result, and cseq is
 * shared by every outgoing request.
 */
package rtcp.sync;

import android.text.TextUtils;
import android.util.Log;

import torrinia.session.ChannelHandler;
import torrinia.session.TorriNiaSession;
import torrinia.session.TorriNiaSession.RtspErrorHandler;
import app.network.RtspErrorListener;
import app.rtsp.RtspHelper;
import app.rtsp.RtspNetManager;
import app.rtsp.RtspObserver;
import app.rtsp.RtspParser;
import app.rtsp.StreamParams;
import app.log2.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Receives RtspObserver callbacks; the RtspNetManager built in the constructor is handed this
 * instance, and every request this class sends goes out through that manager.
 */
public class RtspSession implements RtspObserver {
    private static final String TAG = "TorriNia-RTSP-Ctl";

    /**
     * Codec value written into localParams before the sink's codecs are read, so it remains when
     * the sink sends no positive codec value.
     */
    private static final int VALID_COMPRESSION_TYPE_MIN = 1;

    /**
     * Values of negotiationState; each names the response that onResponse expects next, and
     * onResponse's switch is keyed on them.
     */
    private static final int STATE_INITIAL = 0;
    private static final int STATE_M1 = 1;
    private static final int STATE_M3 = 3;
    private static final int STATE_M4 = 4;
    private static final int STATE_M5 = 5;

    private static final int STATE_TRIGGER_START_VIDEO = 10;
    /**
     * Set by onPeerConnected, so the first response from the sink is handled as the algorithm-id
     * step.
     */
    private static final int STATE_ALGORITHM_ID = 11;

    /**
     * connectionState goes to DISCONNECTED in onPeerGone and back to INITIAL in stopEngine.
     */
    private static final int CONNECTION_STATE_INITIAL = 0;
    private static final int CONNECTION_STATE_DISCONNECTED = 2;

    /**
     * Passed into the M4 SET_PARAMETER request built by sendSetParameter.
     */
    public String rtspUrl;
    /**
     * CSeq header of the most recent SETUP request received from the sink.
     */
    public int cseqBase;
    public int vtpPort;
    /**
     * Filled with negotiated values during the M3 response and passed to the session with SETUP
     * and PLAY messages; the constructor leaves it null, so it must be assigned before negotiation
     * starts.
     */
    public StreamParams localParams;
    /**
     * Capabilities offered by this side (codecs, feature set, UIBC lists, maxSideLength,
     * algorithmId); the constructor leaves it null, and onPeerConnected reads it at once.
     */
    public StreamParams remoteParams;
    /**
     * A response whose CSeq equals this value skips the state machine in onResponse and is only
     * checked for status 200.
     */
    public int sessionVersion = 0;
    public Logger logger = Logger.getInstance();
    /**
     * Cast to RtspErrorHandler in onRequest, onPeerGone, onResponse and processModuleCustomParams,
     * so any other implementation fails with a ClassCastException there.
     */
    public RtspErrorListener sessionListener;
    public ChannelHandler messageSink;
    public RtspNetManager netManager;
    /**
     * Holds one of the STATE_* constants and selects the branch onResponse takes for the next
     * response.
     */
    public int negotiationState;
    public int connectionState;
    /**
     * Incremented just before each request is built, so the first request this instance sends
     * carries CSeq 1.
     */
    public int cseq;
    /**
     * The port of the RTSP server the sink connects to.
     */
    public int rtspServerPort;

    /**
     * Only the listener, sink, net manager and counters are set here; localParams, remoteParams
     * and rtspUrl stay unset until the caller assigns them.
     */
    public RtspSession(RtspErrorListener paramErrorListener, ChannelHandler paramChannelHandler) {
        sessionListener = paramErrorListener;
        messageSink = paramChannelHandler;
        netManager = new RtspNetManager(this);
        negotiationState = STATE_INITIAL;
        connectionState = CONNECTION_STATE_INITIAL;
        cseq = 0;
    }

    /**
     * The sink connected: tell it the cipher first (state ALGORITHM_ID), in plain text.
     */
    @Override
    public void onPeerConnected() {
        Log.i(TAG, logger.format("On peer connected"));
        // The counter moves before the request is built so this request never reuses the previous
        // CSeq.
        cseq++;
        netManager.sendRequest(RtspHelper.buildAlgorithmIdStr(remoteParams.algorithmId, cseq));
        // Set after sending, so the response to this request lands in the STATE_ALGORITHM_ID case.
        negotiationState = STATE_ALGORITHM_ID;
    }

    /**
     * The sink's requests: OPTIONS (M2) is answered and followed by M3; SETUP goes to the session,
     * which answers it with the ports; PLAY, PAUSE and triggers go to the session; TEARDOWN ends
     * it; GET_PARAMETER is the sink's keep-alive.
     */
    @Override
    public void onRequest(RtspParser request) {
        String method = request.method;
        Log.i(TAG, logger.format("On request " + method));
        // Session commands and messages below all go to the session held by the error handler.
        TorriNiaSession session = ((RtspErrorHandler) sessionListener).session;
        if ("SETUP".equals(method)) {
            // SETUP returns before the generic 200 OK below, so no reply is sent here; the session
            // receives the client port in message 2 (the existing comment says it answers with the
            // ports).
            cseqBase = RtspParser.parseIntSafe(request.headers.get("cseq"));
            // processSetupRequest yields -1 when the transport header or client_port field is
            // absent, and that -1 is passed on unchanged as arg1.
            int clientPort = processSetupRequest(request);
            session.sendMessage(session.obtainMessage(2, clientPort, 0, localParams));
            return;
        }
        // Every other method, including unrecognised ones and GET_PARAMETER keep-alives, gets this
        // 200 OK before any dispatch below.
        netManager.send(RtspHelper.encapsulateResponse(request, "200 OK"));
        if ("OPTIONS".equals(method)) {
            // Answering OPTIONS starts the M3 step: the GET_PARAMETER request goes out with the
            // next CSeq and the state is set to expect its response.
            cseq++;
            netManager.sendRequest(RtspHelper.buildGetParameterStr(cseq));
            negotiationState = STATE_M3;
        } else if ("PLAY".equals(method)) {
            session.sendMessage(session.obtainMessage(10, -1, 0, localParams));
        } else if ("PAUSE".equals(method)) {
            session.sendCommand(12);
        } else if ("TEARDOWN".equals(method)) {
            onPeerGone(true);
        } else if ("SET_PARAMETER".equals(method) && request.headers.containsKey("his_trigger")) {
            session.sendCommand(17, RtspParser.parseIntSafe(request.headers.get("his_trigger")));
        }
    }

    /**
     * A true flag marks an orderly TEARDOWN from the sink and sends session command 14; false
     * reports the loss through the error handler. Either way the connection is marked disconnected
     * first.
     */
    @Override
    public void onPeerGone(boolean flag) {
        connectionState = CONNECTION_STATE_DISCONNECTED;
        Log.e(TAG, logger.format("On peer gone, disconnect flag is " + flag));
        RtspErrorHandler rtspErrorHandler = (RtspErrorHandler)sessionListener;
        if (flag) {
            rtspErrorHandler.session.sendCommand(14);
            TorriNiaSession.log.debug("TorriNia-TorriNiaSession", "receive tearDown");
        } else {
            rtspErrorHandler.onError();
        }
    }

    @Override
    public boolean onResponse(RtspParser paramRtspParser) {
        // flag is the return value; any case that clears it also triggers the error handler after
        // the switch.
        boolean flag = true;
        Logger logger1 = logger;
        StringBuilder builder = new StringBuilder("On response, State:");
        builder.append(negotiationState);
        Log.i(TAG, logger1.format(builder.toString()));
        // The early return below reports a non-200 status to the caller without calling onError
        // and without changing negotiationState.
        int i = RtspParser.parseIntSafe(paramRtspParser.headers.get("cseq"));
        if (i == sessionVersion) {
            if (paramRtspParser.status != 200) {
                Log.e(TAG, logger.format("Send M10 response status is not 200 ok, status code is " + paramRtspParser.status));
                flag = false;
            }
            return flag;
        }
        // flag1 is reused: in M3 it carries the UIBC outcome, in M4 whether the status was 200.
        boolean flag1 = true;
        switch (negotiationState) {
        // M1 only checks the status and leaves negotiationState unchanged; the next step starts
        // when the sink sends OPTIONS, handled in onRequest.
        case STATE_M1: {
            if (paramRtspParser.status != 200) {
                Log.e(TAG, logger.format("Send M1 response status is not 200 ok, status code is " + paramRtspParser.status));
                flag = false;
            }
            break;
        }
        case STATE_M3: {
            HashMap<String, String> rspHeader = paramRtspParser.headers;
            // An M3 response without headers fails the negotiation before any field is read.
            if (rspHeader.isEmpty()) {
                Log.e(TAG, logger.format("Response header is empty."));
                flag = false;
            } else {
                // Status 200 and a his_version header are both required; without them no other M3
                // field is processed.
                if (paramRtspParser.status != 200 || rspHeader.containsKey("his_version") == false) {
                    Log.e(TAG, logger.format("Process M3 Responce Error, status is not 200 ok, status code is "
                            + paramRtspParser.status
                            + "or not carry his_version field."));
                    flag = false;
                } else {
                    localParams.version = RtspParser.processRtspNumberString(rspHeader.get("his_version"));
                    Log.i(TAG, logger.format("Sink TorriNia version is " + localParams.version));
                    String textuiceType = rspHeader.get("his_device_type");
                    // Without his_device_type the sink is given this side's device type and
                    // subtype 0.
                    if (textuiceType == null) {
                        localParams.deviceType = remoteParams.deviceType;
                        localParams.subtype = 0;
                        Log.i(TAG, logger.format("The device type is not carried, Sink device type " + localParams.deviceType + " subtype " + localParams.subtype));
                    } else {
                        Log.i(TAG, logger.format(textuiceType));
                        // device_type and subtype each overwrite localParams only when they parse
                        // to a positive number; otherwise the earlier value stays.
                        String vtpTemp = RtspParser.getTargetStr(textuiceType, "device_type", ";");
                        int subTypeInt = 0;
                        int deviceTypeInt = 0;
                        if (vtpTemp != null) {
                            deviceTypeInt = RtspParser.parseIntSafe(vtpTemp);
                        }
                        if (deviceTypeInt > 0) {
                            localParams.deviceType = deviceTypeInt;
                        }

                        vtpTemp = RtspParser.getTargetStr(textuiceType, "subtype", ";");
                        if (vtpTemp != null) {
                            subTypeInt = RtspParser.parseIntSafe(vtpTemp);
                        }
                        if (subTypeInt > 0) {
                            localParams.subtype = subTypeInt;
                        }
                        Log.i(TAG, logger.format("Sink device type " + deviceTypeInt + " subtype " + subTypeInt));
                    }

                    // his_video_formats is mandatory; if absent, the else branch at the end fails
                    // M3 and no M4 is sent.
                    textuiceType = rspHeader.get("his_video_formats");
                    if (textuiceType != null) {
                        Log.i(TAG, logger.format("His_video_formats: " + textuiceType));
                        String vtpTemp = RtspParser.getTargetStr(textuiceType, "height", null);
                        String vtpTemp1 = RtspParser.getTargetStr(textuiceType, "width", ";");
                        int height = 0;
                        int width = 0;
                        if (vtpTemp != null) {
                            height = RtspParser.parseIntSafe(vtpTemp);
                        }

                        if (vtpTemp1 != null) {
                            width = RtspParser.parseIntSafe(vtpTemp1);
                        }
                        // Both dimensions must be positive. negotiateResolution then overwrites
                        // the height and width just stored, possibly with scaled-down values.
                        if (height > 0 && width > 0) {
                            localParams.height = height;
                            localParams.width = width;
                            negotiateResolution(height, width);
                        }

                        // The codec result is the smaller of the two values when the sink gives a
                        // positive one: sink 3 with source 2 gives 2, sink 1 with source 2 gives
                        // 1, and a missing or zero sink value leaves 1.
                        int sourceCodec = remoteParams.codecs;
                        localParams.codecs = VALID_COMPRESSION_TYPE_MIN;
                        vtpTemp = RtspParser.getTargetStr(textuiceType, "codecs", ";");
                        int sinkCodec = 0;

                        if (vtpTemp != null) {
                            sinkCodec = RtspParser.parseIntSafe(vtpTemp);
                        }
                        if (sinkCodec > 0) {
                            int negCodec;
                            if (sinkCodec > sourceCodec) {
                                negCodec = sourceCodec;
                            } else {
                                negCodec = sinkCodec;
                            }
                            Log.i(TAG, logger.format("processSinkVideoCodecs, sourcecodecs: " + sourceCodec + " sinkcodecs: " + sinkCodec + " negcodecs: " + negCodec));
                            localParams.codecs = negCodec;
                        }
                        // fps is taken only within 20..60 inclusive: 30 is stored, 15 or 90 leaves
                        // the earlier value.
                        vtpTemp = RtspParser.getTargetStr(textuiceType, "fps", ";");
                        if (vtpTemp != null) {
                            int intTemp = RtspParser.parseIntSafe(vtpTemp);
                            if (intTemp >= 20) {
                                if (intTemp <= 60) {
                                    localParams.fps = intTemp;
                                }
                            }
                        }

                        vtpTemp = RtspParser.getTargetStr(textuiceType, "gop", ";");
                        if (vtpTemp != null) {
                            int gopTemp = RtspParser.parseIntSafe(vtpTemp);
                            // gop is taken when it is -1 or within 30..600: 25 is ignored, 600 is
                            // stored, and -1 passes both checks.
                            if (gopTemp == -1 || gopTemp >= 30) {
                                if (gopTemp == -1 || gopTemp <= 600) {
                                    localParams.gop = gopTemp;
                                }
                            }
                        }

                        // dpi is stored whatever value parsing returns, with no range check.
                        vtpTemp = RtspParser.getTargetStr(textuiceType, "dpi", ";");
                        if (vtpTemp != null) {
                            localParams.dpi = RtspParser.parseIntSafe(vtpTemp);
                        }

                        String vtpTemp2 = RtspParser.getTargetStr(textuiceType, "scr-w", ";");
                        vtpTemp = RtspParser.getTargetStr(textuiceType, "scr-h", ";");
                        int scrHeight = 0;
                        int scrWidth = 0;

                        if (vtpTemp != null) {
                            scrHeight = RtspParser.parseIntSafe(vtpTemp);
                        }
                        if (vtpTemp2 != null) {
                            scrWidth = RtspParser.parseIntSafe(vtpTemp2);
                        }
                        // Screen size is applied only as a pair of positive values.
                        if (scrHeight > 0 && scrWidth > 0) {
                            localParams.scrHeight = scrHeight;
                            localParams.scrWidth = scrWidth;
                        }

                        vtpTemp = RtspParser.getTargetStr(textuiceType, "bitrate", ";");
                        int bitrate = 0;
                        if (vtpTemp != null) {
                            bitrate = RtspParser.parseIntSafe(vtpTemp);
                        }
                        vtpTemp = RtspParser.getTargetStr(textuiceType, "vbr-min", ";");
                        vtpTemp1 = RtspParser.getTargetStr(textuiceType, "vbr-max", ";");
                        int vbrMin = 0;
                        int vbrMax = 0;
                        if (vtpTemp != null) {
                            vbrMin = RtspParser.parseIntSafe(vtpTemp);
                        }
                        if (vtpTemp1 != null) {
                            vbrMax = RtspParser.parseIntSafe(vtpTemp1);
                        }
                        // A sink bitrate within 500000..20000000 is kept with its vbr range only
                        // when it lies inside that range, e.g. 4000000 with 1000000..8000000
                        // stores all three; with no range (both 0) only the bitrate is stored;
                        // 4000000 with 5000000..8000000 is rejected.
                        if (bitrate >= 500000 && bitrate <= 20000000) {
                            if (vbrMin >= 500000 && vbrMax <= 20000000 && bitrate >= vbrMin && bitrate <= vbrMax) {
                                Log.i(TAG, logger.format("Sink vbr-min " + vbrMin + " vbr-max " + vbrMax));
                                localParams.minBitrate = vbrMin;
                                localParams.maxBitrate = vbrMax;
                                Log.i(TAG, logger.format("Sink bitrate " + bitrate));
                                localParams.bitrate = bitrate;
                            } else {
                                if (vbrMin == 0 && vbrMax == 0) {
                                    Log.i(TAG, logger.format("Sink vbr range not setting, vbr-min and vbr-max using default value"));
                                    Log.i(TAG, logger.format("Sink bitrate " + bitrate));
                                    localParams.bitrate = bitrate;
                                } else {
                                    Log.e(TAG, logger.format("Sink bitrate illegal " + bitrate + " min " + vbrMin + " max " + vbrMax));
                                }
                            }
                        } else {
                            // An out-of-range or missing bitrate is replaced by the midpoint of a
                            // valid range: vbr 2000000..6000000 gives 4000000. The range checks
                            // keep the sum at or below 40000000, within int.
                            if (vbrMin >= 500000 && vbrMax <= 20000000 && vbrMin <= vbrMax) {
                                bitrate = (int)Math.round(((vbrMin + vbrMax) / 2f));
                                localParams.bitrate = bitrate;
                                localParams.minBitrate = vbrMin;
                                localParams.maxBitrate = vbrMax;
                            }
                            Log.i(TAG, logger.format("Sink bitrate " + bitrate + " vbr-min " + vbrMin + " vbr-max " + vbrMax));
                        }
                        Log.i(TAG, logger.format("neg video formats: " + localParams.toString()));

                        textuiceType = rspHeader.get("his_feature");

                        // A sink that sends no his_feature leaves no negotiated features.
                        if (textuiceType == null) {
                            localParams.featureSet.clear();
                        } else {
                            vtpTemp = RtspParser.getTargetStr(textuiceType, "input_feature_set=", ";");
                            if (vtpTemp == null) {
                                Log.e(TAG, logger.format("Process feature set, not carry input_feature_set field."));
                            } else {
                                if (remoteParams.featureSet.isEmpty()) {
                                    Log.e(TAG, logger.format("Process feature set, local feature is empty."));
                                } else {
                                    HashSet<Integer> sinkFeatures = new HashSet<>();
                                    vtpTemp = vtpTemp.trim();
                                    // The list is split on comma followed by a space; entries that
                                    // are not integers are logged and skipped.
                                    String[] featureStrs = vtpTemp.split(", ");
                                    for (String featureStr: featureStrs) {
                                        if (!TextUtils.isEmpty(featureStr)) {
                                            Log.i(TAG, logger.format("Sink feature: " + featureStr));
                                            try {
                                                sinkFeatures.add(Integer.valueOf(featureStr));
                                            } catch (NumberFormatException e) {
                                                Log.e(TAG, logger.format("Process feature set, invalid feature: " + featureStr));
                                            }
                                        }
                                    }

                                    // Both sets are reduced to the intersection, e.g. local
                                    // {1,2,3} and sink "2, 3, 5" leave {2,3}, then remote
                                    // {1,2,3,4} is cut to {2,3}. retainAll only removes, so
                                    // localParams.featureSet must already hold the candidate
                                    // features.
                                    localParams.featureSet.retainAll(sinkFeatures);
                                    remoteParams.featureSet.retainAll(localParams.featureSet);
                                }
                            }
                        }
                        textuiceType = rspHeader.get("his_audio_codecs");
                        if (textuiceType != null) {
                            int audioCodecs = RtspParser.parseIntSafe(textuiceType);
                            // Audio codecs are accepted only when they equal this side's value
                            // exactly; any other value negotiates to 0.
                            if (audioCodecs != remoteParams.audioCodecs) {
                                audioCodecs = 0;
                            }
                            localParams.audioCodecs = audioCodecs;
                            Log.i(TAG, logger.format("Sink audioCodecs " + audioCodecs + " negotiated value " + localParams.audioCodecs));
                        }

                        textuiceType = rspHeader.get("his_uibc_capability");
                        if (textuiceType == null) {
                            localParams.uibcEnabled = false;
                            Log.i(TAG, logger.format("Sink doesn't appear to support UIBC."));
                        } else {
                            // flag1 is set true only after GENERIC or HIDC has been negotiated, so
                            // every break out of the labeled block leaves UIBC disabled.
                            flag1 = false;
                            // A missing generic or HIDC capability list ends the negotiation as unsupported
                            uibcNegotiation:
                            if (!remoteParams.uibcEnabled) {
                                Log.e(TAG, logger.format("Process Uibc, local not support uibc."));
                            } else {
                                vtpTemp = RtspParser.getTargetStr(textuiceType, "input_category_list=", ";");
                                if (vtpTemp == null) {
                                    Log.e(TAG, logger.format("Process Uibc, not carry include input_category_list field."));
                                } else if (!vtpTemp.contains("HIDC") && !vtpTemp.contains("GENERIC")) {
                                    Log.e(TAG, logger.format("Process Uibc, input_category_list not HIDC or GENERIC."));
                                } else {
                                    // GENERIC is tried only when this side allows it; the sink's
                                    // entries are kept only if they also appear in this side's
                                    // generic list.
                                    if (vtpTemp.contains("GENERIC") && remoteParams.uibcGeneric) {
                                        String capList = RtspParser.getTargetStr(textuiceType, "generic_cap_list=", ";");
                                        if (capList == null) {
                                            Log.e(TAG, logger.format("Process Uibc, no generic_cap_list."));
                                            break uibcNegotiation;
                                        }
                                        if (remoteParams.genericCapList.isEmpty()) {
                                            Log.e(TAG, logger.format("Process Uibc, local genericList is empty."));
                                            break uibcNegotiation;
                                        }
                                        addUibcCapabilities(capList, 1);
                                        localParams.uibcGeneric = true;
                                    }

                                    // If GENERIC already succeeded and the HIDC list is then
                                    // missing, the break still leaves UIBC disabled even though
                                    // localParams.uibcGeneric is already true.
                                    if (vtpTemp.contains("HIDC") && remoteParams.uibcHidc) {
                                        String capList = RtspParser.getTargetStr(textuiceType, "hidc_cap_list=", ";");
                                        if (capList == null) {
                                            Log.e(TAG, logger.format("Process Uibc, no hidc_cap_list."));
                                            break uibcNegotiation;
                                        }
                                        if (remoteParams.hidcCapList.isEmpty()) {
                                            Log.e(TAG, logger.format("Process Uibc, local hidcList is empty."));
                                            break uibcNegotiation;
                                        }
                                        addUibcCapabilities(capList, 2);
                                        localParams.uibcHidc = true;
                                    }
                                    if (!localParams.uibcGeneric && localParams.uibcHidc == false) {
                                        Log.e(TAG, logger.format("Process Uibc, Negotiated result not support generic and not hidc."));
                                    } else {
                                        // Vendor capabilities are optional: a missing or empty
                                        // vendor list is only logged and does not change the UIBC
                                        // result.
                                        if (remoteParams.uibcVendor) {
                                            String capList = RtspParser.getTargetStr(textuiceType, "vendor_cap_list=", ";");
                                            if (capList == null) {
                                                Log.e(TAG, logger.format("Process Uibc, no vendor_cap_list."));
                                            } else if (remoteParams.vendorCapList.isEmpty()) {
                                                Log.e(TAG, logger.format("Process Uibc, local vendor_list is empty."));
                                            } else {
                                                addUibcCapabilities(capList, 3);
                                                localParams.uibcVendor = true;
                                            }
                                        }
                                        flag1 = true;
                                    }
                                }
                            }
                            localParams.uibcEnabled = flag1;
                            Log.i(TAG, logger.format("Negotiated UIBC result is " + localParams.uibcEnabled));
                        }

                        textuiceType = rspHeader.get("his_vtp");
                        if (textuiceType != null) {
                            // "supportAV" copies this side's state value, "supported" selects 1,
                            // and any other text or a missing header selects 0; comparison ignores
                            // case.
                            if ("supportAV".equalsIgnoreCase(textuiceType)) {
                                localParams.state = remoteParams.state;
                                Log.i(TAG, logger.format("Peer support vtp, Negotiated Vtp result is " + localParams.state));
                            } else if ("supported".equalsIgnoreCase(textuiceType)) {
                                localParams.state = 1;
                                Log.i(TAG, logger.format("Peer support vtp for video, result is " + localParams.state));
                            } else {
                                Log.i(TAG, logger.format("Peer carries invalid vtp flag " + textuiceType));
                                localParams.state = 0;
                            }
                        } else {
                            Log.i(TAG, logger.format("Peer not support vtp."));
                            localParams.state = 0;
                        }

                        textuiceType = rspHeader.get("his_network_config");
                        if (textuiceType == null) {
                            Log.e(TAG, logger.format("Process network config, not carry his_network_config."));
                        } else {
                            vtpTemp = RtspParser.getTargetStr(textuiceType, "wifi_frequency=", ";");
                            if (vtpTemp != null) {
                                int wifiFrequency = RtspParser.parseIntSafe(vtpTemp);
                                // A value of -1 from parseIntSafe leaves the previous
                                // wifiFrequency in place.
                                if (wifiFrequency != -1) {
                                    localParams.wifiFrequency = wifiFrequency;
                                }
                                Log.i(TAG, logger.format("Process network config, sink WiFi frequency: " + wifiFrequency));
                            } else {
                                Log.e(TAG, logger.format("Process network config, not carry wifi_frequency field."));
                            }
                        }

                        // These two module headers may be null; processModuleCustomParams also
                        // sends M4, so this call ends a successful M3.
                        String textapability = rspHeader.get("his_player_controller_capability");
                        String mediaCapability = rspHeader.get("his_media_capability");
                        processModuleCustomParams(textapability, mediaCapability);
                    } else {
                        Log.e(TAG, logger.format("Process M3 Rsp Error, sink not carry his_video_formats field."));
                        flag = false;
                    }
                }
            }
            break;
        }
        case STATE_M4: {
            // A 200 status sends SETUP and moves to M5, and the result is whether that send
            // succeeded; otherwise the state stays M4 and the error handler runs.
            flag1 = true;
            if (paramRtspParser.status != 200) {
                Log.e(TAG, logger.format("Send M4 response status is not 200 ok"));
                flag1 = false;
            }
            flag = false;
            if (flag1) {
                boolean result = sendAction(RtspHelper.RtspMethod.SETUP);
                flag = result;
                negotiationState = STATE_M5;
            }
            break;
        }
        case STATE_M5: {
            if (paramRtspParser.status != 200) {
                Log.e(TAG, logger.format("Send M5 response status is not 200 ok, status code is " + paramRtspParser.status));
                flag = false;
            }
            // M5 returns to INITIAL whatever the status, so the negotiation does not repeat after
            // a failed SETUP.
            negotiationState = STATE_INITIAL;
            break;
        }
        case STATE_TRIGGER_START_VIDEO: {
            // The trigger state only returns to INITIAL; nothing in the response is examined.
            negotiationState = STATE_INITIAL;
            break;
        }
        case STATE_ALGORITHM_ID: {
            int mode = remoteParams.algorithmId;
            // The algorithm id is handed to the net manager before the OPTIONS request is sent, so
            // that request already goes through a manager configured with it.
            netManager.setAlgorithmId(mode);
            localParams.algorithmId = remoteParams.algorithmId;
            localParams.flags = remoteParams.flags;
            cseq++;
            String rspOptions = RtspHelper.buildOptionRspStr(cseq);
            if (TextUtils.isEmpty(rspOptions)) {
                Log.e(TAG, logger.format("Send M1 request string is null"));
            } else {
                netManager.sendRequest(rspOptions);
            }
            // The state advances to M1 even when the request string was empty and nothing was
            // sent.
            negotiationState = STATE_M1;
            break;
        }
        // INITIAL and any unknown state only log, and flag stays true.
        default:
            Log.e(TAG, logger.format("Response state is " + negotiationState));
        }
        // Any failed step above reports through the error handler; the same false value is
        // returned to the caller.
        if (!flag) {
            Log.e(TAG, logger.format("On response error in state" + negotiationState));
            RtspErrorHandler rtspErrorHandler = (RtspErrorHandler)sessionListener;
            rtspErrorHandler.onError();
        }
        return flag;
    }

    /**
     * Returns the sink's port taken from the text after client_port= in the transport header, or
     * -1 when the header or field is absent. A parsed value of -1 is only logged and returned
     * unchanged.
     */
    public final int processSetupRequest(RtspParser paramRtspParser) {
        String temp = paramRtspParser.headers.get("transport");
        if (temp == null) {
            Log.e(TAG, logger.format("Process setup request, not carry transport field."));
            return -1;
        } else {
            String vtpTemp = RtspParser.getTargetStr(temp, "client_port=", null);
            if (vtpTemp == null) {
                Log.e(TAG, logger.format("Get vtp port str is null."));
                return -1;
            } else {
                int vtpPort = RtspParser.parseIntSafe(vtpTemp);
                if (vtpPort == -1) {
                    Log.i(TAG, logger.format("Get vtp port is invalid."));
                }
                return vtpPort;
            }
        }
    }

    /**
     * paramString1 carries the player-controller capability and paramString2 the media capability;
     * each module is consulted only when the session holds it. The results land in the localParams
     * of the session's rtspController rather than this instance's field, and that controller then
     * sends M4.
     */
    public final void processModuleCustomParams(String paramString1, String paramString2) {
        Log.i(TAG, logger.format("processModuleCustomParams in, controllerParams: " + paramString1 + ",mediaParams " + paramString2));
        final RtspErrorHandler rtspErrorHandler = (RtspErrorHandler)sessionListener;
        final int deviceType = rtspErrorHandler.session.device.deviceType;
        Log.i("TorriNia-TorriNiaSession", TorriNiaSession.log.format("notifyModuleCustomParamsNegotiation in, deviceType " + deviceType));
        final RtspSession rtspSession = rtspErrorHandler.session.rtspController;
        if (rtspErrorHandler.session.mediaManager != null) {
            rtspSession.localParams.mediaCapability = rtspErrorHandler.session.mediaManager.handleCustomNegotiationParams(paramString2, deviceType);
        }
        if (rtspErrorHandler.session.playerControlServer != null) {
            rtspSession.localParams.playerControllerCapability = rtspErrorHandler.session.playerControlServer.handleCustomNegotiationParams(paramString1);
        }
        Log.i(TAG, rtspSession.logger.format("Module custom params negotiation done,send M4 request: " + rtspSession.sessionVersion));
        boolean flag = rtspSession.sendSetParameter();
        // The state moves to M4 even if the send failed, so a later response is still handled as
        // the M4 reply.
        rtspSession.negotiationState = STATE_M4;
        Log.i(TAG, rtspSession.logger.format("Send M4 request,result: " + flag));
    }

    /**
     * listType 1 selects the generic list, 2 HIDC and 3 vendor; any other value leaves index at -1
     * and adds nothing. Each comma-space separated entry is kept only if this side's list contains
     * it, e.g. remote [A, B] with "B, C" appends B.
     */
    public final void addUibcCapabilities(String capStr, int listType) {
        String[] strs = capStr.split(", ");
        for (int i = 0; i < strs.length; i++) {
            LinkedList<String> localList;
            int index = -1;
            if (listType == 2) {
                localList = remoteParams.hidcCapList;
                index = localList.indexOf(strs[i]);
            } else if (listType == 1) {
                localList = remoteParams.genericCapList;
                index = localList.indexOf(strs[i]);
            } else if (listType == 3) {
                localList = remoteParams.vendorCapList;
                index = localList.indexOf(strs[i]);
            }

            Log.i(TAG, logger.format("Determine Uibc listType " + listType + ", determine str is " + strs[i] + ", localList index " + index));
            // Entries are appended without clearing the list first or removing duplicates, so a
            // repeated entry in capStr is added twice.
            if (index != -1) {
                if (listType == 2) {
                    localParams.hidcCapList.add(strs[i]);
                } else if (listType == 1) {
                    localParams.genericCapList.add(strs[i]);
                } else if (listType == 3) {
                    localParams.vendorCapList.add(strs[i]);
                } else {
                    logger.debug(TAG, "ignored else, listType = " + listType);
                }
            }
        }
    }

    /**
     * Builds M4 from the negotiated localParams, this side's version and rtspUrl with the next
     * CSeq; false means the builder returned an empty string or the send failed.
     */
    private boolean sendSetParameter() {
        boolean result = true;
        StreamParams streamParams = localParams;
        double quality = remoteParams.version;
        String uri = rtspUrl;
        cseq++;
        String rspOptions = RtspHelper.buildSetParameterStr(streamParams, quality, uri, cseq);
        if (TextUtils.isEmpty(rspOptions)) {
            Log.e(TAG, logger.format("Send M4 request string is null"));
            result = false;
        } else {
            result = netManager.sendRequest(rspOptions);
        }
        return result;
    }

    /**
     * The engine is stopped even when sending TEARDOWN fails; the return value reflects only the
     * send.
     */
    public boolean teardown() {
        Log.i(TAG, logger.format("Teardown"));
        boolean flag = sendAction(RtspHelper.RtspMethod.TEARDOWN);
        stopEngine();
        return flag;
    }

    /**
     * Returns true unconditionally; connectionState goes back to INITIAL, not DISCONNECTED.
     */
    public final boolean stopEngine() {
        Log.i(TAG, logger.format("Stop engine."));
        connectionState = CONNECTION_STATE_INITIAL;
        netManager.close();
        return true;
    }

    /**
     * Shared by SETUP and TEARDOWN: each call consumes one CSeq even when the built string is
     * empty and nothing is sent.
     */
    public final boolean sendAction(RtspHelper.RtspMethod method) {
        Log.i(TAG, logger.format("Send action method is " + method));
        double quality = remoteParams.version;
        cseq++;
        boolean result = true;
        String rspOptions = RtspHelper.buildActionStr(method, quality, cseq);
        if (TextUtils.isEmpty(rspOptions)) {
            Log.e(TAG, logger.format("Send action request string is null"));
            result = false;
        } else {
            result = netManager.sendRequest(rspOptions);
        }
        return result;
    }

    /**
     * Scales both sides by the same factor so that neither exceeds remoteParams.maxSideLength,
     * then stores the result in localParams. For width 2400, height 1080 and max 1920, the factor
     * is max(0.5625, 1.25) = 1.25, giving 1920 by 864; the int casts truncate any fraction.
     * Dividing by ratioFactor and multiplying by ratioDivisor, both 2, leaves the value unchanged
     * apart from floating-point rounding.
     */
    private void negotiateResolution(int height, int width) {
        int sourceWidth = width;
        int sourceHeight = height;
        logger.debug(TAG,"negotiateResolution in,"
                +" width: " + sourceWidth + " height: " + sourceHeight);
        int negVideoWidth = sourceWidth;
        int negVideoHeight = sourceHeight;
        int sideLengthMax = remoteParams.maxSideLength;
        // With no positive limit the method returns before writing, leaving the height and width
        // the caller stored.
        if (sideLengthMax <= 0) {
            logger.debug(TAG,"negotiateResolution, invalid sideLengthMax.");
            return;
        } else {
            logger.debug(TAG,"negotiateResolution, sideLengthMax: " + sideLengthMax);
        }

        if ((sourceWidth > sideLengthMax) || (sourceHeight > sideLengthMax)) {
            logger.debug(TAG,"negotiateResolution, reduce resolution");
            int ratioDivisor = 2;
            int ratioFactor = 2;
            double scaleFactor = Math.max((double)sourceHeight/sideLengthMax,
                    (double)sourceWidth/sideLengthMax);
            negVideoWidth = (int)(sourceWidth/scaleFactor/ratioFactor*ratioDivisor);
            negVideoHeight = (int)(sourceHeight/scaleFactor/ratioFactor*ratioDivisor);
        }

        // When no scaling was needed, the same values are written back below.
        if ((negVideoWidth == width) && (negVideoHeight == height)) {
            logger.debug(TAG,"negotiateResolution out, but resolution not changed " );
        } else {
            logger.debug(TAG,"negotiateResolution out, neg VideoWidth: "
                    + negVideoWidth + ", neg VideoHeight: " + negVideoHeight);
        }
        localParams.height = negVideoHeight;
        localParams.width = negVideoWidth;
    }
}
