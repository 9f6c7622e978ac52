/*
 * Creates a BillingProcessor in onCreate with this activity as its handler. isPurchased and
 * isAdsDisabled then report whether the REMOVE_ADS product is owned.
 */
package com.drarilia.dda;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.a.a.a.a.BillingProcessor;
import com.a.a.a.a.h;

/**
 * Activity base that owns the billing processor: removing ads is the one product.
 */
public class BaseActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    static final String REMOVE_ADS = "remove_ads";
    private BillingProcessor billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling isPurchased or showAds before onCreate reaches this line throws a
        // NullPointerException.
        billing = new BillingProcessor(this, this);
    }

    public boolean isPurchased() {
        return billing.isPurchased(REMOVE_ADS);
    }

    public boolean isAdsDisabled() {
        return isPurchased();
    }

    /** Starts the purchase that removes ads. */
    public void showAds() {
        billing.purchase(this, REMOVE_ADS);
    }

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * The billing callbacks are left empty.
     */
    @Override
    public void onBillingInitialized() {
    }

    public void onPurchasesRestored() {
    }

    public void onPurchaseUpdated(String productId, h details) {
    }
}
