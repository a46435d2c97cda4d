/*
 * Mirrors a banner reply: an int status and a list of promotion banners whose snake_case fields
 * match the reply's key names. Times, links and image values stay strings, and nothing here parses
 * them. Every field is public as well as having a getter and a setter; unset ints read 0 and unset
 * strings null.
 */
package com.quadelin.model;

import java.util.List;

public class GuideBanner {

    public int status;
    /**
     * Null until set, so callers check it before iterating.
     */
    public List<PromotionBannersBean> promotionBanners;

    public List<PromotionBannersBean> getPromotionBanners() {
        return promotionBanners;
    }

    public int getStatus() {
        return status;
    }

    public void setPromotionBanners(List<PromotionBannersBean> promotionBanners) {
        this.promotionBanners = promotionBanners;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * One banner entry; its ints read 0 until set, which the class does not distinguish from a
     * real 0.
     */
    public static class PromotionBannersBean {

        /**
         * An int code; the meaning of each value is not defined here.
         */
        public int banner_type;
        public int promotion_id;
        public int banner_id;
        /**
         * Kept as a string in whatever format the reply uses; compare or parse it elsewhere.
         */
        public String start_time;
        public String updated_at;
        /**
         * banner_img, poster_img and poster_img_ios are independent fields; setting one leaves the
         * others unchanged.
         */
        public String banner_img;
        /**
         * forward_url and banner_link are separate strings; nothing here picks one over the other.
         */
        public String forward_url;
        public String description;
        /**
         * created_at and updated_at are stored as given, with no check that one follows the other.
         */
        public String created_at;
        public String banner_link;
        public int banner_pos_id;
        public String poster_img;
        /**
         * A single string; nothing here splits it into per-device links.
         */
        public String poster_img_ios;
        /**
         * resource_id is a string, while banner_id and promotion_id are ints.
         */
        public String resource_id;
        public String resource_url;

        /**
         * Accessor names keep the underscores of the fields they read.
         */
        public int getBanner_id() {
            return banner_id;
        }

        public String getBanner_img() {
            return banner_img;
        }

        public String getBanner_link() {
            return banner_link;
        }

        public int getBanner_pos_id() {
            return banner_pos_id;
        }

        public int getBanner_type() {
            return banner_type;
        }

        public String getCreated_at() {
            return created_at;
        }

        public String getDescription() {
            return description;
        }

        public String getForward_url() {
            return forward_url;
        }

        public String getPoster_img() {
            return poster_img;
        }

        public String getPoster_img_ios() {
            return poster_img_ios;
        }

        public int getPromotion_id() {
            return promotion_id;
        }

        public String getResource_id() {
            return resource_id;
        }

        public String getResource_url() {
            return resource_url;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getUpdated_at() {
            return updated_at;
        }

        public void setBanner_id(int banner_id) {
            this.banner_id = banner_id;
        }

        public void setBanner_img(String banner_img) {
            this.banner_img = banner_img;
        }

        public void setBanner_link(String banner_link) {
            this.banner_link = banner_link;
        }

        public void setBanner_pos_id(int banner_pos_id) {
            this.banner_pos_id = banner_pos_id;
        }

        public void setBanner_type(int banner_type) {
            this.banner_type = banner_type;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setForward_url(String forward_url) {
            this.forward_url = forward_url;
        }

        public void setPoster_img(String poster_img) {
            this.poster_img = poster_img;
        }

        public void setPoster_img_ios(String poster_img_ios) {
            this.poster_img_ios = poster_img_ios;
        }

        public void setPromotion_id(int promotion_id) {
            this.promotion_id = promotion_id;
        }

        public void setResource_id(String resource_id) {
            this.resource_id = resource_id;
        }

        public void setResource_url(String resource_url) {
            this.resource_url = resource_url;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        public void setUpdated_at(String updated_at) {
            this.updated_at = updated_at;
        }
    }
}
