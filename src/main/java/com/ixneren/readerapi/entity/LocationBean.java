/*
 * A serializable province record with a list of city beans. cities stays null until set, and
 * setCities stores the given list itself rather than a copy, so later changes to the caller's list
 * show through here.
 */
package com.ixneren.readerapi.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 省份及其城市。
 */
public class LocationBean implements Serializable {
    private String province;
    private List<CityBean> cities;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }


    public List<CityBean> getCities() { return cities; }

    public void setCities(List<CityBean> cities) {
        this.cities = cities;
    }

    /**
     * Each city carries only its name.
     */
    public static class CityBean implements Serializable {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
