package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One system of the status strip: its icon tinted green when good, its value and its label. */
@Composable
internal fun RowScope.OperationalStatusItem(icon: ImageVector, label: String, value: String, isGood: Boolean) {
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = if (isGood) LiveGreen else textSoft)
        Text(value, color = AppInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(label, color = textSoft, fontSize = 11.sp)
    }
}
