/*
 * Holds an int status and a list of banks, each an int ID with a name; the list is null and the
 * status 0 until set.
 */
package com.quadelin.model;

import java.util.List;

public class BankNameList {

    public int status;
    public List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * One bank entry; its public fields can also be written directly, bypassing the setters.
     */
    public static class DataBean {

        public int im2cBankId;
        public String bankName;

        public String getBankName() {
            return bankName;
        }

        public int getIm2cBankId() {
            return im2cBankId;
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public void setIm2cBankId(int im2cBankId) {
            this.im2cBankId = im2cBankId;
        }
    }
}
