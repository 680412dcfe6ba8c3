/*
 * Renders one tile of a lazy grid, picking its title, icon and background brush from a list by
 * index. A started animation loop advances an Animatable, and a draw modifier reads it together
 * with an alpha derived from its progress to paint the shine. Clicks go to a shared handler built
 * from the navigation, database and dialog state passed in, and are disabled while the shared lock
 * flag is set.
 */
package com.evnobex.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.LaunchedEffect

/**
 * One instance serves every cell, since only the index varies; the MutableState fields are shared
 * with the caller, which reads and writes them too.
 */
class HomeScreenItem(
    private val items: List<Triple<String, ImageVector, Brush>>,
    private val navController: NavController,
    private val db: FirebaseFirestore,
    private val loginId: String,
    private val onCreateRoom: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val clickLocked: MutableState<Boolean>,
    private val showRoomInputDialog: MutableState<Boolean>,
    private val liveUsersInRoom: MutableState<Int>
) {

    /**
     * Being an operator, an instance is called like a function from the grid's item block; index
     * must lie within items or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val (title, icon, brush) = items[index]

        val isGoPremium = title == "Go Premium"
        // Remembered so the animation's progress survives recomposition; a tile newly entering
        // composition starts again from 0.
        val shineAnim = remember { Animatable(0f) }


        // Keyed on Unit, each effect starts once when the tile enters composition and is cancelled
        // when it leaves; the premium tile gets its own looping animation while the others are
        // given their index.
        if (isGoPremium) {
            LaunchedEffect(Unit) { with(ShineLoop(shineAnim)) { start() } }
        } else {
            LaunchedEffect(Unit) { with(IndexedShine(index, shineAnim)) { start() } }
        }
        // Alpha stays at 1 until progress reaches 0.9, then starts at 0.9 and falls by 10 per unit
        // of further progress, so 0.95 gives 0.9 - 0.05 * 10 = 0.4.
        val shineAlpha = if (shineAnim.value < 0.9f) 1f else 0.9f - (shineAnim.value - 0.9f) * 10f

        // The clip comes before the background and the shine drawing, so both stay inside the
        // rounded corners.
        Box(
            modifier = Modifier
                .padding(8.dp)
                .width(170.dp)
                .height(150.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(brush)
                .graphicsLayer(alpha = 1f)
                .drawWithContent(ShineDrawScope(shineAnim, shineAlpha))
                .clickable(
                    enabled = !clickLocked.value,
                    onClick = createHomeLabelClickHandler(
                        label = title,
                        navController = navController,
                        db = db,
                        loginId = loginId,
                        onCreateRoom = onCreateRoom,
                        scope = coroutineScope,
                        clickLocked = clickLocked,
                        showRoomInputDialog = showRoomInputDialog
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    modifier = Modifier.size(32.dp),
                    tint = Color.Black
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = title,
                    color = Color.Black,
                    fontWeight = FontWeight.Medium
                )
                // The online count appears only on the tile titled exactly "Premium Chat", and
                // reading liveUsersInRoom.value here makes the tile recompose whenever the count
                // changes.
                if (title == "Premium Chat") {
                    Text(
                        text = "${liveUsersInRoom.value} users are online",
                        color = Color.Green,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
