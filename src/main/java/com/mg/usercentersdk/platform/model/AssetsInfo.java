/*
 * Holds one entry of the list that MGSdkPlatform.Assets builds. Every field is a string copied
 * from the server's JSON, empty when absent, and the id is what ReportFulfillmentAsync expects.
 * DigitalGoods groups the goods' tag, count and name.
 */
package com.mg.usercentersdk.platform.model;

/**
 * A purchased asset that the server has not yet seen delivered to the game.
 */
public class AssetsInfo {
    private final String id;
    private final String comment;
    private final DigitalGoods digitalGoods;

    public AssetsInfo(String id, String comment, DigitalGoods digitalGoods) {
        this.id = id;
        this.comment = comment;
        this.digitalGoods = digitalGoods;
    }

    public String getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public DigitalGoods getDigitalGoods() {
        return digitalGoods;
    }

    public static class DigitalGoods {
        private final String tag;
        /**
         * Kept as the server sent it, such as "1", so callers must parse it themselves.
         */
        private final String count;
        private final String name;

        public DigitalGoods(String tag, String count, String name) {
            this.tag = tag;
            this.count = count;
            this.name = name;
        }

        public String getTag() {
            return tag;
        }

        public String getCount() {
            return count;
        }

        public String getName() {
            return name;
        }
    }
}
