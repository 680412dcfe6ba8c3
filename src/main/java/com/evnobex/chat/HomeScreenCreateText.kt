/*
 * Body text of the Create Room dialog, naming the id that the join lookup found in neither
 * collection.
 */
package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun HomeScreenCreateText(newRoomId: MutableState<String>) {
    Text("No room ${newRoomId.value} was found. Create it and open it as its creator?")
}
