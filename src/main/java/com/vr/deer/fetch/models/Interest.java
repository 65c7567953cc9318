/*
 * Describes one selectable interest read from JSON, with Chinese and English names under their own
 * keys. It also carries UI state: whether it is selected and the id of the button view that shows
 * it.
 */
package com.vr.deer.fetch.models;

import com.google.gson.annotations.SerializedName;

public class Interest {
    private String id;
    private String field;
    @SerializedName("name_chinese")
    private String chineseName;
    @SerializedName("name_english")
    private String englishName;
    private String icon;
    /**
     * Boxed, so it can be null when the object was created without the constructor below; callers
     * unboxing getSelected must allow for that.
     */
    private Boolean isSelected;
    private Integer btnViewID;

    //button View
    public void setBtnViewID(Integer btnViewID) {
        this.btnViewID = btnViewID;
    }

    public Integer getBtnViewID() {
        return btnViewID;
    }

    //getter
    public String getId() {
        return id;
    }

    public String getChineseName() {
        return chineseName;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getField() {
        return field;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public String getIcon() { return icon;  }

    /**
     * Every interest built here starts unselected, and btnViewID stays null until setBtnViewID is
     * called.
     */
    public Interest(String id, String field, String chineseName, String englishName, String icon){
        this.id = id;
        this.field = field;
        this.chineseName = chineseName;
        this.englishName = englishName;
        this.icon = icon;
        this.isSelected = false;
    }

}
