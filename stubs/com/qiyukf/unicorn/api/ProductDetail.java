package com.qiyukf.unicorn.api;

/**
 * Stand-in for the Qiyu customer service SDK's ProductDetail (not served here): the product or
 * order card a consultation starts from (ConsultSource.productDetail). No desk receives it here,
 * so the builder keeps nothing.
 */
public class ProductDetail {

    public static class Builder {
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setDesc(String desc) {
            return this;
        }

        public Builder setPicture(String picture) {
            return this;
        }

        public Builder setUrl(String url) {
            return this;
        }

        public Builder setGoodsId(String goodsId) {
            return this;
        }

        public Builder setCardType(int cardType) {
            return this;
        }

        public Builder setProductCustomField(String productCustomField) {
            return this;
        }

        public Builder setShow(boolean show) {
            return this;
        }

        public Builder setAlwaysSend(boolean alwaysSend) {
            return this;
        }

        public ProductDetail build() {
            return new ProductDetail();
        }
    }
}
