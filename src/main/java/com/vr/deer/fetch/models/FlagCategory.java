package com.vr.deer.fetch.models;

import com.google.gson.a.c_2;

/**
 * Only id is matched by its Java field name. Each getter returns null for any key the response
 * lacks.
 */
public class FlagCategory {
    private Integer id;
    @c_2(a = "name_key")
    private String key;
    @c_2(a = "name_en")
    private String enName;
    @c_2(a = "name_tc")
    private String tcName;
    @c_2(a = "name_sc")
    private String scName;

    public Integer getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getEnName() {
        return enName;
    }

    public String getTcName() {
        return tcName;
    }

    public String getScName() {
        return scName;
    }
}
