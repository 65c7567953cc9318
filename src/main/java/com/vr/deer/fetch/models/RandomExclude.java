/*
 * Request body carrying integer ids under the JSON key ignored, not exclude.
 */
package com.vr.deer.fetch.models;

import java.util.List;

public class RandomExclude {

    private List<Integer> ignored;

    public RandomExclude(List<Integer> exclude){
        this.ignored = exclude;
    }
}
