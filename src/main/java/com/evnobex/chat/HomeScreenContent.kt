/*
 * Lays out the home screen as one column: a greeting row with a notification bell and its
 * dropdown, an optional premium badge with a looping shine, a swipeable banner card with page
 * dots, a two-column tile grid, and help and logout buttons. The composable keeps almost no state
 * of its own. The banner index, the menu's open flag and the click lock all come from the caller
 * and change only through the setter lambdas it passes in. The banner and bottom buttons are
 * disabled while clickLocked is true, set it on tap and clear it from a coroutine on scope. The
 * same lock, with navigation, database and room state, is handed unchanged to each grid tile
 * through HomeScreenItem.
 */
package com.evnobex.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * setCurrentBannerIndex takes an updater from the old index to the new one. The swipe handler can
 * then work from the latest index instead of the value captured when the gesture loop started.
 */
@Composable
fun HomeScreenContent(
    padding: PaddingValues,
    gradientBrush: Brush,
    loginId: String,
    context: Context,
    navController: NavController,
    db: FirebaseFirestore,
    showNotifications: Boolean,
    hasUnread: Boolean,
    isPremium: Boolean,
    expiryDateFormatted: String?,
    banners: List<Map<String, String>>,
    currentBannerIndex: Int,
    clickLocked: MutableState<Boolean>,
    gridItems: List<Triple<String, ImageVector, Brush>>,
    showRoomInputDialog: MutableState<Boolean>,
    liveUsersInRoom: MutableState<Int>,
    notificationMenuItems: @Composable ColumnScope.() -> Unit,
    onCreateRoom: () -> Unit,
    onLogout: () -> Unit,
    setShowNotifications: (Boolean) -> Unit,
    setClickLocked: (Boolean) -> Unit,
    setCurrentBannerIndex: ((Int) -> Int) -> Unit,
    setShowRoomInputDialog: (Boolean) -> Unit,
    scope: CoroutineScope
) {
    // The two paddings stack: the caller's insets first, then a fixed 16.dp margin inside them.
    // The gradient is drawn before either padding, so it also fills the area behind the insets.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(gradientBrush)
            .padding(padding)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the greeting all the width the bell does not need, so a long id
            // wraps instead of pushing the bell off the row.
            Text(
                text = "WELCOME, $loginId!",
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                modifier = Modifier.weight(1f)
            )

            // The bell, its unread dot and the dropdown share this box, so the menu is anchored to
            // the bell and the dot can be aligned to the box's top end.
            Box(
                modifier = Modifier.wrapContentSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The bell toggles the menu open and closed; the menu's own dismiss request only
                // closes it.
                IconButton(
                    onClick = {
                        setShowNotifications(!showNotifications)
                    }
                ) {
                    HomeScreenIcon(
                        imageVector = Icons.Default.Notifications
                    )
                }

                // A 10.dp red dot sits over the bell's top-right corner, nudged 2.dp inward on
                // each axis, and is shown only while hasUnread is true.
                if (hasUnread) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .align(Alignment.TopEnd)
                            .offset(x = (-2).dp, y = 2.dp)
                            .background(Color.Red, shape = CircleShape)
                    )
                }
                // The open state is the caller's showNotifications, so the menu stays open across
                // recompositions until the bell or a dismiss sets it false.
                DropdownMenu(
                    expanded = showNotifications,
                    onDismissRequest = { setShowNotifications(false) },
                    modifier = Modifier
                        .width(320.dp)
                        .background(Color(0xFF1C1C1E))
                        .clip(RoundedCornerShape(16.dp))

                ) {
                    // The menu's rows come entirely from the caller and run in the menu's column
                    // scope.
                    notificationMenuItems()
                }
            }
        }

        // The badge needs both the premium flag and a formatted expiry; a premium user with a null
        // date sees no badge.
        if (isPremium && expiryDateFormatted != null) {
            // The shine position is remembered so recomposition keeps it; it restarts at -200 only
            // when the badge leaves composition and comes back.
            val shimmerX = remember { Animatable(-200f) }
            // Keyed on Unit, this loop starts once when the badge appears and is cancelled when
            // the branch stops composing. Each cycle sweeps linearly from -200 to 400 over 1900
            // ms, pauses 100 ms, then jumps back. At 600 units per 1900 ms, the shine spends about
            // 633 ms left of zero, where it is invisible, which spaces out the visible passes.
            LaunchedEffect(Unit) {
                while (true) {
                    shimmerX.animateTo(
                        targetValue = 400f,
                        animationSpec = tween(1900, easing = LinearEasing)
                    )
                    kotlinx.coroutines.delay(100)
                    shimmerX.snapTo(-200f)
                }
            }

            // clip comes before background and drawWithContent, so both the gold fill and the
            // shine are cut to the pill shape. Any part of the band outside the pill is not drawn.
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFFFFD700),
                                Color(0xFFFFE135),
                                Color(0xFFFFD700)
                            )
                        )
                    )
                    .drawWithContent {
                        // The content is drawn first, so the white band lies over both the gold
                        // fill and the text.
                        drawContent()
                        // Fade the shine in over 0..100, hold until 300, fade out towards 400
                        val shimmerAlpha = when {
                            // Worked values: at x=50 the factor is 0.5, so the drawn alpha is
                            // 0.125. From 100 to 300 the factor is 1, giving 0.25. At 350 it falls
                            // back to 0.5.
                            shimmerX.value < 0f -> 0f
                            shimmerX.value < 100f -> (shimmerX.value / 100f).coerceIn(0f, 1f)
                            shimmerX.value in 100f..300f -> 1f
                            else -> ((400f - shimmerX.value) / 100f).coerceIn(0f, 1f)
                        }
                        // The band width and the shimmerX positions are raw pixels in the draw
                        // scope, not dp.
                        val brushWidth = 60f
                        // The band spans the badge's full height and starts at shimmerX, so it
                        // slides right as the animation advances.
                        drawRect(
                            color = Color.White.copy(alpha = shimmerAlpha * 0.25f),
                            topLeft = Offset(shimmerX.value, 0f),
                            size = Size(brushWidth, size.height)
                        )
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(
                    text = "Premium till $expiryDateFormatted",
                    fontSize = 13.sp,
                    color = Color.Black,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // getOrNull means an empty list or an index past the end shows no banner section at all,
        // dots included, instead of throwing.
        val currentBanner = banners.getOrNull(currentBannerIndex)

        if (currentBanner != null) {
            // A missing url or image key falls back to an empty string, which the click handler
            // and the image code below both handle.
            val bannerUrl = currentBanner["url"] ?: ""
            val bannerImage = currentBanner["image"] ?: ""

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(85.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(enabled = !clickLocked.value) {
                        // The lock is taken before the viewer is launched. While the lock holds,
                        // the card's clickable is disabled, so further taps start nothing.
                        setClickLocked(true)
                        // A link no app can open (an empty one too) is ignored, not a crash.
                        try {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(bannerUrl))
                            )
                        } catch (e: ActivityNotFoundException) {
                        }
                        // The lock is cleared from a coroutine launched on scope, not inline; the
                        // bottom buttons release it the same way.
                        scope.launch {
                            setClickLocked(false)
                        }
                    }
                    .pointerInput(banners) {
                        // Because the pointerInput key is banners, the gesture loop restarts with
                        // fresh state and the new banners.size whenever the list changes. A change
                        // of currentBannerIndex alone does not restart it.
                        awaitPointerEventScope {
                            // drag and moved live across events for the whole loop, so a swipe's
                            // distance builds up over many move events until the next press resets
                            // them.
                            var drag = 0f
                            var moved = false
                            while (true) {
                                val event = awaitPointerEvent()
                                event.changes.forEach { change ->
                                    // Each press starts a new swipe, which moves one banner at most.
                                    if (change.changedToDownIgnoreConsumed()) {
                                        drag = 0f
                                        moved = false
                                    }
                                    // The x movement of every change in the event is added to one
                                    // total, so with two fingers both contributions count.
                                    drag += (change.position.x - change.previousPosition.x)
                                    // The 80 threshold is in pixels, and only the first crossing
                                    // in each press switches banners.
                                    if (!moved && kotlin.math.abs(drag) > 80f) {
                                        // A negative (leftward) drag goes forward and a positive
                                        // one goes back, both wrapping. With 3 banners, a left
                                        // swipe from index 2 gives (2+1)%3 = 0, and a right swipe
                                        // from index 0 gives (0-1+3)%3 = 2. banners.size is
                                        // nonzero here, because the card is composed only when a
                                        // banner exists at the current index.
                                        setCurrentBannerIndex { idx ->
                                            if (drag < 0)
                                                (idx + 1) % banners.size
                                            else
                                                (idx - 1 + banners.size) % banners.size
                                        }
                                        // The rest of this swipe moves no further banner.
                                        moved = true
                                    }
                                }
                            }
                        }
                    },
                colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.95f))
            ) {
                Box(modifier = Modifier.fillMaxSize()) {

                    // The image key is loaded asynchronously. If loading fails, the error drawable
                    // is shown instead, stretched to fill the card.
                    Image(
                        painter = rememberAsyncImagePainter(
                            model = bannerImage,
                            error = painterResource(R.drawable.ic_error_img)
                        ),
                        contentDescription = "Banner",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )

                    // For an empty image key, the error drawable is also drawn on top of the async
                    // image, cropped rather than stretched.
                    if (bannerImage.isEmpty()) {
                        Image(
                            painter = painterResource(R.drawable.ic_error_img),
                            contentDescription = "Error",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Each banner gets one dot; the selected dot is larger (10.dp against 8.dp) and
                // white instead of gray.
                for (i in banners.indices) {
                    val isSelected = i == currentBannerIndex
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .size(if (isSelected) 10.dp else 8.dp)
                            .clip(CircleShape)
                            .background(if (isSelected) Color.White else Color.Gray)
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
        }

        // weight(1f) gives the grid whatever height the fixed parts above and below leave, which
        // keeps the bottom buttons and version text on screen.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f)
        ) {
            // HomeScreenItem is called with the whole list and the shared state, and what it
            // returns is then invoked with this grid item scope and the tile's index.
            itemsIndexed(gridItems) { index, _ ->
                // Each tile routes by its label through createHomeLabelClickHandler.
                HomeScreenItem(gridItems, navController, db, loginId, onCreateRoom, scope, clickLocked,
                    showRoomInputDialog, liveUsersInRoom)(this, index)
            }
        }

        Spacer(Modifier.height(12.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Each bottom button is a title, icon and gradient. The title also picks the action
            // below, so renaming a button changes what it does.
            val buttons = listOf(
                Triple(
                    "How to Use?",
                    Icons.Default.Info,
                    Brush.horizontalGradient(listOf(Color(0xFF4FACFE), Color(0xFF00F2FE)))
                ),
                Triple(
                    "Logout",
                    Icons.Default.ExitToApp,
                    Brush.horizontalGradient(
                        listOf(Color(0xFFE32769), Color(0xFFE31741), Color(0xFFFF3E3E))
                    )
                )
            )

            buttons.forEach { (title, icon, brush) ->

                Box(
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(50))
                        .background(brush)
                        .clickable(enabled = !clickLocked.value) {
                            // This is the same lock the banner and grid use: it is set here and
                            // cleared from a coroutine on scope after the action starts.
                            setClickLocked(true)

                            // Only the exact title Logout hands off to the caller; any other title
                            // starts an ACTION_VIEW intent for the tutorial page.
                            if (title == "Logout") {
                                onLogout()
                            } else {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://tutorial.example/how-to-use")
                                    )
                                )
                            }

                            scope.launch {
                                setClickLocked(false)
                            }
                        }
                        .padding(horizontal = 20.dp, vertical = 10.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The title doubles as the icon's content description.
                        Icon(icon, contentDescription = title, tint = Color.Black)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            title,
                            fontWeight = FontWeight.Bold,
                            color = Color.Black,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        Text(
            text = "App Version 1.2.3",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp
        )

        Spacer(Modifier.height(8.dp))

    }
}
