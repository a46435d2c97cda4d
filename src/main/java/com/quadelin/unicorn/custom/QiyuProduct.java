package com.quadelin.unicorn.custom;

/**
 * One card of the customer service card carousel (QiyuCardAdapter): a product the user came
 * from, or an order. Order cards carry the name UnicornHelper.ORDER_CARD_NAME, which is how the
 * adapter tells the two apart.
 */
public class QiyuProduct {

    private final String name;
    private final String price;
    private final String desc;
    private final String imageUrl;

    public QiyuProduct(String name, String price, String desc, String imageUrl) {
        this.name = name;
        this.price = price;
        this.desc = desc;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    /** The price as shown, already formatted ("¥1,299"); empty when there is none. */
    public String getPrice() {
        return price;
    }

    public String getDesc() {
        return desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
