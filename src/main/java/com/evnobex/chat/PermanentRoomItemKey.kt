package com.evnobex.chat

// Maps a list index to the caller's key for the item at that index.
fun permanentRoomItemKey(key: (Int, Any?) -> Any, items: List<*>): (Int) -> Any =
    { index -> key(index, items[index]) }
