/*
 * Renders a TopAppBar with a transparent container over the caller's gradient brush. The overflow
 * menu's open state is local to this composable. Each item closes the menu and then navigates to
 * its route. The referral route carries the login id as a path argument.
 */
package com.evnobex.chat

import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

/**
 * Home's top bar. Its menu is the only way to the account pages: the display name, the password
 * and the referral page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreenTopBar(
    brush: Brush,
    scope: CoroutineScope,
    navController: NavController,
    loginId: String,
    selectedTabIndex: MutableState<Int>,
    showCreateDialog: MutableState<Boolean>
) {
    // The menu starts closed and closes again on dismiss or on any item click.
    var menuExpanded by remember { mutableStateOf(false) }
    // The transparent containerColor lets the background(brush) modifier show through; with the
    // default container colour the bar would paint over the gradient.
    TopAppBar(
        title = { Text("Evnobex", fontWeight = FontWeight.Bold, color = Color.White) },
        modifier = Modifier.background(brush),
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        actions = {
            IconButton(onClick = { menuExpanded = true }) {
                // White tint matches the title, since the bar takes the brush's colours rather
                // than the theme's.
                Icon(Icons.Default.MoreVert, contentDescription = "Menu", tint = Color.White)
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                // Pairs of label and route, in menu order. For example, login "ab12" opens
                // referralPage/ab12.
                listOf(
                    "Change Name" to "name_screen",
                    "Change Password" to "change_password",
                    "Referral" to "referralPage/$loginId"
                ).forEach { (label, route) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = {
                        menuExpanded = false
                        navController.navigate(route)
                    })
                }
            }
        }
    )
}
