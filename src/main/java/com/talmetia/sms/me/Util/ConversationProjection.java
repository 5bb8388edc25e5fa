package com.talmetia.sms.me.Util;

/**
 * Columns read from content://mms-sms/conversations/<thread> (sms and mms rows together).
 */
public class ConversationProjection {
    public static final String[] projection = {"transport_type", "_id", "thread_id", "address", "body", "date",
            "date_sent", "read", "type", "status", "locked", "error_code", "sub", "sub_cs", "date", "date_sent",
            "read", "m_type", "msg_box", "d_rpt", "rr", "err_type", "locked", "st", "text_only"};
}
