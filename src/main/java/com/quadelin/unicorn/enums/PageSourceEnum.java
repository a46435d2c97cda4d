/*
 * Maps integer page-source codes to constants that carry a Chinese display name, with UNKNOWN (-1)
 * as the fallback.
 */
package com.quadelin.unicorn.enums;

import java.util.Arrays;

public enum PageSourceEnum {
    SPU_DETAIL(1, "商品详情页"),
    ORDER_DETAIL(2, "订单详情"),
    USER_CENTER(3, "个人中心"),
    UNKNOWN(-1, "未知");

    private Integer source;
    private String name;

    PageSourceEnum() {
    }

    PageSourceEnum(Integer source, String name) {
        this.source = source;
        this.name = name;
    }

    /**
     * Searches values() in order and matches on the boxed code; a null or unlisted code, such as
     * an unset int field's 0, yields UNKNOWN.
     */
    public static PageSourceEnum getBySource(Integer source) {
        return Arrays.stream(values())
                .filter(value -> value.getSource().equals(source))
                .findFirst()
                .orElse(UNKNOWN);
    }

    public String getName() {
        return name;
    }


    public Integer getSource() {
        return source;
    }
}
