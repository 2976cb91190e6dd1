package com.beltatra.view;

import com.beltatra.message.Message2;

/**
 * Told when a chat row is ticked or unticked while the message list is in edit mode.
 */
public interface ListChatEditingListener {
    void onItemSelected(Message2 message, boolean selected);
}
