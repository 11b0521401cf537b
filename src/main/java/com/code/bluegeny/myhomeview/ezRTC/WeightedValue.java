/*
 * Holds a count and a float weight, both fixed at construction and zero by default; no method
 * changes them afterwards.
 */
package com.code.bluegeny.myhomeview.ezRTC;

public class WeightedValue {
    private int count = 0;
    private float weight = 0;

    public WeightedValue(){
        this.count = 0;
        this.weight = 0;
    }

    public WeightedValue(int count, float weight){
        this.count = count;
        this.weight = weight;
    }

    public int getCount(){
        return this.count;
    }

    public float getWeight(){
        return this.weight;
    }
}
