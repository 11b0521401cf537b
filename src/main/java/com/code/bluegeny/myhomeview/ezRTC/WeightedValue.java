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
        // The weight is stored halved. Passing 3.0 makes getWeight() return 1.5.
        this.weight = weight/2;
    }

    public int getCount(){
        return this.count;
    }

    public float getWeight(){
        return this.weight;
    }
}
