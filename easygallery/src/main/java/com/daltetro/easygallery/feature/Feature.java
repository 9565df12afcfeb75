/*
 * Purchasable features, each with a shared-preferences key recording whether it is unlocked and an
 * identifier returned by getPaypalId. FeatureManager treats ALL's key as unlocking every feature.
 */
package com.daltetro.easygallery.feature;

public enum Feature {
    HIDE("com.daltetro.easygallery.1", "1"),
    PICTURE("com.daltetro.easygallery.2", "2"),
    VIDEO("com.daltetro.easygallery.3", "3"),
    DOWNLOAD("com.daltetro.easygallery.4", "4"),
    ALL("com.daltetro.easygallery.100", "100");

    private final String prefKey;
    private final String paypalId;

    private Feature(final String prefKey, final String paypalId) {
        this.prefKey = prefKey;
        this.paypalId = paypalId;
    }

    public String getPrefKey() {
        return prefKey;
    }

    public String getPaypalId() {
        return paypalId;
    }
}
