package com.google.android.gms.ads.reward;

/** Stand-in for AdMob's RewardItem (never handed out: no rewarded video ever loads). */
public interface RewardItem {
    String getType();
    int getAmount();
}
