/*
 * Mirrors the country-code reply shown in the sample below: an int status and a data object with
 * two lists, recommendCountry and allCountry. Items of both lists carry the same five fields, but
 * they are separate classes, so an item of one list cannot be added to the other without copying.
 * The class only stores values; it does no parsing or validation.
 */
package com.quadelin.model;

import java.util.List;

public class CountryCode {
    /**
     * status : 1
     * data : {"recommendCountry":[{"countryId":6,"name":"americas","initial":"","countryCode":"+1","mobileRegularExpress":""}],"allCountry":[{"countryId":6,"name":"americas","initial":"A","countryCode":"+1","mobileRegularExpress":""}]}
     */

    private int status;
    /**
     * Null until setData is called, and status reads 0 until setStatus is called.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static class DataBean {
        /**
         * Null until set; in the sample, this list's entries leave initial empty.
         */
        private List<RecommendCountryBean> recommendCountry;
        /**
         * Null until set; in the sample, its entries carry an initial such as "A" for "americas".
         */
        private List<AllCountryBean> allCountry;

        public List<AllCountryBean> getAllCountry() {
            return allCountry;
        }

        public List<RecommendCountryBean> getRecommendCountry() {
            return recommendCountry;
        }

        public void setAllCountry(List<AllCountryBean> allCountry) {
            this.allCountry = allCountry;
        }

        public void setRecommendCountry(List<RecommendCountryBean> recommendCountry) {
            this.recommendCountry = recommendCountry;
        }

        /**
         * One recommended entry; countryId reads 0 and the strings read null until set.
         */
        public static class RecommendCountryBean {
            /**
             * countryId : 6
             * name : americas
             * initial :
             * countryCode : +1
             * mobileRegularExpress :
             */

            private int countryId;
            private String name;
            private String initial;
            /**
             * Per the sample, the code keeps its leading plus, as in "+1", so it is held as text,
             * not a number.
             */
            private String countryCode;
            /**
             * Stored as plain text, empty in the sample; nothing here compiles or applies it.
             */
            private String mobileRegularExpress;

            public String getCountryCode() {
                return countryCode;
            }

            public int getCountryId() {
                return countryId;
            }

            public String getInitial() {
                return initial;
            }

            public String getMobileRegularExpress() {
                return mobileRegularExpress;
            }

            public String getName() {
                return name;
            }

            public void setCountryCode(String countryCode) {
                this.countryCode = countryCode;
            }

            public void setCountryId(int countryId) {
                this.countryId = countryId;
            }

            public void setInitial(String initial) {
                this.initial = initial;
            }

            public void setMobileRegularExpress(String mobileRegularExpress) {
                this.mobileRegularExpress = mobileRegularExpress;
            }

            public void setName(String name) {
                this.name = name;
            }
        }

        /**
         * Same five fields and accessors as RecommendCountryBean, yet a distinct type.
         */
        public static class AllCountryBean {
            /**
             * countryId : 6
             * name : americas
             * initial : A
             * countryCode : +1
             * mobileRegularExpress :
             */

            private int countryId;
            private String name;
            /**
             * Holds "A" in the sample, the first letter of "americas" in upper case.
             */
            private String initial;
            private String countryCode;
            /**
             * Text as received, empty in the sample.
             */
            private String mobileRegularExpress;

            public String getCountryCode() {
                return countryCode;
            }

            public int getCountryId() {
                return countryId;
            }

            public String getInitial() {
                return initial;
            }

            public String getMobileRegularExpress() {
                return mobileRegularExpress;
            }

            public String getName() {
                return name;
            }

            public void setCountryCode(String countryCode) {
                this.countryCode = countryCode;
            }

            public void setCountryId(int countryId) {
                this.countryId = countryId;
            }

            public void setInitial(String initial) {
                this.initial = initial;
            }

            public void setMobileRegularExpress(String mobileRegularExpress) {
                this.mobileRegularExpress = mobileRegularExpress;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
