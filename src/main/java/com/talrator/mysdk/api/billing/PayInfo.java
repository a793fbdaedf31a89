package com.talrator.mysdk.api.billing;

/**
 * What is being bought: the item (IAPInfo), the game's own custom id and, once the backend has
 * prepared the purchase, its order id. The game builds one with
 * {@code new PayInfo.Builder(id, name, desc, amountFen).withCustomID(customId).build()}.
 */
public class PayInfo {

    private final String orderID;
    private final IAPInfo iapInfo;
    private final String customID;

    protected PayInfo(String orderID, IAPInfo iapInfo, String customID) {
        this.orderID = orderID;
        this.iapInfo = iapInfo;
        this.customID = customID;
    }

    /**
     * The backend order id; null until the purchase has been prepared.
     */
    public String getOrderID() {
        return orderID;
    }

    public IAPInfo getIAPInfo() {
        return iapInfo;
    }

    public String getCustomID() {
        return customID;
    }

    @Override
    public String toString() {
        return "PayInfo{" +
                "orderID='" + orderID + '\'' +
                ", iapInfo=" + iapInfo +
                ", customID='" + customID + '\'' +
                '}';
    }

    /**
     * The in-app item: its id, name, description and price in fen (1/100 yuan).
     */
    public static class IAPInfo {
        private final String id;
        private final String name;
        private final String desc;
        private final int amountFen;

        public IAPInfo(String id, String name, String desc, int amountFen) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.amountFen = amountFen;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public int getAmountFen() {
            return amountFen;
        }

        @Override
        public String toString() {
            return "IAPInfo{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", desc='" + desc + '\'' +
                    ", amountFen=" + amountFen +
                    '}';
        }
    }

    public static class Builder {
        private String orderID;
        private final IAPInfo iapInfo;
        private String customID;

        /**
         * For the game: the item to buy.
         */
        public Builder(String id, String name, String desc, int amountFen) {
            this.iapInfo = new IAPInfo(id, name, desc, amountFen);
        }

        public Builder(PayInfo payInfo) {
            this.orderID = payInfo.getOrderID();
            this.iapInfo = payInfo.getIAPInfo();
            this.customID = payInfo.getCustomID();
        }

        public Builder withCustomID(String customID) {
            this.customID = customID;
            return this;
        }

        /**
         * Set by the SDK from the backend's order id.
         */
        public Builder withOrderID(String orderID) {
            this.orderID = orderID;
            return this;
        }

        public PayInfo build() {
            return new PayInfo(orderID, iapInfo, customID);
        }
    }
}
