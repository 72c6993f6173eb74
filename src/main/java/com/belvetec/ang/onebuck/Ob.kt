/*
 * Gathers the shared look: eleven fixed colours, two font families built from bundled font
 * resources, and text styles that each pair a family, weight, size and colour. Object properties
 * initialise in order, and the styles read the colours and families declared above them, so those
 * must stay first.
 */
package com.belvetec.ang.onebuck

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R

object Ob {
    /**
     * Each value is 0xAARRGGBB, and the leading FF makes every colour fully opaque.
     */
    val Bg = Color(0xFF0C1F17)
    val Card = Color(0xFF11291F)
    val CardTop = Color(0xFF123026)
    val Paper = Color(0xFFEDF1E8)
    val Ink = Color(0xFF15392A)
    val Soft = Color(0xFF9FB8AA)
    val Line = Color(0xFF2B5543)
    val Mint = Color(0xFFA8E6C4)
    val MintText = Color(0xFFBFF0D3)
    val Pattern = Color(0xFF9FD1B5)
    val Danger = Color(0xFFF0B8A8)

    /**
     * Compose picks a face by the requested weight, and Display bundles only Bold and ExtraBold,
     * so other weights resolve to the nearest of these.
     */
    val Display = FontFamily(
        Font(R.font.ob_unbounded_bold, FontWeight.Bold),
        Font(R.font.ob_unbounded_extrabold, FontWeight.ExtraBold),
    )

    val Text = FontFamily(
        Font(R.font.ob_onest_regular, FontWeight.Normal),
        Font(R.font.ob_onest_medium, FontWeight.Medium),
        Font(R.font.ob_onest_semibold, FontWeight.SemiBold),
    )

    val State = TextStyle(color = Paper, fontFamily = Display, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
    val Title = TextStyle(color = Paper, fontFamily = Display, fontWeight = FontWeight.ExtraBold, fontSize = 23.sp, lineHeight = 29.sp)
    val CardTitle = TextStyle(color = Paper, fontFamily = Display, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    val Brand = TextStyle(color = Paper, fontFamily = Display, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    val Body = TextStyle(color = Soft, fontFamily = Text, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp)
    val Small = TextStyle(color = Soft, fontFamily = Text, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp)
    val Chip = TextStyle(color = Soft, fontFamily = Text, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
    val Stat = TextStyle(color = Paper, fontFamily = Display, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    /**
     * An Unspecified colour lets the caller's colour argument or the surrounding content colour
     * decide, so this one style can be drawn in different colours.
     */
    val Nav = TextStyle(color = Color.Unspecified, fontFamily = Text, fontWeight = FontWeight.SemiBold, fontSize = 11.sp)
}
