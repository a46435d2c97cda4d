package com.qiyukf.unicorn.api;

/**
 * Stand-in for the Qiyu customer service SDK's ProductDetail (not served here): the product or
 * order card a consultation starts from (ConsultSource.productDetail). The fields match the keys
 * the app's QiyuMsgParser reads back from a card.
 */
public class ProductDetail {
    private final String title;
    private final String desc;
    private final String picture;
    private final String url;
    private final String goodsId;
    private final int cardType;
    private final String productCustomField;
    private final boolean show;
    private final boolean alwaysSend;

    private ProductDetail(Builder builder) {
        this.title = builder.title;
        this.desc = builder.desc;
        this.picture = builder.picture;
        this.url = builder.url;
        this.goodsId = builder.goodsId;
        this.cardType = builder.cardType;
        this.productCustomField = builder.productCustomField;
        this.show = builder.show;
        this.alwaysSend = builder.alwaysSend;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getPicture() {
        return picture;
    }

    public String getUrl() {
        return url;
    }

    public String getGoodsId() {
        return goodsId;
    }

    /** 0 product card, 1 message order card, any other value an order card. */
    public int getCardType() {
        return cardType;
    }

    /** The app's own card fields as JSON text. */
    public String getProductCustomField() {
        return productCustomField;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isAlwaysSend() {
        return alwaysSend;
    }

    public static class Builder {
        private String title;
        private String desc;
        private String picture;
        private String url;
        private String goodsId;
        private int cardType;
        private String productCustomField;
        private boolean show;
        private boolean alwaysSend;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setGoodsId(String goodsId) {
            this.goodsId = goodsId;
            return this;
        }

        public Builder setCardType(int cardType) {
            this.cardType = cardType;
            return this;
        }

        public Builder setProductCustomField(String productCustomField) {
            this.productCustomField = productCustomField;
            return this;
        }

        public Builder setShow(boolean show) {
            this.show = show;
            return this;
        }

        public Builder setAlwaysSend(boolean alwaysSend) {
            this.alwaysSend = alwaysSend;
            return this;
        }

        public ProductDetail build() {
            return new ProductDetail(this);
        }
    }
}
