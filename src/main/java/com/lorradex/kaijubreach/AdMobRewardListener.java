/*
 * Adapts the Google Mobile Ads reward callback: each earned reward is forwarded to an AdMobBridge
 * along with the amount and ad unit id captured when this listener was built.
 */
package com.lorradex.kaijubreach;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public final class AdMobRewardListener implements OnUserEarnedRewardListener {

    public final AdMobBridge bridge;
    public final long amount;
    public final String unitId;

    public AdMobRewardListener(AdMobBridge bridge, String unitId, long amount) {
        this.bridge = bridge;
        this.amount = amount;
        this.unitId = unitId;
    }

    @Override
    public void onUserEarnedReward(RewardItem item) {
        this.bridge.onRewardEarned(this.amount, this.unitId, item);
    }
}
