/*
 * One live room, parsed by Gson from the data array of a sub-channel answer in
 * NetworkRequestImpl.getSubChannel. It also has two display fields, roomSrc and nickname, that
 * only their setters fill. Apart from the two setters, every field is read-only once parsed.
 * RoomInfoAdapter shows roomSrc, nickname, online, price_desc and class_time.
 */
package com.example.meng.videolive.bean;

public class RoomInfo {
    private int id;
    private String sessionId;
    private int cf_id;
    private String sname;
    private int online;
    private int price;
    /**
     * price_desc is the text shown in the row. The int price is not read by RoomInfoAdapter.
     */
    private String price_desc;
    private String class_time;
    private String class_desc;
    // Not in the answer: LiveFragment sets them for the room row.
    private String roomSrc;
    private String nickname;

    public int getId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getCf_id() {
        return cf_id;
    }

    public String getSname() {
        return sname;
    }

    public int getOnline() {
        return online;
    }

    public int getPrice() {
        return price;
    }

    public String getPrice_desc() {
        return price_desc;
    }

    public String getClass_time() {
        return class_time;
    }

    public String getClass_desc() {
        return class_desc;
    }

    public String getRoomSrc() {
        return roomSrc;
    }

    public void setRoomSrc(String roomSrc) {
        this.roomSrc = roomSrc;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
