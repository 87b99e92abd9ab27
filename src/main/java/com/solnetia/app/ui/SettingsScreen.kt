/*
 * Builds a settings screen in Jetpack Compose: a fixed top bar with a back button, and below it a
 * scrolling column of labelled sections. Only the audio choice and the two power switches are live
 * state. SettingsScreen holds them with remember and passes them down as plain values, with
 * lambdas that change them. The other rows show fixed text through SettingsRow. The back button
 * only calls the caller's onBack, so no chosen value leaves this screen, and each tappable area
 * turns off the tap ripple by passing a null indication.
 */
package com.solnetia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns navigation. This screen's only link outward is onBack, which runs when the back
 * area is tapped.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    // Holds a key from the list below, not the visible label. It is kept only by remember, so it
    // returns to its defaults whenever this screen leaves composition.
    var audioSelection by remember { mutableStateOf("mono") } // "mono" | "stereo"
    // Nothing here reads this flag except its ToggleRow, which draws from it and flips it through
    // onToggle.
    var dimScreen by remember { mutableStateOf(true) }
    // Starts on and resets the same way as the other two states, since it is held only by
    // remember.
    var wifiAwake by remember { mutableStateOf(true) }

    // The sections Column takes weight(1f), so it gets the height left under the top bar. Only the
    // sections scroll, and the bar stays in place.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(start = 24.dp, top = 56.dp, end = 24.dp, bottom = 32.dp),
    ) {
        // Top bar
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 44dp box gives a tap target larger than the 20dp arrow drawn inside it. With
            // indication null, a tap shows no ripple.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The tint is drawn over the vector's own stroke colour. Both use the same dark
                // value, so a change to either one alone shows only through the tint.
                Icon(
                    imageVector = BackArrowIcon,
                    contentDescription = "Back",
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF0F0F0F),
                )
            }
            // No spacer sits between the back box and the title, so the title begins 44dp from the
            // left padding.
            Text(
                text = "Settings",
                color = Color(0xFF0F0F0F),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Sections
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Video section
            Column {
                Text(
                    text = "VIDEO",
                    color = Color(0xFF6A6A6A),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.72.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
                // The row holds only a divider aligned to its top edge. It adds a 52dp band, with
                // a line at its top, between the VIDEO label and the Resolution row. A zero-width
                // transparent border draws nothing.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .border(0.dp, Color.Transparent),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HorizontalDivider(Modifier.align(Alignment.Top), color = Color(0xFFF0F0EE))
                }
                // The values are fixed strings, and SettingsRow has no click handler, so these
                // rows only display.
                SettingsRow(label = "Resolution", value = "1080p")
                HorizontalDivider(color = Color(0xFFF0F0EE))
                SettingsRow(label = "Frame rate", value = "30 fps")
                HorizontalDivider(color = Color(0xFFF0F0EE))
                SettingsRow(label = "Codec", value = "H.264")
            }

            // Audio section
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // In this section the gap under the label comes from the column's spacedBy(10dp)
                // rather than from bottom padding, as in the other sections.
                Text(
                    text = "AUDIO",
                    color = Color(0xFF6A6A6A),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.72.sp,
                )
                // Segmented control
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF1F1EF), RoundedCornerShape(11.dp))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair maps the stored key to its visible label. Tapping Stereo writes
                    // "stereo" to audioSelection. On recomposition, selected is then true for the
                    // Stereo box and false for Mono.
                    listOf("mono" to "Mono", "stereo" to "Stereo").forEach { (key, label) ->
                        val selected = audioSelection == key
                        // weight(1f) splits the track evenly between the options, after the 3dp
                        // inner padding and the 2dp gap. The remember inside the loop is tied to
                        // its place in the loop, which holds while the list order stays fixed.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .background(
                                    if (selected) Color.White else Color.Transparent,
                                    RoundedCornerShape(8.dp),
                                )
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) { audioSelection = key },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The selected option gets dark text on a white pill. The unselected
                            // one gets grey text on the grey track.
                            Text(
                                text = label,
                                color = if (selected) Color(0xFF0F0F0F) else Color(0xFF6A6A6A),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
                // Any selection other than "mono" gets the stereo text, so a third option added to
                // the list above needs its own branch here.
                Text(
                    text = if (audioSelection == "mono") {
                        "One channel. Best for calls."
                    } else {
                        "Two channels from two microphones where available. " +
                                "Best for music and rooms."
                    },
                    color = Color(0xFF6A6A6A),
                    fontSize = 13.sp,
                    lineHeight = 19.5.sp,
                )
            }

            // Power section
            Column {
                // The header's bottom padding sets the gap above the first divider, because this
                // Column has no spacedBy.
                Text(
                    text = "POWER",
                    color = Color(0xFF6A6A6A),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.72.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
                // The divider sits above the first toggle, so each power row has a line above it.
                HorizontalDivider(color = Color(0xFFF0F0EE))
                // The lambda flips the state held in SettingsScreen. ToggleRow only reports taps
                // and draws from enabled, so the switch holds no state of its own.
                ToggleRow(
                    label = "Dim screen while streaming",
                    enabled = dimScreen,
                    onToggle = { dimScreen = !dimScreen },
                )
                HorizontalDivider(color = Color(0xFFF0F0EE))
                ToggleRow(
                    label = "Keep Wi-Fi awake",
                    enabled = wifiAwake,
                    onToggle = { wifiAwake = !wifiAwake },
                )
            }

            // Paired computers and about section
            Column {
                // This section reuses SettingsRow for a paired host and the about line. Neither
                // responds to taps.
                Text(
                    text = "PAIRED COMPUTERS",
                    color = Color(0xFF6A6A6A),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.72.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
                HorizontalDivider(color = Color(0xFFF0F0EE))
                // The host name and its "Paired" status are fixed text, not read from any pairing
                // data.
                SettingsRow(label = "desktop-01.example", value = "Paired")
                HorizontalDivider(color = Color(0xFFF0F0EE))
                // The version is a literal string shown in monospace by SettingsRow.
                SettingsRow(label = "About Lumen", value = "v0.1.0")
            }
        }
    }
}

/**
 * Puts the label at the left and the value at the right through SpaceBetween, in a row of fixed
 * 52dp height. The value uses a monospace font in a smaller grey style.
 */
@Composable
private fun SettingsRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = Color(0xFF0F0F0F), fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(
            text = value,
            color = Color(0xFF6A6A6A),
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Draws a switch from enabled and calls onToggle on each tap. Unlike SettingsRow's fixed height,
 * defaultMinSize lets the row grow past 52dp if the label wraps.
 */
@Composable
private fun ToggleRow(label: String, enabled: Boolean, onToggle: () -> Unit) {
    // The interaction source is remembered once per row, so the same instance survives
    // recomposition.
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 52.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = Color(0xFF0F0F0F), fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // The 56 by 44dp box is the tap area around the 48 by 28dp track, so taps slightly outside
        // the track still toggle.
        Box(
            modifier = Modifier
                .size(56.dp, 44.dp)
                .clickable(interactionSource = interaction, indication = null, onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // The corner radius of 14dp is half the 28dp height, so the track's ends are full
            // semicircles. Its colour is dark when on and light grey when off.
            Box(
                modifier = Modifier
                    .size(48.dp, 28.dp)
                    .background(
                        if (enabled) Color(0xFF0F0F0F) else Color(0xFFD4D4D1),
                        RoundedCornerShape(14.dp),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The thumb is a 20dp circle placed by start padding. When off, it starts at 4dp.
                // When on, it starts at 24dp and ends at 24 + 20 = 44, leaving 4dp to the 48dp
                // edge. A top of 4dp plus 20dp leaves 4dp of the 28dp height below it, so the
                // thumb is vertically centred.
                Box(
                    modifier = Modifier
                        .padding(start = if (enabled) 24.dp else 4.dp, top = 4.dp)
                        .size(20.dp)
                        .background(Color.White, CircleShape),
                )
            }
        }
    }
}

// Arrow-left
private val BackArrowIcon: ImageVector = ImageVector.Builder(
    "BackArrow", 24.dp, 24.dp, 24f, 24f,
).apply {
    // Drawn in a 24x24 viewport with stroke only and no fill. The Back icon's tint is applied over
    // this stroke colour.
    path(
        stroke = SolidColor(Color(0xFF0F0F0F)),
        strokeLineWidth = 1.75f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        strokeLineMiter = 4f,
    ) {
        // The stroke goes from (15,5) to (8,12) to (15,19). This draws a left-pointing chevron
        // with its tip at y 12, the vertical centre of the 24-unit viewport.
        moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f)
    }
}.build()
