// Stand-in for the item fields shared by Answers' AddToCartEvent and PurchaseEvent
// (com.crashlytics.android.answers).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public abstract class ItemEvent<T extends ItemEvent<T>> extends AnswersEvent<T> {
    /**
     * Kept as the BigDecimal given; Answers stores the price converted to micros.
     */
    public T putItemPrice(BigDecimal price) {
        return put("itemPrice", price);
    }

    public T putCurrency(Currency currency) {
        return put("currency", currency);
    }

    public T putItemName(String name) {
        return put("itemName", name);
    }

    public T putItemType(String type) {
        return put("itemType", type);
    }

    public T putItemId(String id) {
        return put("itemId", id);
    }
}
