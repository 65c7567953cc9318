/*
 * Request body carrying integer ids under the key existed; the list reference is stored as given.
 */
package com.vr.deer.fetch.models;

import java.util.List;

public class RandomSingle {

    private List<Integer> existed;

    public RandomSingle(List<Integer> exclude){
        this.existed = exclude;
    }
}
