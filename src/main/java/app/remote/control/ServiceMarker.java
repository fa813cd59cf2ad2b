package app.remote.control;

/**
 * 标记接口；
 */
public interface ServiceMarker { }
