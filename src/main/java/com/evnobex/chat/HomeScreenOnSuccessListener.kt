/*
 * Wraps a Kotlin lambda as a Play Services OnSuccessListener that forwards each task result
 * unchanged.
 */
package com.evnobex.chat

import com.google.android.gms.tasks.OnSuccessListener

class HomeScreenOnSuccessListener<T>(private val function: (T) -> Unit) : OnSuccessListener<T> {
    override fun onSuccess(result: T) {
        function(result)
    }
}
