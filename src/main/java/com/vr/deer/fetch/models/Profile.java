/*
 * Read-only profile model with an id and seven Float scores, and no setters. The empty constructor
 * lets Gson create an instance before filling the fields. Each getter returns null when its key
 * was absent.
 */
package com.vr.deer.fetch.models;

public class Profile {
    private Integer id;
    private Float male;
    private Float female;
    private Float sweet;
    private Float movie;
    private Float food;
    private Float game;
    private Float talk;

    public Profile(){}

    public Integer getId() {
        return id;
    }

    public Float getMale() {
        return male;
    }

    public Float getFemale() {
        return female;
    }

    public Float getSweet() {
        return sweet;
    }

    public Float getMovie() {
        return movie;
    }

    public Float getFood() {
        return food;
    }

    public Float getGame() {
        return game;
    }

    public Float getTalk() {
        return talk;
    }
}
