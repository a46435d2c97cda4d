/*
 * Describes one product image, with compressed and original image URLs, its pixel size and the
 * product tags placed on it, and moves it through Parcels. Width and height are kept as strings
 * starting at "0", and the URLs start as empty strings rather than null; tag starts null until set
 * or read from a Parcel.
 */
package com.quadelin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * imgUrl:压缩图的url
 * oriPath: 原图的url
 * tag: 标签列表
 * width: 图片像素宽度
 * height: 图片像素高度
 */
public class ProductLabel implements Parcelable {
    private String imgUrl = "";
    private String oriPath = "";
    /**
     * Null on a label built with the no-argument constructor until setTag is called; getTag
     * returns it as is, so callers must handle null.
     */
    private ArrayList<ProductTag> tag;
    private String width = "0";
    private String height = "0";

    public ProductLabel() {
    }

    public String getHeight() {
        return height;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getOriPath() {
        return oriPath;
    }

    public ArrayList<ProductTag> getTag() {
        return tag;
    }

    public String getWidth() {
        return width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setOriPath(String oriPath) {
        this.oriPath = oriPath;
    }

    public void setTag(ArrayList<ProductTag> tag) {
        this.tag = tag;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since Parcel values carry no
        // names.
        dest.writeString(this.imgUrl);
        dest.writeString(this.oriPath);
        dest.writeList(this.tag);
        dest.writeString(this.width);
        dest.writeString(this.height);
    }

    public ProductLabel(Parcel in) {
        this.imgUrl = in.readString();
        this.oriPath = in.readString();
        // A new list is created before readList because readList fills an existing list; the
        // ProductTag class loader locates that class's CREATOR.
        this.tag = new ArrayList<>();
        in.readList(this.tag, ProductTag.class.getClassLoader());
        this.width = in.readString();
        this.height = in.readString();
    }

    public static final Creator<ProductLabel> CREATOR = new Creator<ProductLabel>() {
        @Override
        public ProductLabel createFromParcel(Parcel source) {
            return new ProductLabel(source);
        }

        @Override
        public ProductLabel[] newArray(int size) {
            return new ProductLabel[size];
        }
    };
}
