package cn.velsalin;

/**
 * Result of a synchronous call or of the one handed to a BCCallback: whether it succeeded, and
 * the message or data text that goes with it.
 */
public class BCResult {

    /**
     * Both fields are final. On success, reactToSimpleResponse sets msgInfo to empty text, not
     * null.
     */
    private final boolean success;

    private final String msgInfo;

    public BCResult(boolean success, String msgInfo) {
        this.success = success;
        this.msgInfo = msgInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsgInfo() {
        return msgInfo;
    }
}
