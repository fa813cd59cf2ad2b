package app.net.protocol;

/**
 * 协议数据包抽象类。
 */
public abstract class Packet {
}
