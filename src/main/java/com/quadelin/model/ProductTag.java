/*
 * Places one product label on an image at a position and links it to a product by spuId, and moves
 * it through Parcels. x and y have no accessors, so outside the Parcel constructor they stay 0 yet
 * are still written and read, while newX and newY are set and read through their methods.
 */
package com.quadelin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * x,y,newX,newY: 视觉图中标签的位置
 * spuId: 商品 ID
 * tagName: 标签描述
 */
public class ProductTag implements Parcelable {
    private float x;
    private float y;
    private float newX;
    private float newY;
    /**
     * Start as empty strings so the getters return non-null values on a tag built with the
     * no-argument constructor.
     */
    private String spuId = "";
    private String tagName = "";

    public ProductTag() {
    }

    public float getNewX() {
        return newX;
    }

    public float getNewY() {
        return newY;
    }

    public String getSpuId() {
        return spuId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setNewX(float newX) {
        this.newX = newX;
    }

    public void setNewY(float newY) {
        this.newY = newY;
    }

    public void setSpuId(String spuId) {
        this.spuId = spuId;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Four floats then two strings; the Parcel constructor reads them back in this same order.
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeFloat(this.newX);
        dest.writeFloat(this.newY);
        dest.writeString(this.spuId);
        dest.writeString(this.tagName);
    }

    public ProductTag(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.newX = in.readFloat();
        this.newY = in.readFloat();
        this.spuId = in.readString();
        this.tagName = in.readString();
    }

    public static final Creator<ProductTag> CREATOR = new Creator<ProductTag>() {
        @Override
        public ProductTag createFromParcel(Parcel source) {
            return new ProductTag(source);
        }

        @Override
        public ProductTag[] newArray(int size) {
            return new ProductTag[size];
        }
    };
}
