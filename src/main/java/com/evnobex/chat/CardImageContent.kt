/*
 * Shows the image string through Coil's async painter, cropped to fill the column. A blank string
 * draws nothing, so the column stays empty.
 */
package com.evnobex.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.rememberAsyncImagePainter

/**
 * Inner Content of the Card Images.
 */
class CardImageContent(
    private val image: String
) {
    @Composable
    fun ColumnScope.Content() {
        // A string of only whitespace counts as blank too, so no painter is created and no load
        // starts.
        if (image.isNotBlank()) {
            Image(
                painter = rememberAsyncImagePainter(image),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }

    }
}
