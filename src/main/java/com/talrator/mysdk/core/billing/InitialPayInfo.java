/*
 * Immutable PayInfo that carries the game's order id, IAP info and custom id, plus a request id, a
 * server timestamp and the player id. It is made only through Builder, which holds the four values
 * and creates the object in one step.
 */
package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;

/**
 * The game's PayInfo plus what the SDK adds before the backend prepares the order.
 */
public class InitialPayInfo extends PayInfo {

    private final String requestID;
    private final long timestamp;
    private final String playerId;

    private InitialPayInfo(PayInfo payInfo, String requestID, long timestamp, String playerId) {
        // Only these three PayInfo values are copied and the game's PayInfo object itself is not
        // kept; a null payInfo fails here with a NullPointerException.
        super(payInfo.getOrderID(), payInfo.getIAPInfo(), payInfo.getCustomID());
        this.requestID = requestID;
        this.timestamp = timestamp;
        this.playerId = playerId;
    }

    public String getRequestID() {
        return requestID;
    }

    /**
     * Server time in ms, or -1 when server time was not known.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getPlayerId() {
        return playerId;
    }

    @Override
    public String toString() {
        return "InitialPayInfo{" +
                "requestID='" + requestID + '\'' +
                ", timestamp=" + timestamp +
                ", playerId='" + playerId + '\'' +
                ", " + super.toString() +
                '}';
    }

    public static class Builder {
        private final PayInfo payInfo;
        private final String requestID;
        private final long timestamp;
        private final String playerId;

        public Builder(PayInfo payInfo, String requestID, long timestamp, String playerId) {
            this.payInfo = payInfo;
            this.requestID = requestID;
            this.timestamp = timestamp;
            this.playerId = playerId;
        }

        /**
         * payInfo is read only at this point, so if it changed between the Builder constructor and
         * build, the changed values are the ones copied.
         */
        public InitialPayInfo build() {
            return new InitialPayInfo(payInfo, requestID, timestamp, playerId);
        }
    }
}
