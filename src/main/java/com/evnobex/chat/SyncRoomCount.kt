package com.evnobex.chat

import androidx.compose.runtime.MutableState

// Keeps the count in step with the listed rooms.
fun syncRoomCount(roomList: MutableState<List<Map<String, String>>>, userCount: MutableState<Int>) {
    userCount.value = roomList.value.size
}
