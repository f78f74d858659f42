package fr.quatania.sos

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One key of the code pads. */
@Composable
internal fun SafetyPadKey(label: String, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(58.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF232B36), LightSubtle), contentColor = AppInk),
    ) { Text(label, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
}

// The code pad's state, read and written through these accessors by its key actions.
internal fun safetyCodeReadCode(codeState: MutableState<String>): String = codeState.value

internal fun safetyCodeSetCode(codeState: MutableState<String>, code: String) {
    codeState.value = code
}

internal fun safetyCodeSetInvalid(invalidCodeState: MutableState<Boolean>, invalid: Boolean) {
    invalidCodeState.value = invalid
}
