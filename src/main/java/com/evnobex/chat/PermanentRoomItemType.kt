package com.evnobex.chat

// No content type is given; the item is only looked up.
fun permanentRoomItemType(items: List<*>): (Int) -> Any? =
    { index ->
        items[index]
        null
    }
