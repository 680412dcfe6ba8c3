/*
 * Collects a display name before chat begins, either typed by the user or picked at random, and
 * hands the trimmed result to the caller's callback. Two remembered state values drive the screen:
 * isRandomName chooses whether the name is shown as fixed text or as an editable field, and name
 * holds the current text in both modes. An infinite transition slides a pastel gradient behind a
 * centered card. Continue only calls back with a non-blank name and otherwise shows a short toast.
 */
package com.evnobex.chat

import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onNameEntered receives the name already trimmed and is called only from the Continue button,
 * once per tap.
 */
@Composable
fun NameScreen(onNameEntered: (String) -> Unit) {
    // Both modes share this value, so Custom clears it to keep a random pick out of the text
    // field; plain remember keeps it across recompositions but not across configuration changes.
    var name by remember { mutableStateOf("") }
    var isRandomName by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // This list is built again on each recomposition because it is not remembered. Some entries
    // repeat, such as "Emma" three times, so those names come up more often than names listed
    // once.
    val randomNames = listOf(
        // Mixed words
        "ThunderBolt", "Echo", "Zephyr", "Phantom", "Cyclone", "Shadow", "Blaze", "Viper", "Raven", "Blizzard",
        // Popular names
        "Isaac", "Sienna", "Xavier", "Ruby", "Wyatt", "Penelope", "Luca", "Mia", "Eli", "Grace",
        "Violet", "Hunter", "Sophia", "Max", "Zoey", "Leo", "Nora", "Henry", "Alice", "Finn",
        "Lydia", "Oliver", "Mila", "Isabella", "Noah", "Amara", "Lucas", "Sophie", "Daniel", "Alice",
        "Owen", "Harper", "Mateo", "Layla", "Jackson", "Emma", "Lily", "Joshua", "Ava", "Bella",
        "James", "Eli", "Ellie", "Gabriel", "Charlotte", "Noah", "Stella", "Leah", "Jaxon", "Rose",
        "Sebastian", "Amelia", "Ethan", "Audrey", "Mason", "Abigail", "Levi", "Arlo", "Emily", "Gabriel",
        "Emma", "Luca", "Sophia", "Aaron", "Owen", "Adam", "Evelyn", "Daniel", "Isla", "Felix",
        "Daisy", "Benjamin", "Lila", "Isaac", "Zoey", "Julian", "Mia", "Ryder", "Victoria", "Liam",
        "Hazel", "Aiden", "Madison", "Eliana", "Jasper", "Lily", "Levi", "Hannah", "Samuel", "Natalie",
        "Theodore", "Riley", "Isla", "Jack", "Lucas", "Emma", "Zachary", "Kinsley", "Caleb"
    )

    // The transition keeps running as long as this composable stays in the composition, so the
    // background keeps recomposing.
    val infiniteTransition = rememberInfiniteTransition()
    // The value moves linearly from 0 to 1000 over 12000 ms and then runs back, so one full sweep
    // out and back takes 24 seconds.
    val gradientOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(12000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        )
    )

    val colors = listOf(
        Color(0xFFBBDEFB),  // Light blue
        Color(0xFF81D4FA),  // Light sky blue
        Color(0xFFB2EBF2)   // Light cyan
    )

    // The gradient goes from (0, offset) to (offset, 0). At offset 1000 it runs diagonally from
    // (0, 1000) to (1000, 0), and near 0 both points collapse toward the origin. Padding comes
    // after background, so the gradient also fills the padded margin.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.linearGradient(
                    colors = colors,
                    start = Offset(0f, gradientOffset),
                    end = Offset(gradientOffset, 0f)
                )
            )
            .padding(24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // align(Alignment.Center) overrides the Box's TopStart content alignment for this child,
        // so the card sits in the middle of the screen.
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f)),
            elevation = CardDefaults.cardElevation(10.dp),
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
        ) {
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Welcome Text
                Text(
                    text = "Welcome to Evnobex",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color(0xFF0D47A1)
                )
                Text(
                    text = "Pick a unique display name to begin!",
                    fontSize = 14.sp,
                    color = Color.DarkGray,
                    modifier = Modifier.padding(top = 4.dp, bottom = 16.dp)
                )

                // Random / Custom Buttons
                Row(
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each tap draws again from the list with uniform chance, so repeated taps can
                    // give the same name twice.
                    Button(
                        onClick = {
                            isRandomName = true
                            name = randomNames.random()
                        }
                    ) { Text("Random") }
                    // Clearing name here is what gives Custom mode an empty field.
                    Button(
                        onClick = {
                            isRandomName = false
                            name = ""
                        }
                    ) { Text("Custom") }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Display selected random name or input field
                if (isRandomName) {
                    Text(
                        text = "🎲 Your Random Name: $name",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color(0xFF1E88E5)
                    )
                } else {
                    // Each keystroke writes straight into name, and singleLine keeps the input on
                    // one line.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        textStyle = LocalTextStyle.current.copy(color = Color.Black),
                        label = { Text("Enter Your Name") },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                        singleLine = true
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Continue Button
                Button(
                    onClick = {
                        if (name.trim().isNotEmpty()) {
                            onNameEntered(name.trim())
                        } else {
                            // The toast uses the context captured from LocalContext when the
                            // screen was composed.
                            Toast.makeText(context, "Please enter a name", Toast.LENGTH_SHORT).show()
                        }
                    }
                ) {
                    Text("Continue")
                }
            }
        }
    }
}
