/*
 * Draws a lock keypad with a title, a prompt that turns red after a rejected code, a masked dot
 * readout, three rows of digits, a Cancel/0/Erase row and a submit button. Every key reads or
 * writes the caller-owned code and invalidCode states, so each change shows on the next
 * recomposition. Submit passes the typed code to onSubmit. If it returns true, both states are
 * cleared before onDismiss runs; if it returns false, the invalid flag is raised.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keypad panel for entering a code of four to eight digits. The code text and the invalid flag are
 * held by the caller in shared state, so they outlive this object and are reset here only after a
 * successful submit.
 */
class SafetyCodePadColumnContent(private val accent: Color, private val title: String, private val prompt: String, private val onSubmit: (String) -> Boolean, private val onDismiss: () -> Unit, private val invalidCode: MutableState<Boolean>, private val code: MutableState<String>) {
    // Content of the enclosing Card; its scope is not used.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Icon(imageVector = Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(34.dp), tint = accent)
            Text(text = title, color = AppInk, fontSize = 20.sp, fontWeight = FontWeight.Black)
            // The error text replaces the prompt while invalidCode is true. In this code only a
            // successful submit sets it back to false; erasing does not.
            Text(text = if (invalidCode.value) {
                "Code incorrect. Reessayez."
            } else prompt, color = if (invalidCode.value) {
                sosRed
            } else {
                textSoft
            }, fontSize = 13.sp, textAlign = TextAlign.Center)
            // Masks the entry: three digits give "● ● ●" because trim drops the trailing space
            // left by repeat. An empty code shows four hollow circles as a placeholder.
            Text(text = if (code.value.isEmpty()) {
                "○ ○ ○ ○"
            } else "● ".repeat(code.value.length).trim(), color = AppInk, fontSize = 24.sp, fontWeight = FontWeight.Black, modifier = Modifier.height(38.dp), letterSpacing = 4.sp)
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each key gets its own handler object built from the digit and both states,
                    // and a new one is created on every recomposition.
                    row.forEach { digit -> SafetyPadKey(digit, Modifier.weight(1f), SafetyCodeDigitPress(digit, invalidCode, code)::invoke) }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = onDismiss, modifier = Modifier.weight(1f).height(58.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF303946), LightSubtle))) { Text(text = "Annuler") }
                // Zero sits between Cancel and Erase, as in the bottom row of a phone pad.
                SafetyPadKey("0", Modifier.weight(1f), SafetyCodeZeroPress(invalidCode, code)::invoke)
                // Erase removes the last character. On an empty code dropLast returns an empty
                // string, so nothing changes.
                Button(onClick = {
                    code.value = code.value.dropLast(1)
                }, modifier = Modifier.weight(1f).height(58.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF303946), LightSubtle))) { Text(text = "Gommer") }
            }
            // Disabled until the code reaches MIN_SAFETY_CODE_LENGTH. On success the state is
            // cleared before onDismiss, so the pad opens blank next time. On failure the typed
            // code is kept so it can be corrected.
            Button(onClick = {
                if (onSubmit(code.value)) {
                    code.value = ""
                    invalidCode.value = false
                    onDismiss()
                } else {
                    invalidCode.value = true
                }
            }, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = code.value.length >= MIN_SAFETY_CODE_LENGTH, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text(text = "Valider") }
        }
    }
}
