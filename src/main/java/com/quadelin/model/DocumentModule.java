/*
 * Mutable holder for text fields, a raw map, a list of ProductLabel, a list of ID strings and an
 * int source. Every field starts null, or 0 for wearSource. Each setter stores the reference it is
 * given without copying, so later changes to a passed list or map show through the getters.
 */
package com.quadelin.model;

import java.util.ArrayList;
import java.util.Map;

public class DocumentModule {
    private String content;
    /**
     * Raw Map with no key or value types, so readers must cast what they take out.
     */
    private Map expandJson;
    private ArrayList<ProductLabel> imageLabelInfo;
    private String operateType;
    private ArrayList<String> spuIds;
    private String title;
    private String wearNo;
    private int wearSource;

    /**
     * No-argument constructor that leaves every field at its default until setters fill it.
     */
    public DocumentModule() {
    }


    public String getContent() {
        return this.content;
    }

    public Map getExpandJson() {
        return this.expandJson;
    }

    public ArrayList<ProductLabel> getImageLabelInfo() {
        return this.imageLabelInfo;
    }

    public String getOperateType() {
        return this.operateType;
    }

    public ArrayList<String> getSpuIds() {
        return this.spuIds;
    }

    public String getTitle() {
        return this.title;
    }

    public String getWearNo() {
        return this.wearNo;
    }

    public int getWearSource() {
        return this.wearSource;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExpandJson(Map expandJson) {
        this.expandJson = expandJson;
    }

    public void setImageLabelInfo(ArrayList<ProductLabel> imageLabelInfo) {
        this.imageLabelInfo = imageLabelInfo;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public void setSpuIds(ArrayList<String> spuIds) {
        this.spuIds = spuIds;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWearNo(String wearNo) {
        this.wearNo = wearNo;
    }

    public void setWearSource(int wearSource) {
        this.wearSource = wearSource;
    }

}
