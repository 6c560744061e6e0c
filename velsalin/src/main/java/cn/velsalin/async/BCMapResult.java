package cn.velsalin.async;

import java.util.Map;

/**
 * Result holding a server response as a map.
 */
public class BCMapResult {

    private final Map<String, Object> map;

    public BCMapResult(Map<String, Object> map) {
        // Keeps the given map itself, not a copy, so changes to it show through getMap.
        this.map = map;
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
