package cn.velsalin.bean;

import java.util.Map;

/**
 *  A interface to unify the different order beans
 */
public interface BCOrderBean {
    /**
     * Each call builds a new map. Key names vary by implementation.
     */
    Map<String, Object> convertMap();
    String getTraceId();
    String getOutTradeNo();
}
