/*
 * A plain carrier that subscribers branch on through getType; the conversation and the schedule id
 * are both optional and stay null unless set, so a type 2 event needs setScheduleId before it is
 * posted.
 */
package com.talmetia.sms.me.model;

/**
 * Posted on EventBus. type 0: SMS added to a stored conversation, 1: new conversation,
 * 2: scheduled message sent (scheduleId), 3: scroll only.
 */
public class MessageEvent {
    /**
     * An int field, so an event whose setType is never called reads as type 0.
     */
    private int type;
    private ConversationInfo conversation;
    private String scheduleId;

    public MessageEvent() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ConversationInfo getConversation() {
        return conversation;
    }

    public void setConversation(ConversationInfo conversation) {
        this.conversation = conversation;
    }

    public void setMessageId(String messageId) {
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }
}
