package torrinia.session;

import app.log.AppLog;

import com.huawei.kassistant.security.HiChainAuthControl;

/**
 * The sink a session projects to: its name, id and type, the local and remote addresses, the pid
 * of the caller, and the session key agreed with it.
 */
public class DeviceInfo {
    public String deviceName;
    public String deviceId;
    public int deviceType;
    public String localIp;
    public String remoteIp;
    public int pid;

    /**
     * localIp is not set here and stays null until assigned.
     */
    public DeviceInfo(String deviceName, String deviceId, int deviceType, String remoteIp, int pid) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.remoteIp = remoteIp;
        this.pid = pid;
    }

    /**
     * The 16-byte key from the device authentication; the RTSP, RTCP, media and remote-control
     * channels encrypt with it.
     */
    public byte[] getSessionKey() {
        // Read from HiChainAuthControl on every call, so all DeviceInfo objects share the key it
        // holds at that moment.
        return HiChainAuthControl.getInstance().getSessionKey();
    }

    @Override
    public String toString() {
        // Addresses go through AppLog.sanitize because this string is logged. The id and the key
        // are left out.
        return "DeviceInfo{name=" + this.deviceName + ", type=" + this.deviceType + ", local="
                + AppLog.sanitize(this.localIp) + ", remote=" + AppLog.sanitize(this.remoteIp) + ", pid=" + this.pid + "}";
    }
}
