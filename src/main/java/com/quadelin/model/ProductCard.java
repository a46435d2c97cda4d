/*
 * Holds one product's data for display and selection, and carries it between Android components as
 * a Parcelable. Identity rests on spuId alone: equals and hashCode both ignore every other field,
 * so lists and sets treat two cards with the same spuId as one product. writeToParcel and the
 * Parcel constructor must walk the fields in the same order, and CREATOR is the entry point
 * Android uses to rebuild cards from a Parcel.
 */
package com.quadelin.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * 类描述: 商品
 */
public class ProductCard implements Parcelable {
    private String spuId;
    private String spuName;
    private String coverImg;
    private boolean isCheck;
    private int saleStatus;
    private String categoryName;
    private String tagName;
    private String spuViewCoefficient;
    private boolean newProductOfSeason;

    /**
     * Fields not passed here keep Java defaults: saleStatus 0, newProductOfSeason false, and
     * categoryName, tagName and spuViewCoefficient null.
     */
    public ProductCard(String spuId, String spuName, String coverImg, boolean isCheck) {
        this.spuId = spuId;
        this.spuName = spuName;
        this.coverImg = coverImg;
        this.isCheck = isCheck;
    }

    public ProductCard(String spuId, String spuName, String coverImg, String spuViewCoefficient, boolean isCheck) {
        this.spuId = spuId;
        this.spuName = spuName;
        this.coverImg = coverImg;
        this.isCheck = isCheck;
        this.spuViewCoefficient = spuViewCoefficient;
    }

    /**
     * Two cards are equal when their spuId values match, whatever their names, images or check
     * state; for example a checked and an unchecked card with spuId "A" compare equal, so list
     * contains or remove finds either one.
     */
    @Override
    public boolean equals(@Nullable Object obj){
        if (this == obj){
            return true;
        }
        if (obj == null){
            return false;
        }
        if (this.getClass() != obj.getClass()){
            return false;
        }
        ProductCard card = (ProductCard) obj;
        // The same reference, including both being null, counts as equal before the null-safe
        // string compare below runs.
        if (this.spuId == card.spuId){
            return true;
        }
        if (this.spuId == null){
            if (card.spuId != null){
                return false;
            }
        }else if (!this.spuId.equals(card.spuId)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only spuId, so equal cards always share a hash code as HashMap and HashSet
        // require; a null spuId hashes to 0.
        return spuId == null ? 0 : spuId.hashCode();
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public int getSaleStatus() {
        return saleStatus;
    }

    public void setSaleStatus(int saleStatus) {
        this.saleStatus = saleStatus;
    }

    public String getSpuId() {
        return spuId;
    }

    public void setSpuId(String spuId) {
        this.spuId = spuId;
    }

    public String getSpuName() {
        return spuName;
    }

    public void setSpuName(String spuName) {
        this.spuName = spuName;
    }

    public String getSpuViewCoefficient() {
        return spuViewCoefficient;
    }

    public void setSpuViewCoefficient(String spuViewCoefficient) {
        this.spuViewCoefficient = spuViewCoefficient;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public boolean isNewProductOfSeason() {
        return newProductOfSeason;
    }

    public void setNewProductOfSeason(boolean newProductOfSeason) {
        this.newProductOfSeason = newProductOfSeason;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format; adding a field means inserting it at the same
        // position in the Parcel constructor, or every later read picks up the wrong value.
        dest.writeString(this.spuId);
        dest.writeString(this.spuName);
        dest.writeString(this.coverImg);
        // The boolean is stored as byte 1 or 0 and read back with any nonzero value meaning true.
        dest.writeByte((byte)(isCheck?1:0));
        dest.writeInt(this.saleStatus);
        dest.writeString(this.categoryName);
        dest.writeString(this.tagName);
        dest.writeString(this.spuViewCoefficient);
        dest.writeInt((byte)(this.newProductOfSeason?1:0));
    }

    public ProductCard(Parcel in) {
        this.spuId = in.readString();
        this.spuName = in.readString();
        this.coverImg = in.readString();
        this.isCheck = in.readByte() != 0;
        this.saleStatus = in.readInt();
        this.categoryName = in.readString();
        this.tagName = in.readString();
        this.spuViewCoefficient = in.readString();
        this.newProductOfSeason = in.readByte() != 0;
    }

    public static final Creator<ProductCard> CREATOR = new Creator<ProductCard>() {
        @Override
        public ProductCard createFromParcel(Parcel source) {
            return new ProductCard(source);
        }

        @Override
        public ProductCard[] newArray(int size) {
            return new ProductCard[size];
        }
    };
}
