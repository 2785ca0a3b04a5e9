/*
 * Plain mutable holder for an ad's name, position and type strings; every field starts null and
 * changes only through its setter.
 */
package com.lordavia.ad;

/**
 * 广告的名称、位置和类型
 */
public class AdInfo {
    private String name;
    private String position;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
