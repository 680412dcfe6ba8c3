package com.evnobex.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun HomeScreenCreateText(newroom: MutableState<String>) {
    Text("No room ${newroom.value} was found. Create it and open it as its creator?")
}
