/*
 * Holds the fields of one instant-message or group-chat exchange as plain mutable state, with no
 * checks on any value. msgType says which request or response the object stands for, and msgStatus
 * gives its delivery state or group action. Callers fill it through the setters and read it back
 * through the getters. The only setter with side effects is setMultiPart, which sets two fields at
 * once.
 */
package com.elvalio.itelmobiledialer.newMessaging;

/**
 * One IM or group-chat request/response. SIPProvider.sendMessage(Message) switches on both enums.
 */
public class Message {

    /**
     * The number in each constant's comment is its ordinal. A constant inserted anywhere but at
     * the end shifts every later ordinal, so any stored or compared ordinal would change meaning.
     */
    public enum MessageType {
        IM_RECEIVE,                     // 0 MESSAGE received
        IM_SEND,                        // 1 MESSAGE sent
        IM_200_OK_SEND,                 // 2 our 200 OK to a MESSAGE
        IM_200_OK_RECV,                 // 3
        IM_100_TRYING,                  // 4
        IM_404_NOT_FOUND,               // 5
        IM_ACK_RECV,                    // 6
        IM_ACK_SEND,                    // 7 ACK sent
        IM_GROUP_SUBSCRIBE_RECV,        // 8
        IM_GROUP_SUBSCRIBE_SEND,        // 9 SUBSCRIBE sent
        IM_GROUP_SUBSCRIBE_200_OK_SEND, // 10 our 200 OK to a SUBSCRIBE
        IM_GROUP_UPDATE_SEND,           // 11 UPDATE sent
        IM_GROUP_UPDATE_200_OK_SEND,    // 12 our 200 OK to an UPDATE
        IM_GROUP_INFO_SEND,             // 13 INFO sent
        IM_GROUP_UPDATE_RECV            // 14
    }

    public enum MessageStatus {
        IM_PENDING,                     // 0 sent, no answer yet
        IM_SENT,                        // 1 100 Trying
        IM_DELIVERED,                   // 2 200 OK
        IM_FAILED,                      // 3 404
        IM_RECEIVED,                    // 4 a received message
        IM_GROUP_CREATE,                // 5
        IM_GROUP_LEAVE,                 // 6
        IM_GROUP_UPDATE_ADD,            // 7
        IM_GROUP_UPDATE_REMOVE,         // 8
        IM_GROUP_UPDATE_SUBJECT_CHANGE, // 9
        IM_GROUP_QUERY                  // 10
    }

    /**
     * Neither enum field has a default, so both stay null until set. A Java switch over a null
     * enum value throws NullPointerException.
     */
    private MessageType msgType;
    private MessageStatus msgStatus;
    /**
     * String fields start as empty strings, so getters on a fresh object return non-null. The
     * setters accept null without checking, and after that the getter returns null.
     */
    private String user = "", branch = "", fromUser = "", fromTag = "", toTag = "";
    private String groupId = "", callID = "", groupMembers = "", groupName = "", msgContent = "";
    /**
     * Numbers start at 0 and multiPart at false until set.
     */
    private int sequenceNumber, multiPartNumber;
    private long timeStamp;
    private boolean multiPart;

    public MessageType getMsgType() { return msgType; }
    public void setMsgType(MessageType t) { msgType = t; }
    public MessageStatus getMsgStatus() { return msgStatus; }
    public void setMsgStatus(MessageStatus s) { msgStatus = s; }
    public String getUser() { return user; }
    public void setUser(String s) { user = s; }
    public String getBranch() { return branch; }
    public void setBranch(String s) { branch = s; }
    public String getFromUser() { return fromUser; }
    public void setFromUser(String s) { fromUser = s; }
    public String getFromTag() { return fromTag; }
    public void setFromTag(String s) { fromTag = s; }
    public String getToTag() { return toTag; }
    public void setToTag(String s) { toTag = s; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String s) { groupId = s; }
    public String getCallID() { return callID; }
    public void setCallID(String s) { callID = s; }
    public int getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(int n) { sequenceNumber = n; }
    public long getTimeStamp() { return timeStamp; }
    public void setTimeStamp(long t) { timeStamp = t; }
    public String getGroupMembers() { return groupMembers; }
    public void setGroupMembers(String s) { groupMembers = s; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String s) { groupName = s; }
    public boolean isMultiPart() { return multiPart; }
    public int getMultiPartNumber() { return multiPartNumber; }
    /**
     * The flag is only ever set, never cleared. Once setMultiPart is called with any number,
     * including 0, isMultiPart returns true for the life of the object.
     */
    public void setMultiPart(int number) { multiPart = true; multiPartNumber = number; }
    public String getMsgContent() { return msgContent; }
    public void setMsgContent(String s) { msgContent = s; }
}
