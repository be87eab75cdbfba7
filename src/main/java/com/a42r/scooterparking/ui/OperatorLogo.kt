/*
 * Draws an operator badge: a circle of the given size, clipped and filled with the brand's colour,
 * with the name's first letter centred on it in bold white.
 */
package com.a42r.scooterparking.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.a42r.scooterparking.data.Brand

/** The operator's mark, [size] across: its initial on a disc in the brand's colour. */
@Composable
fun OperatorLogo(brand: Brand, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Color(brand.color)),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 45% of the badge size, read as sp, so a 40 dp logo gets an 18 sp
        // letter. An empty name shows no letter.
        Text(
            brand.name.take(1).uppercase(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = (size.value * 0.45f).sp,
        )
    }
}
