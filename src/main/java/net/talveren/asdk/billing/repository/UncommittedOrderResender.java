/*
 * Commits a list of receipts through PurchaseUseCase.commit one after another, starting each only
 * after the previous result arrives. Success results are counted, Pending results continue without
 * being counted, and any other result stops the run with onFailed for that receipt. At the end it
 * reports onCompleted if anything succeeded, otherwise onNotFound, which is also reported at once
 * for an empty list.
 */
package net.talveren.asdk.billing.repository;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.billing.model.PurchaseResult;

public class UncommittedOrderResender {
    /**
     * Reset by execute and incremented only for Success results.
     */
    private int purchasedResentCount;

    @NonNull
    @VisibleForTesting
    List<Purchase> mReceiptList = new ArrayList<>();

    public interface ResendListener {
        void onNotFound();
        void onCompleted();
        void onFailed(@NonNull Purchase purchase);
    }

    void execute(@NonNull PurchaseUseCase puc,
                 @NonNull List<Purchase> purchases,
                 @NonNull ResendListener listener) {
        // Copies the input so that removing entries here leaves the caller's list intact.
        mReceiptList.clear();
        purchasedResentCount = 0;

        mReceiptList.addAll(purchases);

        if (mReceiptList.size() == 0) {
            listener.onNotFound();
            return;
        }

        resend(puc, listener);
    }

    private void resend(@NonNull final PurchaseUseCase puc,
                        @NonNull final ResendListener listener) {
        if (mReceiptList.size() == 0) {
            complete(listener);
            return;
        }

        final Purchase receipt = mReceiptList.remove(0);

        // try to commit.
        puc.commit(receipt, new PurchaseUseCase.PurchaseResultListener() {
            @Override
            public void onFinished(@NonNull PurchaseResult result) {

                // Example: Success then Pending gives a count of 1 and onCompleted; Pending then
                // Pending gives onNotFound.
                switch (result.getResultType()) {
                    case Success:
                        purchasedResentCount++;
                        // fall through
                    case Pending:
                        resend(puc, listener);
                        break;
                    default:
                        listener.onFailed(receipt);
                        break;
                }
            }
        });
    }

    private void complete(@NonNull ResendListener listener) {
        if (purchasedResentCount > 0) {
            listener.onCompleted();
        } else {
            listener.onNotFound();
        }
    }
}
