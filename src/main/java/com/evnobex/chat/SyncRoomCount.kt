/*
 * Sets roomCount once to the list's present size; a later change to the list needs another call.
 */
package com.evnobex.chat

import androidx.compose.runtime.MutableState

// Keeps the count in step with the listed rooms.
fun syncRoomCount(roomList: MutableState<List<Map<String, String>>>, roomCount: MutableState<Int>) {
    roomCount.value = roomList.value.size
}
