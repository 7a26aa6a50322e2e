/*
 * Holds one process-wide static flag, false until set, with a getter and setter.
 */
package com.renrono.chatroom;

public class ChatRoomConfig {
	private static boolean isFromChatRoom = false;

	public static boolean isFromChatRoom() {
		return isFromChatRoom;
	}

	public static void setFromChatRoom(boolean isFromChatRoom) {
		ChatRoomConfig.isFromChatRoom = isFromChatRoom;
	}
}
