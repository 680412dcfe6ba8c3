/*
 * Navigates to permanent_room/<loginId> when invoked, ignoring its Void? argument so it fits a
 * success-listener callback.
 */
package com.evnobex.chat

import androidx.navigation.NavController

/**
 * Room creation success, then navigate
 */
class NavigateToRoom(
    private val navController: NavController,
    private val loginId: String
) : (Void?) -> Unit
{

    override operator fun invoke(v: Void?) {
        navController.navigate("permanent_room/$loginId")
    }
}
