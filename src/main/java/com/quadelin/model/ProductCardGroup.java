/*
 * Names a group of product cards and passes the list between Android components as a Parcelable.
 * The list given to the constructor or setter is stored as the same reference, so later changes by
 * the caller show up in the group, and addProducts changes the caller's list.
 */
package com.quadelin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProductCardGroup implements Parcelable {
    private ArrayList<ProductCard> mProductSource;
    private String groupName;

    public ProductCardGroup() {
    }

    public ProductCardGroup(String groupName, ArrayList<ProductCard> source){
        this.groupName = groupName;
        this.mProductSource = source;
    }

    public void addProducts(ArrayList<ProductCard> products) {
        // Does nothing while no list has been set, as after the no-argument constructor; otherwise
        // it appends every card and keeps duplicates.
        if(mProductSource != null)
            mProductSource.addAll(products);
    }

    public String getGroupName() {
        return groupName;
    }

    public ArrayList<ProductCard> getProductSource() {
        return mProductSource;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setProductSource(ArrayList<ProductCard> mProductSource) {
        this.mProductSource = mProductSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.groupName);
        dest.writeList(this.mProductSource);
    }

    public ProductCardGroup(Parcel in) {
        this.groupName = in.readString();
        // Reading always yields a fresh non-null list; the ProductCard class loader lets readList
        // find that class's CREATOR for each element.
        this.mProductSource = new ArrayList<>();
       in.readList(this.mProductSource, ProductCard.class.getClassLoader());
    }

    public static final Parcelable.Creator<ProductCardGroup> CREATOR = new Parcelable.Creator<ProductCardGroup>() {
        @Override
        public ProductCardGroup createFromParcel(Parcel source) {
            return new ProductCardGroup(source);
        }

        @Override
        public ProductCardGroup[] newArray(int size) {
            return new ProductCardGroup[size];
        }
    };
}
