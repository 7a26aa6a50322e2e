/*
 * Mutable holder for one recent chat-room entry: the room's identity, display data (name, sex,
 * photo bitmap and photo URL, linked friend record), its last message text, timestamp and subject,
 * event IDs and a tag. Each field has a plain getter and setter, except newNum, which is set only
 * in the constructor and is the only value compareTo reads, so sorting a list of these puts the
 * largest newNum first.
 */
package com.renrono.chatroom.entity;

import android.graphics.Bitmap;

import com.renrono.mihuaer.FirendItem;

public class RecentItem implements Comparable<RecentItem> {
	
	/**
	 * newNum has no setter, so the sort key of an item cannot change after it is built.
	 */
	public RecentItem(int _newnum){
		
		this.newNum = _newnum;
	    }
	private FirendItem RoomData;
	private String RoomSex;
	private Bitmap RoomPhoto;
	private String RoomName;
	private String RoomEventName;
	private String RoomID;
	private String RoomPhotoUrl;
	private String RoomMessage;
	
	public String getRoomMessage() {
		return RoomMessage;
	}
	public void setRoomMessage(String roomMessage) {
		RoomMessage = roomMessage;
	}
	public String getRoomMsgTimeStamp() {
		return RoomMsgTimeStamp;
	}
	public void setRoomMsgTimeStamp(String roomMsgTimeStamp) {
		RoomMsgTimeStamp = roomMsgTimeStamp;
	}
	public String getRoomMsgSubject() {
		return RoomMsgSubject;
	}
	public void setRoomMsgSubject(String roomMsgSubject) {
		RoomMsgSubject = roomMsgSubject;
	}
	private String RoomMsgTimeStamp;
	private String RoomMsgSubject;
	private String RoomEventID;
	private String RoomEventPacketID;
	private String RoomTag;
	private int newNum;
	
	
	public String getRoomEventID() {
		return RoomEventID;
	}
	public void setRoomEventID(String roomEventID) {
		RoomEventID = roomEventID;
	}
	public String getRoomEventPacketID() {
		return RoomEventPacketID;
	}
	public void setRoomEventPacketID(String roomEventPacketID) {
		RoomEventPacketID = roomEventPacketID;
	}
	public String getRoomTag() {
		return RoomTag;
	}
	public void setRoomTag(String roomTag) {
		RoomTag = roomTag;
	}
	public String getRoomPhotoUrl() {
		return RoomPhotoUrl;
	}
	public void setRoomPhotoUrl(String roomPhotoUrl) {
		RoomPhotoUrl = roomPhotoUrl;
	}
	/**
	 * Sorts in descending order of newNum. For example, with this.newNum 2 and another.newNum 5 it
	 * returns 5 - 2 = 3, which is positive, so this item sorts after the other.
	 */
	@Override
	public int compareTo(RecentItem another) {
		 return another.newNum - this.newNum;
	}
	public FirendItem getRoomData() {
		return RoomData;
	}
	public void setRoomData(FirendItem roomData) {
		RoomData = roomData;
	}
	
	public String getRoomSex() {
		return RoomSex;
	}
	public void setRoomSex(String roomSex) {
		RoomSex = roomSex;
	}
	public Bitmap getRoomPhoto() {
		return RoomPhoto;
	}
	public void setRoomPhoto(Bitmap roomPhoto) {
		RoomPhoto = roomPhoto;
	}
	public String getRoomName() {
		return RoomName;
	}
	public void setRoomName(String roomName) {
		RoomName = roomName;
	}
	public String getRoomEventName() {
		return RoomEventName;
	}
	public void setRoomEventName(String roomEventName) {
		RoomEventName = roomEventName;
	}
	public String getRoomID() {
		return RoomID;
	}
	public void setRoomID(String roomID) {
		RoomID = roomID;
	}
	
}
