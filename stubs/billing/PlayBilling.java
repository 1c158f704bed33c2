package billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which can't be reached here. It never completes a
 * purchase, so every user stays unpaid.
 */
public final class PlayBilling {
    private PlayBilling() {
    }

    /**
     * Asks for the monthly subscription; true would mean it was bought. Always false.
     */
    public static boolean subscribe(Activity activity, String productId) {
        return false;
    }
}
