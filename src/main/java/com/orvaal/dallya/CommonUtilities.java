package com.orvaal.dallya;

/**
 * Values shared by the activity and the plugins.
 */
public class CommonUtilities {
    /**
     * Product id of the chat subscription in the store.
     */
    public static String getChatSku() {
        return "chat_subscription";
    }
}
