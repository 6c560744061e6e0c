package cn.velsalin;

/**
 * Location result
 *
 * You may check BCLocation.latitude & BCLocation.longitude == 0 to know the operations
 * is not successfully finished.
 */
public class BCLocationResult {

    /**
     * If this is null or empty, developer need to check msgInfo to figure out the reason
     */
    private BCLocation location;

    /**
     * Detailed message info
     */
    private String msgInfo;

    /**
     * location is null for out-of-range input and 0,0 when nothing was found. msgInfo is null on
     * success and when coordinates were missing.
     */
    public BCLocationResult(final BCLocation location,
                            final String msgInfo) {
        this.location = location;
        this.msgInfo = msgInfo;
    }

    public BCLocation getLocation() {
        return location;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }
}
