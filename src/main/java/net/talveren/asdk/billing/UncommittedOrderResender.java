/*
 * Commits a list of purchases one at a time, and each request starts only after the previous one
 * succeeds. execute copies the given list, and resend takes the head of the copy, commits it and,
 * on success, recurses for the rest. Once the copy is empty, onCompleted fires. A failure reports
 * that purchase through onFailed and stops the chain, leaving the remaining receipts unsent. A
 * null list gives onNotFound, and an empty list goes straight to onCompleted.
 */
package net.talveren.asdk.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.billing.util.Purchase;

public class UncommittedOrderResender {
    private List<Purchase> mReceiptList;

    public void execute(final Context context, final IabHelper helper, List<Purchase> receiptList,
            final ResendListener listener) {
        if (receiptList == null) {
            if (listener != null) {
                listener.onNotFound();
            }
            return;
        }
        // The copy serves as the queue that resend empties, so the caller's list stays unchanged.
        mReceiptList = new ArrayList<Purchase>(receiptList);
        resend(context, helper, listener);
    }

    private void resend(final Context context, final IabHelper helper, final ResendListener listener) {
        if (mReceiptList != null && mReceiptList.size() == 0) {
            complete(context, listener);
            return;
        }
        final Purchase receipt = mReceiptList.remove(0);
        Commit commit = new Commit(context);
        commit.request(receipt, helper,  new Commit.CommitListener() {
            @Override
            public void onSuccess(int status, String results) {
                // Moves on before reporting this receipt's sku, so for the last receipt
                // onCompleted fires before its sku is reported.
                resend(context, helper, listener);
                if (listener != null) {
                    listener.onSendDepositCompleteEventRequest(receipt.getSku());
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                if (listener != null) {
                    listener.onFailed(receipt);
                }
            }
        });
    }

    private void complete(final Context context, final ResendListener listener) {
        if (listener != null) {
            listener.onCompleted();
        }
    }

    public interface ResendListener {
        void onSendDepositCompleteEventRequest(String sku);

        void onCompleted();

        void onNotFound();

        void onFailed(Purchase purchase);
    }
}
