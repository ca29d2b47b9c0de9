package com.cydefen.sdk;

/**
 * A purchase to validate: the item, the store's receipt and its signature.
 */
public class PurchasedItem {
    private String m_itemId;
    private String m_receipt;
    private String m_signature;

    public PurchasedItem(String itemId, String receipt, String signature) {
        m_itemId = itemId;
        m_receipt = receipt;
        m_signature = signature;
    }

    public String getItemId() {
        return m_itemId;
    }

    public String getReceipt() {
        return m_receipt;
    }

    public String getSignature() {
        return m_signature;
    }
}
